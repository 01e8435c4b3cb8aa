/*
 * Base for a channel SDK adapter. Subclasses implement login, payment, exit and the activity
 * lifecycle hooks, and report results back through the shared methods here. Each of those sends
 * one Unity message to the callback object. Login results travel as a JSON object with uid and
 * token, payment as the status name, and the other events as an empty string. getMetaDataByKey
 * reads manifest meta-data for adapter settings.
 */
package com.lk.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePlatformState {

	/** The Unity game object that receives every result of the channel SDK. */
	public static final String CALLBACK_OBJECT = "PlatformCallback";

	/**
	 * SUCCESS is the only value, so onPayFinish always sends the text SUCCESS.
	 */
	public enum PAY_STATUS {
		SUCCESS
	}

	public abstract void init(String info);

	public abstract void login(String ext);

	public abstract void enterGame(String serverID, String json);

	public abstract void pay(String orderId, String customInfo, String amount, String rate);

	public abstract void logout();

	public abstract void exit();

	public abstract void onNewIntent(Intent intent);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onResume();

	public abstract void onRestart();

	public abstract void onPause();

	public abstract void onDestroy();

	public abstract void onStop();

	public void onInitFinish() {
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnInitFinish", "");
	}

	public void onLoginFinish(String uid, String token) {
		// A null uid or token leaves that key out of the message rather than adding it.
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginFinish", json.toString());
	}

	public void onLoginCancel() {
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginCancel", "");
	}

	public void onLoginFailed() {
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginFailed", "");
	}

	public void onPayFinish(PAY_STATUS status) {
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnPayFinish", status.name());
	}

	public void onLogoutFinish() {
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLogoutFinish", "");
	}

	public void onLeavePlatform() {
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLeavePlatform", "");
	}

	/**
	 * Default for channels without a user centre: it only logs.
	 */
	public void onUserCenter() {
		Log.d(PlatformState.TAG, "this channel has no user center");
	}

	/**
	 * Returns the value as text whatever type the manifest gave it, so a number becomes its
	 * decimal string. Returns null when the key, the meta-data bundle or the package is missing.
	 */
	public static String getMetaDataByKey(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
