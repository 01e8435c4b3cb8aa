package com.cm.update;

public interface IDownloadCallback {
	public boolean ConnectCallback(WWWDownload download);
	public boolean ReadCallback(byte[] data, int size);
	public void ProgressCallback(int speed, int total, long recv_size, long content_size);
	public void DoneCallback(String major_version);
	public void ErrorCallback(String code, String error);
}
