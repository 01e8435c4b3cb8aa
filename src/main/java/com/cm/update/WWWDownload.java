/*
 * Downloads one URL on its own thread, which the constructor starts, and reports everything
 * through IDownloadCallback. ConnectCallback can veto the request, ReadCallback receives each
 * block and returns false to abort, and ProgressCallback gets running totals. DoneCallback or
 * ErrorCallback ends the download. ConnectCallback receives this thread, so it is a point where
 * SetContinue can still take effect before the request goes out.
 */
package com.cm.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WWWDownload extends Thread {

	private String mUrl;
	private IDownloadCallback mCallback;
	private long mPosition;

	public WWWDownload(String url, IDownloadCallback callback) {
		mUrl = url;
		mCallback = callback;
		this.start();
	}

	public void SetContinue(long pos) {
		mPosition = pos;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			if (!mCallback.ConnectCallback(this)) {
				mCallback.ErrorCallback("connect", " refused by " + mUrl);
				return;
			}
			// Asks for the rest of the file from the saved offset; a server that ignores this
			// answers 200 with the whole body.
			if (mPosition > 0) {
				conn.setRequestProperty("Range", "bytes=" + mPosition + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				mCallback.ErrorCallback(String.valueOf(code), " " + conn.getResponseMessage() + " " + mUrl);
				return;
			}
			// Example: resuming at 40 with a 206 whose body is 60 bytes gives received 40 and
			// total 100. A 200 restarts the count at zero.
			long received = code == HttpURLConnection.HTTP_PARTIAL ? mPosition : 0;
			long total = received + conn.getContentLengthLong();
			long start = System.currentTimeMillis();
			InputStream is = conn.getInputStream();
			byte data[] = new byte[32 * 1024];
			int count;
			while ((count = is.read(data)) > 0) {
				if (!mCallback.ReadCallback(data, count)) {
					is.close();
					mCallback.ErrorCallback("write", " " + mUrl);
					return;
				}
				received += count;
				// Passes the current time and the start time so the callback can work out a rate.
				mCallback.ProgressCallback((int) received, (int) total, System.currentTimeMillis(), start);
			}
			is.close();
			mCallback.DoneCallback(mUrl);
		} catch (IOException e) {
			mCallback.ErrorCallback("-1", " " + e.toString());
		}
	}
}
