// Stand-in for the Tencent YSDK sign-in and billing SDK: only the members PlatformState calls.
// Sign-in answers on the main looper with a local record; billing answers unpaid unless a test sets paid.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

public class YSDKApi {

	private static final String TAG = "YSDK";

	/** The flag the next sign-in answers with: 0 signed in, 1001/2002 cancelled, 2000 WX missing, else failed. */
	public static int loginFlag = 0;
	/** False: sign-in never answers, as when the player leaves the WX app open. */
	public static boolean loginAnswers = true;
	/** Billing answers paid only when a test sets this. */
	public static boolean paid = false;

	private static UserListener userListener;
	private static UserLoginRet record;

	public static void onCreate(Activity activity) {
		Log.d(TAG, "onCreate");
	}

	public static void setUserListener(UserListener listener) {
		userListener = listener;
	}

	/**
	 * The listener is dropped, so no crash callbacks ever reach it, unlike YSDK, which keeps it
	 * for its crash reports.
	 */
	public static void setBuglyListener(BuglyListener listener) {
	}

	public static void handleIntent(Intent intent) {
		Log.d(TAG, "handleIntent " + intent);
	}

	public static String getVersion() {
		// Returns a fixed string, unlike YSDK, which returns its own version.
		return "stand-in";
	}

	public static void getLoginRecord(UserLoginRet ret) {
		UserLoginRet r = record;
		if (r == null) {
			return;
		}
		ret.ret = 0;
		ret.platform = r.platform;
		ret.open_id = r.open_id;
		ret.pf = r.pf;
		ret.pf_key = r.pf_key;
		ret.accessToken = r.accessToken;
		ret.payToken = r.payToken;
	}

	public static void login(final ePlatform platform) {
		Log.d(TAG, "login " + platform);
		if (!loginAnswers) {
			return;
		}
		final int flag = loginFlag;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UserLoginRet ret = new UserLoginRet();
				ret.flag = flag;
				if (flag == 0) {
					UserLoginRet r = new UserLoginRet();
					r.platform = platform.val();
					r.open_id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
					r.accessToken = UUID.randomUUID().toString().replace("-", "");
					r.payToken = platform == ePlatform.QQ ? UUID.randomUUID().toString().replace("-", "") : "";
					r.pf = (platform == ePlatform.QQ ? "desktop_m_qq" : "wechat_wx") + "-2001-android";
					r.pf_key = UUID.randomUUID().toString().replace("-", "");
					record = r;
					ret.ret = 0;
				}
				userListener.OnLoginNotify(ret);
			}
		});
	}

	public static void logout() {
		Log.d(TAG, "logout");
		record = null;
	}

	public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
			String ext, final PayListener listener) {
		Log.d(TAG, "recharge zoneId=" + zoneId + " saveValue=" + saveValue + " icon=" + appResData.length
				+ " bytes ext=" + ext);
		final PayRet ret = new PayRet();
		if (paid) {
			ret.ret = 0;
			ret.payState = 0;
		} else {
			ret.ret = 1;
			ret.flag = 4001;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.OnPayNotify(ret);
			}
		});
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume");
	}

	public static void onRestart(Activity activity) {
		Log.d(TAG, "onRestart");
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public static void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy");
	}

	public static void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}
}
