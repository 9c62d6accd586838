/*
 * Robolectric tests for the player activity. After setup, the activity must be
 * UnityPlayer.currentActivity and the first child of its content view must be a UnityPlayer. The
 * OpenEscapeDialog plug-in must show a dialog that the back key leaves open, and each of its two
 * buttons sends one message to the game. startPlayer builds a fresh player before each test.
 */
package com.calvotor.yts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerAndQuitDialogTest {
	private UnityPlayerActivity player;

	@Before
	public void startPlayer() {
		// setup drives the activity through create, start and resume, so the player exists before
		// each test body runs.
		player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	@Test
	public void playerActivityMakesAndShowsThePlayer() {
		assertSame(player, UnityPlayer.currentActivity);
		ViewGroup content = player.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
	}

	/** Opens the quit dialog, which the back key leaves open, and presses button. */
	private void answerQuitDialog(int button) {
		new OpenEscapeDialog().openEscapeDialog("Quit", "Quit the game?", "Yes", "No");
		// Idling runs anything the call posted to the main looper, so the dialog exists before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
		// The back key must not dismiss the dialog; only a button closes it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void quitDialogAnswersYesOrNo() {
		answerQuitDialog(DialogInterface.BUTTON_POSITIVE);
		answerQuitDialog(DialogInterface.BUTTON_NEGATIVE);
		// Yes must send ApplicationQuit and No must send OnCloseEscapeDialog to
		// AppQuitDialogControl, in the order answered; the log starts empty for each test.
		assertEquals(Arrays.asList("AppQuitDialogControl.ApplicationQuit()", "AppQuitDialogControl.OnCloseEscapeDialog()"),
				GameMessages.received());
	}
}
