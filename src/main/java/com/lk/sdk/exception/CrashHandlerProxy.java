/*
 * Activity that only hands itself to CrashHandler.submitException and then finishes at once.
 */
package com.lk.sdk.exception;

import android.app.Activity;
import android.os.Bundle;

public class CrashHandlerProxy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().submitException(this);
		finish();
	}
}
