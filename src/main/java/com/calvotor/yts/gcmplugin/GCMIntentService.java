/*
 * Handles Google Cloud Messaging callbacks inside the GCM base intent service. The sender ID and
 * the activity class name are read from the preference file written by GCMPlugin.Register, so
 * Register must run first for registration to work and for a notification to open the game. An
 * incoming message's alert, launch and mid extras become a status bar notification that reopens
 * that activity. The other callbacks only log through CommonUtilities, which prints only when
 * logging is enabled.
 */
package com.calvotor.yts.gcmplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
    // Tag used on log messages.
    private static final String TAG = "GCMIntentService";


	@Override
	protected String[] getSenderIds(Context context)
	{
		final String PREFIX = "013835573394";

		// The preference file name and key must match those used in GCMPlugin.Register and
		// generateNotification, or the stored values are not found.
		SharedPreferences pref = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		final String KEY_SENDER_ID = "537458326";
		// If Register never stored a sender ID, this returns a one-element array holding the empty
		// default.
		return new String[]{pref.getString(KEY_SENDER_ID, "")};
	}

    /**
     * Method called on device registered
    **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        CommonUtilities.Log(TAG, "Device registered: regId = " + registrationId);
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CommonUtilities.Log(TAG, "Device unregistered");
        // Both branches only log; nothing is sent to any server here.
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
        	CommonUtilities.Log(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        CommonUtilities.Log(TAG, "Received message");
        String msg = intent.getStringExtra("alert");
        String launch = intent.getStringExtra("launch");
        String mid = intent.getStringExtra("mid");
        // Each extra is null when the message lacks it; generateNotification adds mid only when it
        // is present.
        generateNotification(context, msg, launch, mid);
    }

    /**
     * Method called when messages were deleted on the server
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
    	CommonUtilities.Log(TAG, "Received deleted messages notification");
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
    	CommonUtilities.Log(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
    	CommonUtilities.Log(TAG, "Received recoverable error: " + errorId);
        // The base class decides whether the registrar retries after this error.
        return super.onRecoverableError(context, errorId);
    }

    @SuppressWarnings("rawtypes")
	private static void generateNotification(Context context, String message, String launch, String mid) {
    	try {
	    	final String PREFIX = "013835573394";
	    	SharedPreferences sp = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    		final String KEY_CLASS_NAME = "9473955";
	    	// With no stored class name the lookup gets an empty string and throws
	    	// ClassNotFoundException, so no notification is posted.
	    	Class cls = Class.forName(sp.getString(KEY_CLASS_NAME, ""));
	        int icon;
	        long when = System.currentTimeMillis();
	    	String title;
	        Resources res = context.getResources();
	        NotificationManager notificationManager = (NotificationManager)
	                context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // getIdentifier returns 0 when no drawable named notify_icon exists in the app's
	        // package.
	        icon = res.getIdentifier("notify_icon", "drawable", context.getPackageName());
	        
	        int id = res.getIdentifier("app_name", "string", context.getPackageName());
	        // A string resource named app_name must exist. An id of 0 makes getString throw
	        // Resources.NotFoundException, which the catch below does not handle.
	        title = res.getString(id);

	        Intent notificationIntent = new Intent(context, cls);
	        notificationIntent.putExtra("launchOption", launch);
	        if(mid != null) {
	        	notificationIntent.putExtra("mid", mid);
	        }
	        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the game activity at the
	        // top of the stack instead of stacking a new one.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
	        // extras, so tapping opens with the latest message's launch and mid values.
	        PendingIntent intent = PendingIntent.getActivity(context, 0, 
	                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// notify new messages
	        Notification notification = new Notification(icon, message, when);
	        // The builder is recovered from the legacy notification so that its icon, ticker text
	        // and time are kept. It then adds the title, text and tap intent.
	        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText(message).setContentIntent(intent).build();
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        // The fixed id 0 means each new message replaces the previous notification rather than
	        // adding another.
	        notificationManager.notify(0, notification);
    	}
    	catch(ClassNotFoundException ex) {
    		// Only a failed class lookup is caught; it prints the stack trace and skips the
    		// notification.
    		ex.printStackTrace();
    	}
    }
}
