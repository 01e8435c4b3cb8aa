/*
 * Unpacks every entry of a zip archive into a target directory on its own thread, reporting
 * errors, progress and completion through an IExtractorCallback. The constructor starts the thread
 * itself, so extraction begins as soon as the object exists and every callback runs on that
 * thread. run first counts file entries so progress has a total, then copies each file through one
 * shared 32 KB buffer. Any failure is reported once and ends the run without FinishCallback.
 */
package com.cm.update;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DataExtractor extends Thread {

	private String mZipFile;
	private String mAssetDir;

	private IExtractorCallback mCallback;

	public DataExtractor(String zip_file, String asset_dir, IExtractorCallback callback) {
		mZipFile = zip_file;
		mAssetDir = asset_dir;
		mCallback = callback;
		this.start();
	}

	@Override
	public void run() {
		VersionUtil.CheckPath(mAssetDir);
		ZipFile zip = null;
		try {
			zip = new ZipFile(mZipFile);
		} catch (IOException e) {
			if (mCallback != null) {
				mCallback.ErrorCallback(e.toString());
			}
			return;
		}
		int all = GetFileCount(zip);

		BufferedOutputStream bos;
		String file_path;

		final int buffer_size = 32 * 1024;
		byte data[] = new byte[buffer_size];
		int count;
		int current = 0;

		for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {

			ZipEntry entry = (ZipEntry) entries.nextElement();
			String entry_name = entry.getName();
			// Backslashes become slashes so that the '..' test and the directory split below see a
			// single separator.
			entry_name = entry_name.replace('\\', '/');
			// Wrapping the name in slashes catches '..' at the start, middle or end: "../x"
			// becomes "/../x/", which stops the whole extraction.
			if (("/" + entry_name + "/").contains("/../")) {
				if (mCallback != null) {
					mCallback.ErrorCallback("entry outside the asset dir: " + entry_name);
				}
				return;
			}

			if (entry.isDirectory()) {
				// mAssetDir is joined with no separator, so it must end in '/': "data/" plus
				// "a/b/" gives "data/a/b/", which trims to "data/a/b".
				file_path = mAssetDir + entry_name;
				VersionUtil.CheckPath(file_path.substring(0, file_path.lastIndexOf('/')));

			} else {
				file_path = mAssetDir + entry_name;
				VersionUtil.CheckPath(file_path.substring(0, file_path.lastIndexOf('/')));
				try {
					bos = new BufferedOutputStream(new FileOutputStream(file_path));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					if (mCallback != null) {
						mCallback.ErrorCallback("create file error");
					}
					return;
				}
				try {
					InputStream is = zip.getInputStream(entry);
					while ((count = is.read(data)) > 0) {
						bos.write(data, 0, count);
					}
					is.close();
					bos.close();

				} catch (IOException e) {
					e.printStackTrace();
					if (mCallback != null) {
						mCallback.ErrorCallback("extract file error");
					}
					return;
				}

				if (mCallback != null) {
					// Only files are counted, matching GetFileCount, so current equals all after
					// the last file.
					mCallback.ProgressCallback(++current, all);
					int index = entry_name.indexOf("assetbundles/");
					if (index == 0) {
						// "assetbundles/ui/x.ab" is reported as "ui/x.ab"; files outside that
						// prefix get no per-file report.
						entry_name = entry_name.substring("assetbundles/".length());

						mCallback.ProgressFileCallback(entry_name);
					}
				}
			}
		}

		if (mCallback != null) {
			mCallback.FinishCallback();
		}
	}

	int GetFileCount(ZipFile zip) {
		int count = 0;
		for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.isDirectory() == false) {
				count++;
			}
		}
		return count;
	}

}
