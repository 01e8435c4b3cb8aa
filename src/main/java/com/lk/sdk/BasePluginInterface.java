/*
 * Entry point the game calls for a channel. init logs and defers to onInit, doLogin defers to
 * login, and enterGame only logs. Payment, logout, userCenter, enterBBS and deinit are left to
 * subclasses. The type parameter binds a subclass to a BasePlatformState but is not used here.
 */
package com.lk.sdk;

import android.util.Log;

public abstract class BasePluginInterface<T extends BasePlatformState> {

	public void init(String args) {
		Log.d(PlatformState.TAG, "-----init");
		onInit(args);
	}

	public void doLogin(String customParams) {
		login(customParams);
	}

	public void enterGame(String role, String server) {
		Log.d(PlatformState.TAG, "-----enterGame role=" + role + " server=" + server);
	}

	protected abstract void onInit(String args);

	protected abstract void login(String customParams);

	public abstract void pay(String orderID, String amount, String customInfo, String productName,
			String productDesc, String productID, String rate, String notifyURL, String ext);

	public abstract void logout(String s);

	public abstract void userCenter(String s);

	public abstract void enterBBS(String s);

	public abstract void deinit();
}
