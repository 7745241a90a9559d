package com.jalvatra.util;

/**
 * Writes the project's log lines through Android's log under one tag.
 */
public final class Log {

	/**
	 * Every project line shares this tag, so one logcat filter shows them all.
	 */
	private static final String TAG = "SipApp";

	private Log() {
	}

	public static void debug(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void info(String message) {
		android.util.Log.i(TAG, message);
	}

	public static void error(String message) {
		android.util.Log.e(TAG, message);
	}
}
