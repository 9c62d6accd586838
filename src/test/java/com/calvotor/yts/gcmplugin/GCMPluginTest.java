/*
 * Tests GCMPlugin with the player running. Register must send a REGISTER service intent to
 * Google's service framework package. GCMIntentService is given REGISTRATION and RECEIVE intents
 * by hand, and a received message must show as notification 0, which opens UnityPlayerActivity.
 * Each test builds a fresh player and calls Init with the receiver name GCMReceiver, and installs
 * the framework package only when it needs it.
 */
package com.calvotor.yts.gcmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.calvotor.yts.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
	private UnityPlayerActivity player;
	private final GCMPlugin plugin = new GCMPlugin();

	@Before
	public void startPlayer() {
		player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		plugin.Init("GCMReceiver");
	}

	/**
	 * Register requires this package to be installed; without it Register throws
	 * UnsupportedOperationException, as the second test checks.
	 */
	private void installServiceFramework() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(player.getPackageManager()).installPackage(gsf);
	}

	/** Google's service framework hands this intent to the app's GCMIntentService. */
	private void deliver(Intent intent) {
		// Creates the service and handles the intent on this thread, so its effects can be checked
		// right after the call.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private Intent nextRegistrationRequest() {
		// Each call takes the next recorded service start, or null when there is none left.
		return shadowOf(player).getNextStartedService();
	}

	@Test
	public void registerAsksForAnIdAndKeepsTheOneThatComesBack() {
		installServiceFramework();
		plugin.Register("4711");

		Intent request = nextRegistrationRequest();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("4711", request.getStringExtra("sender"));
		// The registration id is an empty string, not null, until an id comes back.
		assertEquals("", plugin.GetRegistrationId());

		// The service was not available: the saved sender is asked again.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("4711", nextRegistrationRequest().getStringExtra("sender"));

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", plugin.GetRegistrationId());
		// Registering again while an id is kept must start no new request.
		plugin.Register("4711");
		assertNull(nextRegistrationRequest());

		// The on-server flag starts false and then follows SetRegisteredOnServer.
		assertFalse(plugin.IsRegisteredOnServer());
		plugin.SetRegisteredOnServer(true);
		assertTrue(plugin.IsRegisteredOnServer());
		plugin.Destroy();
	}

	@Test
	public void registerFailsWithoutTheServiceFramework() {
		try {
			plugin.Register("4711");
			fail("registered without Google's service framework");
		} catch (UnsupportedOperationException expected) {
			// The failure must come before any service intent is sent.
			assertNull(nextRegistrationRequest());
		}
	}

	@Test
	public void pushedMessageShowsANotificationThatOpensTheSavedActivity() {
		installServiceFramework();
		plugin.Register("4711");

		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "New stage!")
				.putExtra("launch", "stage5").putExtra("mid", "m-42"));

		NotificationManager manager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		// The extras alert, launch and mid must become the notification text and the launchOption
		// and mid extras of the opening intent.
		Notification shown = shadowOf(manager).getNotification(0);
		// The title is always YTS and is not taken from the message.
		assertEquals("YTS", shadowOf(shown).getContentTitle().toString());
		assertEquals("New stage!", shadowOf(shown).getContentText().toString());
		// getSavedIntent reads the intent wrapped in the content PendingIntent without sending it.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("stage5", opens.getStringExtra("launchOption"));
		assertEquals("m-42", opens.getStringExtra("mid"));

		// The next message replaces the notification, and tapping it opens with its own extras.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Sale!")
				.putExtra("launch", "shop").putExtra("mid", "m-43"));
		// Reading id 0 again shows the replacement; a PendingIntent that kept the earlier extras
		// would fail these checks.
		opens = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
		assertEquals("shop", opens.getStringExtra("launchOption"));
		assertEquals("m-43", opens.getStringExtra("mid"));
	}
}
