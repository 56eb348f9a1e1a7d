package com.yolanda.nohttp;

import android.util.Log;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: writes messages to
 * android.util.Log under the tag "NoHttp".
 */
public final class Logger {

	private static final String TAG = "NoHttp";

	private Logger() {
	}

	public static void v(Object message) {
		Log.v(TAG, String.valueOf(message));
	}

	public static void d(Object message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void e(Object message) {
		Log.e(TAG, String.valueOf(message));
	}
}
