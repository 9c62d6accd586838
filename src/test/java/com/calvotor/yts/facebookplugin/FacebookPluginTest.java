/*
 * Robolectric tests of FacebookPlugin login and logout against a local Facebook REST server.
 * startPlayer stops the SDK's background executor, points the SDK at the server, builds a fresh
 * player and calls init. Each test then drives the login and checks getLoginWork: 1 right after
 * login, 2 once logged in, 0 after a logout that reached the server, and 3 after a cancel. It also
 * checks the messages sent to the game. Logout outcomes are awaited through the plug-in's log tag.
 */
package com.calvotor.yts.facebookplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvotor.yts.GameMessages;
import com.calvotor.yts.UnityPlayerActivity;
import com.facebook.LoginActivity;
import com.facebook.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import standin.FacebookRestServer;

/** The SDK keeps a static context that only a login dialog sets: the test without one runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
	private UnityPlayerActivity player;
	private FacebookRestServer facebook;

	@Before
	public void startPlayer() throws Exception {
		// Tasks handed to the SDK's executor are dropped, so no SDK background work runs in the
		// tests.
		Settings.setExecutor(task -> { });
		facebook = new FacebookRestServer();
		facebook.useWithFacebookSdk();
		player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		shadowOf(player.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		FacebookPlugin.init("4711");
	}

	@After
	public void stopFacebook() {
		facebook.stop();
	}

	/**
	 * Depth-first search for the first WebView under view, or null if there is none. The loop
	 * condition stops at once for a view that is not a ViewGroup.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Starts the login; the sign-in page redirects to redirect, or the user backs out when it is null. */
	private void loginThroughTheDialog(String redirect) {
		FacebookPlugin.login();
		// Without a saved session, login sets state 1 and starts FacebookPluginActivity from the
		// player.
		assertEquals(1, FacebookPlugin.getLoginWork());
		// The plug-in activity is built from the intent the player recorded and is only created;
		// creating it starts the sign-in activity.
		Activity plugin = Robolectric.buildActivity(FacebookPluginActivity.class,
				shadowOf(player).getNextStartedActivity()).create().get();
		Intent signIn = shadowOf(plugin).getNextStartedActivity();
		if (redirect == null) {
			// Backing out: the plug-in activity gets RESULT_CANCELED with no data.
			shadowOf(plugin).receiveResult(signIn, Activity.RESULT_CANCELED, null);
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, signIn);
		// Gives LoginActivity the plug-in activity as its caller, as a real startActivityForResult
		// would.
		shadowOf(login.get()).setCallingActivity(new ComponentName(player, FacebookPluginActivity.class));
		login.setup();
		// The sign-in page is a WebView inside the latest dialog that LoginActivity shows.
		WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Passing the URL straight to the page's WebViewClient acts as if the sign-in page had
		// redirected there; an fbconnect URL with an access_token fragment ends the login.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		assertTrue(login.get().isFinishing());
		// LoginActivity's result is handed to the plug-in activity by hand, because the built
		// activities do not deliver results to each other.
		shadowOf(plugin).receiveResult(signIn, shadowOf(login.get()).getResultCode(),
				shadowOf(login.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void logoutAndAwait(String outcome) throws Exception {
		FacebookPlugin.logout();
		// Waits until the plug-in logs exactly outcome under the tag FaceBookPlugin.
		GameMessages.await(() -> ShadowLog.getLogsForTag("FaceBookPlugin").stream().anyMatch(l -> l.msg.equals(outcome)));
		// Whichever outcome arrives, the saved token must be gone from the player's prefs.
		assertNull(player.getPreferences(Activity.MODE_PRIVATE).getString("now_access_token", null));
	}

	@Test
	public void a_savedSessionLogsInAtOnceAndLogsOut() throws Exception {
		// A saved token that expires an hour from now (3600000 ms) is restored by the next init,
		// so no dialog is needed.
		player.getPreferences(Activity.MODE_PRIVATE).edit().putString("now_access_token", "saved-token")
				.putLong("now_access_expires", System.currentTimeMillis() + 3600000).commit();
		FacebookPlugin.init("4711");
		FacebookPlugin.login();
		assertEquals(2, FacebookPlugin.getLoginWork());
		assertEquals("saved-token", FacebookPlugin.getAccessToken());
		// No activity is started, because the saved session is enough.
		assertNull(shadowOf(player).getNextStartedActivity());
		assertEquals(Collections.singletonList("FacebookControl.DidLoginSuccess(success)"), GameMessages.received());

		logoutAndAwait("AsyncLogout_Success");
		assertEquals(0, FacebookPlugin.getLoginWork());
		assertFalse(FacebookPlugin.isLogin());
	}

	@Test
	public void b_loginThroughTheDialogIsSavedUntilLogout() throws Exception {
		loginThroughTheDialog("fbconnect://success#access_token=dialog-token&expires_in=3600");
		assertEquals(2, FacebookPlugin.getLoginWork());
		assertTrue(FacebookPlugin.isLogin());
		assertEquals("dialog-token", FacebookPlugin.getAccessToken());
		assertEquals(Collections.singletonList("FacebookControl.DidLoginSuccess(success)"), GameMessages.received());

		// A second init and login reuse the session saved by the dialog login and start no
		// activity.
		FacebookPlugin.init("4711");
		FacebookPlugin.login();
		assertEquals(2, FacebookPlugin.getLoginWork());
		assertEquals("dialog-token", FacebookPlugin.getAccessToken());
		assertNull(shadowOf(player).getNextStartedActivity());

		// With the server stopped the logout request fails; the token is still cleared, but
		// getLoginWork stays at 2.
		facebook.stop();
		logoutAndAwait("AsyncLogout_IOException");
		assertEquals(2, FacebookPlugin.getLoginWork());

		// A fresh server makes logout succeed again, which resets the state to 0.
		facebook = new FacebookRestServer();
		facebook.useWithFacebookSdk();
		logoutAndAwait("AsyncLogout_Success");
		assertEquals(0, FacebookPlugin.getLoginWork());
		assertFalse(FacebookPlugin.isLogin());
	}

	@Test
	public void c_cancelledLoginFails() {
		loginThroughTheDialog(null);
		assertEquals(3, FacebookPlugin.getLoginWork());
		assertFalse(FacebookPlugin.isLogin());
		// A cancelled login sends the game nothing; only getLoginWork shows the failure.
		assertEquals(Arrays.asList(), GameMessages.received());
	}
}
