/*
 * Unity-facing wrapper around GCMRegistrar that always works on UnityPlayer.currentActivity.
 * Register stores the sender ID and the calling activity's class name for GCMIntentService, then
 * requests a registration only when none is stored. The registration ID arrives later through
 * GCMIntentService.onRegistered and can then be read with GetRegistrationId. Whether the ID is
 * known to the game's server is a flag the caller sets and reads through GCMRegistrar.
 */
package com.calvotor.yts.gcmplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMPlugin {
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	public void Init(String receiver) {
		CommonUtilities.strReceiver = receiver;
	}
	
    public void Register(String senderId) {
    	Activity activity = UnityPlayer.currentActivity;
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(activity);

        // Make sure the manifest was properly set - comment out this line
        // while developing the app, then uncomment it when it's ready.
        GCMRegistrar.checkManifest(activity);
        
    	final String PREFIX = "013835573394";
        SharedPreferences sp = activity.getSharedPreferences(PREFIX, Activity.MODE_PRIVATE);
        final String KEY_SENDER_ID = "537458326";
        final String KEY_CLASS_NAME = "9473955";
        
        SharedPreferences.Editor edit = sp.edit();
        // Saving the activity's class name lets generateNotification build an intent that reopens
        // this same activity when a notification is tapped.
        edit.putString(KEY_CLASS_NAME, activity.getClass().getName());
        edit.putString(KEY_SENDER_ID, senderId);
        edit.commit();

        final String regId = GCMRegistrar.getRegistrationId(activity);
        // An empty string means the device holds no registration yet. When an ID is already
        // stored, registration is skipped.
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(activity, senderId);
        }
    }
    
    public void Destroy() {
    	if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
            mRegisterTask = null;
        }
    	Activity activity = UnityPlayer.currentActivity;
        GCMRegistrar.onDestroy(activity);
    }
    
	public void SetRegisteredOnServer(boolean bRegistered) {
    	Activity activity = UnityPlayer.currentActivity;
        GCMRegistrar.setRegisteredOnServer(activity, bRegistered);
	}
	
	public boolean IsRegisteredOnServer() {
    	Activity activity = UnityPlayer.currentActivity;
		return GCMRegistrar.isRegisteredOnServer(activity);
	}
	
	public String GetRegistrationId() {
    	Activity activity = UnityPlayer.currentActivity;
    	return GCMRegistrar.getRegistrationId(activity);
	}
	
	public void EnableLogging(boolean flag) {
		// Affects only messages sent through CommonUtilities.Log, which covers GCMIntentService's
		// callbacks.
		CommonUtilities.enableLogging = flag;
	}
}
