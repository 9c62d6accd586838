/*
 * Handles the alarm broadcast by building and posting a notification from the extras, whose tap
 * opens the activity named in the extras.
 */
package yts.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// extraに設定したdataを取得
		int notifyId = intent.getIntExtra("notifyId", 0);
		// Defaults to 0 if the extra is missing.
		int icon = intent.getIntExtra("icon", 0);
		String tickerText = intent.getStringExtra("tickerText");
		String contentTitle = intent.getStringExtra("contentTitle");
		String contentText = intent.getStringExtra("contentText");
		String activity = intent.getStringExtra("activity");
		
		try {
			// If the stored class name cannot be loaded, the stack trace is printed and no
			// notification is posted.
			Class activityClass = Class.forName(activity);
			
			// Notificationをスタイルを設定して作成
			Notification n = new Notification();
			n.icon = icon;
			n.tickerText = tickerText;
			n.when = System.currentTimeMillis();
			// Auto-cancel removes the notification when tapped; sound and vibration use the device
			// defaults.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_SOUND;
			n.defaults |= Notification.DEFAULT_VIBRATE;
			
			// 現在のActivityを起動するインテントとする
			Intent notifyIntent = new Intent(context, activityClass);
			// Request code and flags are 0, so all notifications for the same activity share one
			// PendingIntent.
			PendingIntent contentIntent =
					PendingIntent.getActivity(context, 0, notifyIntent, 0);
			
			// Notificationの表示内容
			n = Notification.Builder.recoverBuilder(context, n).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			
			// Notification表示
			NotificationManager nm =
					(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with notifyId replaces any notification already shown with that id.
			nm.notify(notifyId, n);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
}
