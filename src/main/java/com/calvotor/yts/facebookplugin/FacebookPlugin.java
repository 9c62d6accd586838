/*
 * Connects a Unity game to the Facebook SDK through one shared Facebook object, whose access token
 * and expiry are kept in the current activity's private preferences. init must run before any
 * other method, because each of them uses facebookInstance_ or facebookAppId. login restores the
 * stored token. If the session is not valid, it hands the object to FacebookPluginActivity and
 * starts that activity; otherwise it reports success to Unity at once. Progress is tracked in
 * nLoginWork, which holds 0 after init or logout, 1 while the dialog activity runs, 2 after
 * success and 3 when the activity reports cancel or error. logout clears the stored token, then
 * logs out asynchronously.
 */
package com.calvotor.yts.facebookplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookPlugin {

	//***** Preference Key strings
	private static final String KEY_ACCESS_TOKEN = "now_access_token";
	private static final String KEY_ACCESS_EXPIRES = "now_access_expires";

	//***** Static Vairables
	private static Facebook facebookInstance_ = null;
	private static String facebookAppId = null;
	public static int nLoginWork = 0;
	//****** Methods

	
	public static String getAccessToken () {
		// Throws NullPointerException if init has not been called yet, since facebookInstance_ is
		// only assigned there.
		return facebookInstance_.getAccessToken();
	}
	
	/**
	 * Clear session information from Preference.
	 */
	public static void clearSessionInfo () {
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences preferences_ = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_.edit();
		editor.remove(KEY_ACCESS_TOKEN);
		editor.remove(KEY_ACCESS_EXPIRES);
		
		// commit writes synchronously, so a restoreSessionInfo call right after this finds no
		// token and returns false.
		editor.commit();
	}
	
	/**
	 * Instantiate Facebook and restore session information.
	 */
	
	public static void init (String appId) {
		Log.i("FaceBookPlugin", "init_" + appId);
		facebookAppId = appId;
		// A fresh instance starts with status 0, so a status left over from an earlier login is
		// dropped.
		nLoginWork = 0;
		facebookInstance_ = new Facebook(facebookAppId);
		// A token saved by an earlier run is loaded here, so isLogin can be true without showing
		// the dialog.
		restoreSessionInfo();
	}
	
	public static int getLoginWork () {
		return nLoginWork;
	}

	/**
	 * Check if Session is valid.
	 * @return true (Session is Valid) or false	
	 */
	public static boolean isLogin () {
		return facebookInstance_.isSessionValid();
	}
	
	/**
	 * Authorize app to use Facebook resources.
	 */
	public static void login () {
		Activity activity = UnityPlayer.currentActivity;
		// Restoring again picks up a token that updateSessionInfo has saved since init, so a
		// finished login is not repeated.
		restoreSessionInfo();

		Log.i("FaceBookPlugin" , "Login_Run");

		if(facebookInstance_.isSessionValid() == false){

			//アクティビティの作成
			FacebookPluginActivity.facebook = facebookInstance_;
			// FacebookPluginActivity.facebook must be set before startActivity, because the
			// activity's onCreate finishes at once when that field is null.
			Intent intent = new Intent(activity,FacebookPluginActivity.class);

			// Status 1 lasts until FacebookPluginActivity sets 2 or 3 from its dialog listener.
			nLoginWork = 1;
			activity.startActivity(intent);

		}else{
			//すでにログイン済みのロジック

			//ログイン完了を通知
			nLoginWork = 2;
			UnityPlayer.UnitySendMessage("FacebookControl", "DidLoginSuccess","success");
		}
	}

	public static void logout () {
		// Kept so that each failure callback can put the status back as it was before logout
		// began.
		final int preLoginWork = nLoginWork;
		nLoginWork = 0;
		Activity activity = UnityPlayer.currentActivity;
		// The stored token is removed before the network call. A failed logout therefore restores
		// only the status and leaves the preferences empty.
		clearSessionInfo();
		// The SDK keeps a static context that only its login dialog sets; building a session sets
		// it, so a session restored from the preferences can log out too.
		new Session.Builder(activity).setApplicationId(facebookAppId).build();

		Log.i("FaceBookPlugin", "AsyncLogout_Run");
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebookInstance_);
		mAsyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                Log.i("FaceBookPlugin", "AsyncLogout_Success");
                // init replaces the Facebook object and resets the status to 0. The preferences
                // were already cleared, so its restore step loads nothing.
                init( facebookAppId );
            }
            @Override
            public void onIOException(IOException e, Object state) {
    			nLoginWork = preLoginWork;
            	Log.w("FaceBookPlugin", "AsyncLogout_IOException");
            }
            @Override
            public void onFileNotFoundException(FileNotFoundException e,
                    Object state) {
    			nLoginWork = preLoginWork;
    			Log.w("FaceBookPlugin", "AsyncLogout_FileNotFoundException");
            }
            @Override
            public void onMalformedURLException(MalformedURLException e,
                    Object state) {
    			nLoginWork = preLoginWork;
            	Log.w("FaceBookPlugin", "AsyncLogout_MalformedURLException");
            }
            @Override
            public void onFacebookError(FacebookError e, Object state) {
    			nLoginWork = preLoginWork;
            	Log.w("Facebook", "AsyncLogout_FacebookError");
            }
        });
	}

	/**
	 * Restore session information from Preference.
	 * @return true (Session is Valid) or false
	 */
	public static boolean restoreSessionInfo () {
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences preferences_ = activity.getPreferences(Activity.MODE_PRIVATE);
		String access_token = preferences_.getString(KEY_ACCESS_TOKEN, null);
		long expires = preferences_.getLong(KEY_ACCESS_EXPIRES, 0);
		boolean bIsValid = false;
		// Both values must be present. A missing expiry reads as the default 0, so a token without
		// a saved expiry is not applied and false is returned.
		if (access_token != null && 0 != expires) {
			if (null != access_token) {
				facebookInstance_.setAccessToken(access_token);
			}
			if (0 != expires) {
				facebookInstance_.setAccessExpires(expires);
			}
			// True only means stored values were applied; isSessionValid still decides whether
			// they have expired.
			bIsValid = true;
		}
		return bIsValid;
	}

	/**
	 * Update session information in Preference.
	 */
	public static void updateSessionInfo () {
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences preferences_ = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_.edit();
		// Called by FacebookPluginActivity after a successful dialog, so the token it stores is
		// the one the SDK just granted.
		editor.putString(KEY_ACCESS_TOKEN, facebookInstance_.getAccessToken());
		editor.putLong(KEY_ACCESS_EXPIRES, facebookInstance_.getAccessExpires());
		
		editor.commit();
	}
}
