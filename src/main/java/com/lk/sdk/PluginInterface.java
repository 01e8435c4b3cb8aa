/*
 * Adapts the generic callbacks of BasePluginInterface to the PlatformState singleton. Each
 * override logs a marker under PlatformState.TAG and forwards to the matching PlatformState
 * method, and the lifecycle methods pass straight through. The class keeps no state beyond its own
 * lazily created instance.
 */
package com.lk.sdk;

import android.content.Intent;
import android.util.Log;

public class PluginInterface extends BasePluginInterface<PlatformState> {

	private static PluginInterface mInterface = null;

	/**
	 * The instance is created on the first call with no synchronization, and later calls return
	 * that same object.
	 */
	public static PluginInterface getInstance() {
		if (mInterface == null) {
			mInterface = new PluginInterface();
		}
		return mInterface;
	}

    @Override
    public void pay(String orderID, String amount, String customInfo, String productName, String productDesc, String productID, String rate, String notifyURL, String ext) {

        Log.d(PlatformState.TAG, "-----pay");
        Log.d(PlatformState.TAG, "customInfo=" + customInfo);
        Log.d(PlatformState.TAG, "amount=" + amount);
        Log.d(PlatformState.TAG, "rate : " + rate);
        // Only orderID, customInfo, amount and rate are passed on, and in that order, which
        // differs from this method's parameter order where amount comes before customInfo.
        PlatformState.getInstance().pay(orderID, customInfo, amount,  rate);


    }

    @Override
    public void logout(String s) {
        Log.d(PlatformState.TAG, "-----logout");
        PlatformState.getInstance().logout();
    }

    @Override
    public void userCenter(String s) {
        Log.d(PlatformState.TAG, "-----userCenter");
        PlatformState.getInstance().onUserCenter();
    }

    @Override
    public void enterBBS(String s) {
        Log.d(PlatformState.TAG, "-----enterBBS");
    }

    @Override
    public void deinit() {
        Log.d(PlatformState.TAG, "-----deinit");
        PlatformState.getInstance().onLeavePlatform();
    }

    @Override
    protected void login(String customParams) {

        Log.d(PlatformState.TAG, "-----login");
        Log.d(PlatformState.TAG, "json=" + customParams);

        // The string is forwarded unchanged; it is logged as json above, but nothing parses it
        // here.
        PlatformState.getInstance().login(customParams);

    }



    @Override
    public void enterGame(String role, String server) {
        // The base class handles the call first; PlatformState then receives server before role,
        // the reverse of this method's parameters.
        super.enterGame(role,server);
        PlatformState.getInstance().enterGame(server,role);
    }

	/** application 生命周期函数，在对应生命周期调用 */
	public void onResume() {
		PlatformState.getInstance().onResume();
	}

	public void onDestroy() {
		PlatformState.getInstance().onDestroy();
	}

	public void onPause() {
		PlatformState.getInstance().onPause();
	}

	public void onRestart() {
		PlatformState.getInstance().onRestart();
	}

	public void onStop() {
		PlatformState.getInstance().onStop();
	}

    public void onNewIntent(Intent intent) {
        PlatformState.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PlatformState.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onInit(String args) {
        PlatformState.getInstance().init(args);
    }

}
