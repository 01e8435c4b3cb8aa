/*
 * Carries no data; ReadVersionFromLocal throws it when the stored data needs a newer APK than the
 * installed one.
 */
package com.cm.update;

public class UpdateApkException extends Exception {

	private static final long serialVersionUID = 1L;
}
