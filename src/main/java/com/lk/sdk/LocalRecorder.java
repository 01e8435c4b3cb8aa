/*
 * Keeps a single order record as a string in private shared preferences, so it survives restarts
 * until deleteOrderInfo removes it; each save replaces the last.
 */
package com.lk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalRecorder {

	private static final String PREFS = "lk_order";
	private static final String KEY = "order";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveOrderInfo(Context context, String data) {
		// commit writes synchronously, so the record is stored when this returns.
		prefs(context).edit().putString(KEY, data).commit();
	}

	public static String getOrderInfo(Context context) {
		// Returns the empty string when nothing is stored, never null.
		return prefs(context).getString(KEY, "");
	}

	public static void deleteOrderInfo(Context context) {
		prefs(context).edit().remove(KEY).commit();
	}
}
