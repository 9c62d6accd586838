/*
 * Hosts the Unity player as the activity's whole content view. It also turns the result of the
 * Twitter authorize screen into a TwitterPlugin call: the verifier is passed on for a successful
 * login, and login state 3 is set otherwise.
 */
package com.calvotor.yts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvotor.yts.twitterplugin.TwitterPlugin;
import com.unity3d.player.UnityPlayer;

/**
 * The player activity: makes the Unity player and shows it. Results of plug-in activities started
 * from here come back to onActivityResult.
 */
public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the Twitter authorize page started by TwitterPlugin.login.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// TwitterPluginActivity sets RESULT_OK only when the callback URL carried an
				// oauth_verifier, and always attaches an intent, so the verifier read here is
				// present.
				TwitterPlugin.storeAccessToken(data.getStringExtra("oauth_verifier"));
			} else {
				// Any other result code for request 1 lands here, including RESULT_CANCELED from
				// the back key or from a callback without a verifier.
				TwitterPlugin.setLoginWork(3);
			}
		}
	}
}
