// Stand-in for the Unity engine's player view: it only keeps the current activity and logs the
// messages the game would receive; the engine itself is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + object + "." + method + "(" + message + ")");
	}
}
