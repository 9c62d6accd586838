/*
 * Test helper that reads what the game was sent. Each message to the game appears as a log entry
 * under the tag "Unity", and received collects those entries in order. The await methods poll by
 * idling the main looper, so work posted from background threads gets delivered while a test
 * waits.
 */
package com.calvotor.yts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the game received through the Unity stand-in, as "Object.method(message)". */
public final class GameMessages {
	private GameMessages() {
	}

	public static List<String> received() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static String last() {
		List<String> messages = received();
		// Returns null before the first message, so callers can poll before anything has arrived.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** Runs the main looper until condition holds (5 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 500 rounds of a 10 ms sleep give about 5 s. The sleep gives background threads time to
		// post their work, which the next idle then runs.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checks one last time, so a timeout fails the test instead of returning quietly.
		assertTrue(condition.call());
	}

	/** Waits for a message that starts with prefix, and returns it. */
	public static String await(final String prefix) throws Exception {
		// Only the latest message is matched; an earlier message with this prefix does not count.
		await(() -> last() != null && last().startsWith(prefix));
		return last();
	}
}
