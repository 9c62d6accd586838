package com.calvotor.yts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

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

	/** Runs the main looper until a message starting with prefix arrives (5 s at most). */
	public static String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String message : received()) {
				if (message.startsWith(prefix)) {
					return message;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " in " + received());
	}
}
