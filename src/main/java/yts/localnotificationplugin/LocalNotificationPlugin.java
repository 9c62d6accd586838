/*
 * Schedules one-off alarms from Unity that later show a system notification, and cancels them.
 * ScheduleNotification packs the texts, icon id, app name and the current activity's class name
 * into a broadcast intent keyed by notifyId, then sets a wakeup alarm for it.
 * LocalNotificationReceiver turns that broadcast into the notification. Scheduled ids are kept so
 * ClearNotification can rebuild matching PendingIntents and cancel their alarms, while
 * CancelNotification also removes notifications already shown.
 */
package yts.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class LocalNotificationPlugin {
	
	/**
	 * Every scheduled id is appended, so scheduling the same id twice stores it twice.
	 */
	private ArrayList<Integer> notifications = new ArrayList<Integer>();
		
	public void Init() {
	}
	
	public void ClearNotification() {
		
		Activity activity = UnityPlayer.currentActivity;
		
		AlarmManager alarmManager =
				(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		
		for (Integer id:notifications) {
			Intent intent = new Intent(activity, LocalNotificationReceiver.class);
			// Same receiver component plus the same request code matches the scheduled
			// PendingIntent, since extras are ignored in that match, so cancel stops that id's
			// alarm.
			PendingIntent pendingIntent =
					PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
		}
	}
	
	public void CancelNotification() {
		ClearNotification();
		
		NotificationManager nm = (NotificationManager)UnityPlayer.
				currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app is showing, not only the tracked ids.
		nm.cancelAll();
	}
	
	public void ScheduleNotification(int notifyId, String tickerText, String contentText, long fireUnixTime) 
	{
		// 発火時刻をミリ秒に変換
		final long when = fireUnixTime * 1000;
		
		Activity activity = UnityPlayer.currentActivity;
		
		Resources res = activity.getResources();
		
		Intent intent = new Intent(activity, LocalNotificationReceiver.class); 
		
		// パラメータを指定
		intent.putExtra("notifyId", notifyId);
		intent.putExtra("icon", res.getIdentifier("notify_icon", "drawable", activity.getPackageName()));
		intent.putExtra("tickerText", tickerText == null ? "" : tickerText); 
		
		String appName = res.getString(res.getIdentifier("app_name", "string", activity.getPackageName()));
	    intent.putExtra("contentTitle", appName);	// タイトルにはアプリ名を。
		intent.putExtra("contentText", contentText == null ? "" : contentText);
		intent.putExtra("activity", activity.getClass().getName());
		
		PendingIntent pendingIntent =
				PendingIntent.getBroadcast(activity, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		
		// AlarmManagerで、Receiverを起動するよう設定
		AlarmManager alarmManager =
				(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time even if the device is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		
		notifications.add(new Integer(notifyId));
	}
}
