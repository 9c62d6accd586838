/*
 * Hosts the Facebook authorization dialog, asking for the publish_stream permission with the
 * Facebook object that FacebookPlugin.login placed in the static field. Each listener outcome
 * writes FacebookPlugin.nLoginWork and finishes the activity. Only success also saves the session
 * and sends DidLoginSuccess to the Unity object FacebookControl.
 */
package com.calvotor.yts.facebookplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

public class FacebookPluginActivity extends Activity {
	public static Facebook facebook;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK needs the returned result to finish a sign-in flow that authorize handed off to
		// another activity. Without it, that flow never reaches the listener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no Facebook object there is nothing to authorize, so the activity closes and
		// nLoginWork keeps the value login gave it.
		if(this.facebook == null){
			this.finish();
			return;
		}
		
		
		// Prepare the listener instance
		Facebook.DialogListener DListener;
		DListener = new Facebook.DialogListener() {
		
			@Override
			public void onCancel() {
				Log.i("FaceBookPlugin", "onCancel");
				FacebookPlugin.nLoginWork = 3;
				FacebookPluginActivity.this.finish();
			}
	
			@Override
			public void onComplete(final Bundle values) {
				Log.i("FaceBookPlugin", "onComplete");
				// The token is saved before success is reported, so a later login or init restores
				// it instead of opening the dialog again.
				FacebookPlugin.updateSessionInfo();
				
				FacebookPlugin.nLoginWork = 2;
				UnityPlayer.UnitySendMessage("FacebookControl", "DidLoginSuccess","success");
				
				FacebookPluginActivity.this.finish();
			}
			 
			@Override
			public void onError(DialogError e) {
				Log.i("FaceBookPlugin", "onError " + e.toString());
				// Error, Facebook error and cancel all set status 3, and none of them sends a
				// Unity message, so Unity must poll getLoginWork to see a failure.
				FacebookPlugin.nLoginWork = 3;
				FacebookPluginActivity.this.finish();
			}
	
			@Override
			public void onFacebookError(FacebookError e) {
				Log.i("FaceBookPlugin", "onFacebookError " + e.toString());
				FacebookPlugin.nLoginWork = 3;
				FacebookPluginActivity.this.finish();
			}
		};
		
		
		
		facebook.authorize(this,new String[] {"publish_stream"},DListener);
	}
}
