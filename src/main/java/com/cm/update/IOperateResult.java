/*
 * Integer status codes for the update steps, 0 through 12. ExtractRawPak and ExtractUpdatePak
 * reuse 0 and 1, so they form a separate set of package types. Their values cannot be told apart
 * from the status codes.
 */
package com.cm.update;

public interface IOperateResult {

	public static final int DownloadServerListing = 0;
	public static final int DownloadServerListOK = 1;
	public static final int DownloadPackageing = 2;
	public static final int DownloadPackageOK = 3;
	public static final int DownloadApkOK = 4;
	public static final int Extracting = 5;
	public static final int ExtractingFile = 6;
	public static final int ExtractOK = 7;
	public static final int ExtractZipError = 8;
	public static final int DownloadError = 9;
	public static final int Apk2SDError = 10;
	public static final int Apk2SDOK = 11;
	public static final int ExtractBundleOK = 12;

	/**
	 * 目前只有两种更新包类型，初始化包、补丁包。以下标识来区别更新包类型
	 */
	public static final int ExtractRawPak = 0;
	public static final int ExtractUpdatePak = 1;
}
