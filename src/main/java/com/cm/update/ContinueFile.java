/*
 * Provides a download target that can resume. Bytes are appended to the given name plus ".tmp",
 * and the current size of that file tells the caller where to continue. Succeed closes the stream
 * and renames the temporary file to the final name. The constructor opens the stream, so WriteData
 * must run after it, and Succeed comes last.
 */
package com.cm.update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContinueFile {

	private String mFileName;
	private File mTempFile;
	private FileOutputStream mOutput;

	public ContinueFile(String filename) throws FileNotFoundException {
		mFileName = filename;
		mTempFile = new File(filename + ".tmp");
		// Append mode keeps the bytes from an earlier run, which is what makes GetPosition usable
		// as a resume offset.
		mOutput = new FileOutputStream(mTempFile, true);
	}

	public long GetPosition() {
		return mTempFile.length();
	}

	public boolean WriteData(byte[] data, int len) {
		try {
			mOutput.write(data, 0, len);
			return true;
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
			return false;
		}
	}

	public void Succeed() {
		try {
			mOutput.close();
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
		}
		mTempFile.renameTo(new File(mFileName));
	}

	public static boolean Exist(String filename) {
		return new File(filename).exists();
	}

	public static void Delete(String filename) {
		new File(filename).delete();
	}
}
