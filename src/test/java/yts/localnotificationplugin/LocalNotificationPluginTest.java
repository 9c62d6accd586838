/*
 * Checks the local notification plug-in through Robolectric's alarm and notification manager
 * shadows. Scheduling sets an alarm, and the alarm's saved intent is handed to
 * LocalNotificationReceiver by hand as if it had fired. The notification that is then posted gets
 * inspected. A second test separates ClearNotification, which cancels pending alarms only, from
 * CancelNotification, which also removes notifications already shown.
 */
package yts.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calvotor.yts.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
	private UnityPlayerActivity player;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;
	private final LocalNotificationPlugin plugin = new LocalNotificationPlugin();

	@Before
	public void startPlayer() {
		player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Schedules notification id and lets its alarm fire. */
	private Notification scheduleAndFire(int id, String text) {
		// The time is given in seconds. The next assert shows it becomes milliseconds: 2000000000
		// s × 1000 = 2000000000000 ms.
		plugin.ScheduleNotification(id, "ticker", text, 2000000000L);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(2000000000000L, alarm.triggerAtTime);
		// Alarms do not fire on their own here, so the broadcast intent saved in the alarm's
		// PendingIntent is delivered to the receiver directly.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new LocalNotificationReceiver().onReceive(player, fired);
		// The receiver posts the notification under the same id it was scheduled with.
		return notifications.getNotification(id);
	}

	@Test
	public void firedAlarmShowsTheNotificationThatOpensTheGame() {
		Notification shown = scheduleAndFire(7, "Your crops are ready");

		// The title is always "YTS", whatever text is scheduled.
		assertEquals("YTS", shadowOf(shown).getContentTitle().toString());
		assertEquals("Your crops are ready", shadowOf(shown).getContentText().toString());
		assertEquals("ticker", shown.tickerText.toString());
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification opens the game's player activity.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void clearCancelsAlarmsAndCancelAlsoRemovesShownNotifications() {
		scheduleAndFire(1, "shown");
		plugin.ScheduleNotification(2, "ticker", "later", 2000000100L);
		// Firing an alarm by hand does not remove it, so the alarm for id 1 is still counted with
		// the one for id 2.
		assertEquals(2, alarms.getScheduledAlarms().size());

		plugin.ClearNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Clearing alarms leaves the notification already shown for id 1.
		assertEquals(1, notifications.size());

		plugin.ScheduleNotification(3, "ticker", "later", 2000000200L);
		plugin.CancelNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// CancelNotification removes the pending alarm for id 3 and the shown notification for id
		// 1.
		assertEquals(0, notifications.size());
	}
}
