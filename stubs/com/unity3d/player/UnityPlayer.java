/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: the view the player activity
 * shows, and the bridge the plug-ins answer the game through. Each message the game would receive
 * is written to the log under the tag "Unity", where tests and the example read it.
 */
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

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
