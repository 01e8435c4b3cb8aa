/*
 * Static helpers for the update flow: creating folders, logging under the Unity tag, copying APK
 * assets out to storage, and handing a downloaded APK to the system installer. ExtractAssetToSD
 * copies only the bundles not yet in the given list and appends each copied name to it, so the
 * caller can save that list afterwards.
 */
package com.cm.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class VersionUtil {

	public static void CheckPath(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static void PrintStack(String msg) {
		Log.e("Unity", msg);
	}

	public static void ExtractToSD(Context context, String assetName, String dir) throws IOException {
		CheckPath(dir);
		Copy(context.getAssets().open(assetName), dir + assetName);
	}

	/**
	 * Overwrites the target, copying in 32 KB blocks until read returns no more bytes.
	 */
	private static void Copy(InputStream is, String target) throws IOException {
		FileOutputStream fos = new FileOutputStream(target);
		byte data[] = new byte[32 * 1024];
		int count;
		while ((count = is.read(data)) > 0) {
			fos.write(data, 0, count);
		}
		fos.close();
		is.close();
	}

	public static void ExtractAssetToSD(Context context, String dataPath, List<String> fileList,
			IExtractorCallback callback) throws IOException {
		CheckPath(dataPath);
		String[] files = context.getAssets().list("assetbundles");
		// Progress counts every asset, whether copied or skipped, so with 5 assets the callback
		// sees 1/5 through 5/5.
		for (int i = 0; i < files.length; i++) {
			if (!fileList.contains(files[i])) {
				Copy(context.getAssets().open("assetbundles/" + files[i]), dataPath + files[i]);
				fileList.add(files[i]);
			}
			callback.ProgressCallback(i + 1, files.length);
		}
	}

	public static void InstallApk(String path, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file URI with the package-archive MIME type makes the view intent open the installer;
		// NEW_TASK lets it start as its own task.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
