/*
 * Finds a writable external storage directory and reports its free space. The constructor fills
 * static fields that the static getters only read, so it must run before they are called. Once
 * found, the values stay set for every later caller.
 */
package com.cm.update;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 判断是否有外部存储器。
 */
public class StorageList {

	public static boolean isMounted = false;
	public static String mountedPathString = "";

	public StorageList(Activity activity) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			isMounted = true;
			// With storage mounted, the app-specific files directory is used, with a trailing
			// slash added.
			mountedPathString = activity.getExternalFilesDir(null).getPath() + "/";
			Log.d("Unity", mountedPathString);
		} else {
			// 尝试查看是否存在其他的外部卷
			StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
			try {
				// 此处使用反射
				Method getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
				String[] paths = (String[]) getVolumePaths.invoke(storageManager);
				if (paths.length > 0) {
					isMounted = true;
					// The first volume is used with the package name appended, and the directory
					// is created if needed.
					mountedPathString = paths[0] + "/";
					mountedPathString += activity.getPackageName() + "/";
					File fileTemp = new File(mountedPathString);
					if (!fileTemp.exists()) {
						fileTemp.mkdirs();
					}
					Log.d("Unity", mountedPathString);
				}
			} catch (NoSuchMethodException e) {
				// 该手机不支持getVolumePaths()方法
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean IsMounted() {
		return isMounted;
	}

	public static String GetSDPath() {
		return mountedPathString;
	}

	public static long GetStorage() {
		long size = 0;
		if (isMounted) {
			StatFs statfs = new StatFs(mountedPathString);
			long blockSize = statfs.getBlockSize();
			long availableBlocks = statfs.getAvailableBlocks();
			// Free bytes are block size times available blocks. For example, 4096 × 1000 gives
			// 4,096,000. The result is 0 when nothing is mounted.
			size = blockSize * availableBlocks;
		}
		return size;
	}

}
