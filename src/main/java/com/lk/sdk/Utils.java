/*
 * Returns the platform's ANDROID_ID setting for this device.
 */
package com.lk.sdk;

import android.content.Context;
import android.provider.Settings;

public class Utils {

	public static String id(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
