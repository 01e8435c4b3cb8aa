/*
 * Callbacks that a download reports to: connection, each chunk read, progress with timestamps,
 * completion and errors.
 */
package com.cm.update;

public interface IDownloadCallback {
	public boolean ConnectCallback(WWWDownload download);
	public boolean ReadCallback(byte[] data, int size);
	public void ProgressCallback(int loaded, int total, long now_time, long start_time);
	public void DoneCallback(String data);
	public void ErrorCallback(String code, String error);
}
