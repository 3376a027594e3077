package kr.co.callalin.util;

import android.util.Log;

/**
 * Log output of the platform SDK, written to android.util.Log under one tag.
 */
public class NXLog {

	private static final String TAG = "NXMobilePlatform";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
