/*
 * Callbacks that a long extraction reports through: progress counts, the current file name,
 * completion and an error text.
 */
package com.cm.update;

public interface IExtractorCallback {
	public void ProgressCallback(int current, int total);
	public void ProgressFileCallback(String file);
	public void FinishCallback();
	public void ErrorCallback(String error);
}
