/*
 * Tests the launcher activity. On create it must finish and start UnityPlayerActivity with the
 * launch intent's extras. It must copy int, float and string values from the prefs files named
 * after UnityPlayerActivity and UnityPlayerNativeActivity into the prefs file named after the
 * package, but only while that file is still empty. For a link launch it must also save the URI
 * under URLScheme. Each test reads the files back through the application context.
 */
package com.calvotor.yts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YTSAppActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences(name, 0);
	}

	private Intent launch(Intent intent) {
		YTSAppActivity launcher = Robolectric.buildActivity(YTSAppActivity.class, intent).create().get();
		// The launcher must finish at once, leaving only the started player.
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void launchCopiesOldPrefsAndStartsThePlayerWithTheExtras() {
		prefs("com.calvotor.yts.UnityPlayerActivity").edit().putInt("level", 3).putFloat("volume", 0.5f)
				.putString("name", "old").putBoolean("flag", true).putLong("big", 1L).commit();
		// The assertion below needs this file's name value to win over the first file's "old".
		prefs("com.calvotor.yts.UnityPlayerNativeActivity").edit().putString("name", "native").commit();

		Intent started = launch(new Intent(Intent.ACTION_MAIN).putExtra("push", "p1"));

		assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("p1", started.getStringExtra("push"));
		SharedPreferences unity = prefs(app.getPackageName());
		assertEquals(3, unity.getInt("level", 0));
		assertEquals(0.5f, unity.getFloat("volume", 0), 0);
		assertEquals("native", unity.getString("name", null));
		// Booleans and longs must not be carried over; only ints, floats and strings are.
		assertFalse(unity.contains("flag"));
		assertFalse(unity.contains("big"));
	}

	@Test
	public void prefsAreNotCopiedOverExistingPackagePrefs() {
		// Any entry in the package prefs counts as already moved, so nothing from the old file is
		// merged, not even keys the package file lacks.
		prefs(app.getPackageName()).edit().putInt("level", 9).commit();
		prefs("com.calvotor.yts.UnityPlayerActivity").edit().putInt("level", 3).putString("name", "old").commit();

		launch(new Intent(Intent.ACTION_MAIN));

		assertEquals(9, prefs(app.getPackageName()).getInt("level", 0));
		assertFalse(prefs(app.getPackageName()).contains("name"));
	}

	@Test
	public void launchByLinkSavesTheUriAndStillCopiesOldPrefs() {
		prefs("com.calvotor.yts.UnityPlayerActivity").edit().putInt("level", 3).commit();

		Intent started = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yts://open?stage=4")));

		assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
		// The full URI string is kept, query included, and the old prefs are still copied on this
		// path.
		assertEquals("yts://open?stage=4", prefs(app.getPackageName()).getString("URLScheme", null));
		assertEquals(3, prefs(app.getPackageName()).getInt("level", 0));
	}
}
