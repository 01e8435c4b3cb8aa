/*
 * Game activity: the Unity player from its parent plus a crash handler installed on creation.
 * Every lifecycle callback, new intent and activity result is passed to the PluginInterface
 * singleton after the framework's own handling has run.
 */
package com.lk.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.cm.update.UnityPlayerNativeActivity;
import com.lk.sdk.exception.CrashHandler;

public class MainActivity extends UnityPlayerNativeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate has already built and shown the player, and is given the
		// application context rather than this activity.
		CrashHandler.getInstance().init(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginInterface.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginInterface.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginInterface.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PluginInterface.getInstance().onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PluginInterface.getInstance().onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Receives intents that reach the running instance, such as the one the launcher forwards
		// with REORDER_TO_FRONT while the game runs.
		PluginInterface.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginInterface.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
