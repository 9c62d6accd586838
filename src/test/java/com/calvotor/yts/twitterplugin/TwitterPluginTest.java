/*
 * Runs the Twitter plug-in's OAuth login against a local HTTP OAuth server that twitter4j is
 * pointed at, and checks login state, the stored token and the game messages. A login starts
 * TwitterPluginActivity for result with the authorize URL. The helper plays the user: it fetches
 * that URL without following redirects, feeds the callback to the activity's WebViewClient and
 * hands the activity's result back to the player. The tests expect getLoginWork to be 1 while
 * authorizing, 2 once logged in, 3 after a failed login and 0 after logout.
 */
package com.calvotor.yts.twitterplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvotor.yts.GameMessages;
import com.calvotor.yts.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import standin.TwitterOAuthServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterPluginTest {
	private static final String CALLBACK = "yts://twitter";
	private UnityPlayerActivity player;
	private TwitterOAuthServer twitter;

	@Before
	public void startPlayer() throws Exception {
		twitter = new TwitterOAuthServer(CALLBACK);
		// Points twitter4j's request token, authorize and access token URLs at the local server
		// through system properties.
		twitter.useWithTwitter4j();
		player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		TwitterPlugin.init("consumer-key", "consumer-secret");
	}

	@After
	public void stopTwitter() {
		twitter.stop();
	}

	/** Logs in through the authorize page, where the user allows or denies access. */
	private void loginThroughAuthorizePage(boolean allow) throws Exception {
		TwitterPlugin.login(CALLBACK);
		// The request token was fetched and the authorize page is pending.
		assertEquals(1, TwitterPlugin.getLoginWork());
		ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		String authUrl = started.intent.getStringExtra("auth_url");
		// A denied callback carries no oauth_token or oauth_verifier, so the plug-in has nothing
		// to exchange.
		String callback = CALLBACK + "?denied=1";
		if (allow) {
			HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
			// Redirects are not followed, so the Location header, which holds the callback with
			// oauth_token and oauth_verifier, can be read here.
			page.setInstanceFollowRedirects(false);
			callback = page.getHeaderField("Location");
		}
		Activity authorize = Robolectric.buildActivity(TwitterPluginActivity.class, started.intent).setup().get();
		// The activity's only content is the WebView, which is the first child of the content
		// frame.
		WebView web = (WebView) ((ViewGroup) authorize.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());
		// True means the activity handles the callback URL itself instead of loading it, and it
		// finishes with a result.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		assertTrue(authorize.isFinishing());
		// The result of a finished activity is not delivered on its own here, so it is passed back
		// to the player by hand.
		shadowOf(player).receiveResult(started.intent, shadowOf(authorize).getResultCode(),
				shadowOf(authorize).getResultIntent());
	}

	@Test
	public void loginKeepsTheIssuedTokenUntilLogout() throws Exception {
		loginThroughAuthorizePage(true);
		// The access token exchange completes after the callback is handled, so the test waits for
		// state 2 instead of reading it at once.
		GameMessages.await(() -> TwitterPlugin.getLoginWork() == 2);
		assertEquals(Collections.singletonList("TwitterControl.DidLoginSuccess(message)"), GameMessages.received());
		assertNotNull(TwitterPlugin.getAccessSecret());
		// The token and secret the plug-in stored are the pair the server issued, not values made
		// up on the client.
		assertEquals(twitter.secretOf(TwitterPlugin.getAccessToken()), TwitterPlugin.getAccessSecret());
		assertTrue(TwitterPlugin.isLogin());

		TwitterPlugin.init("consumer-key", "consumer-secret");
		TwitterPlugin.login(CALLBACK);
		assertEquals(2, TwitterPlugin.getLoginWork());
		// A login while already logged in starts no authorize activity and sends no new message,
		// even after init runs again.
		assertNull(shadowOf(player).getNextStartedActivityForResult());
		assertEquals(2, GameMessages.received().size());

		TwitterPlugin.logout();
		assertFalse(TwitterPlugin.isLogin());
		assertEquals(0, TwitterPlugin.getLoginWork());
	}

	@Test
	public void deniedOrRejectedAuthorizationFailsTheLogin() throws Exception {
		loginThroughAuthorizePage(false);
		// A denied authorization fails the login at once, with no request to the access token
		// endpoint.
		assertEquals(3, TwitterPlugin.getLoginWork());
		assertFalse(TwitterPlugin.isLogin());

		// The service rejects a verifier it never issued.
		TwitterPlugin.login(CALLBACK);
		// The server answers 401 because this verifier does not match the one stored for the
		// request token, and the login ends in state 3.
		TwitterPlugin.storeAccessToken("not-issued");
		GameMessages.await(() -> TwitterPlugin.getLoginWork() == 3);
		assertFalse(TwitterPlugin.isLogin());
	}

	@Test
	public void loginFailsWhenTheServiceDoesNotAnswer() {
		twitter.stop();
		TwitterPlugin.login(CALLBACK);
		// With the server stopped, the request token cannot be fetched, so the login fails before
		// any activity starts.
		assertEquals(3, TwitterPlugin.getLoginWork());
		assertNull(shadowOf(player).getNextStartedActivityForResult());
	}
}
