/*
 * Runs the whole path once and prints each step instead of asserting. The launcher's create
 * records an intent, that intent builds the player activity, and the answer to the dialog comes
 * out as a message to the game.
 */
package com.calvotor.yts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays Unity's part under Robolectric, the Android host. It launches the app as the
 * launcher does, starts the player activity the launcher asks for, and then calls the quit dialog
 * plug-in as a game script would, printing what the game receives.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Only create is run, because the launcher does its work there and finishes.
		Activity launcher = Robolectric.buildActivity(YTSAppActivity.class, launch).create().get();
		// Robolectric records the launcher's startActivity call instead of starting anything; this
		// reads that recorded intent.
		Intent player = shadowOf(launcher).getNextStartedActivity();
		System.out.println("launcher started " + player.getComponent().getClassName());
		// The recorded intent is passed on so the player gets the launcher's extras.
		Robolectric.buildActivity(UnityPlayerActivity.class, player).setup();

		new OpenEscapeDialog().openEscapeDialog("Quit", "Quit the game?", "Yes", "No");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog shown: " + shadowOf(dialog).getMessage() + " [Yes] [No]; the player presses No");
		// Pressing No should make AppQuitDialogControl.OnCloseEscapeDialog() the message printed
		// below.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		for (String message : GameMessages.received()) {
			System.out.println("game received " + message);
		}
	}
}
