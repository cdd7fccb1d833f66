/*
 * Wraps android.util.Log; String.valueOf turns a null message into the text "null", so Log never
 * receives null.
 */
package com.sdk.utils;

import android.util.Log;

/**
 * Log helpers that also accept a null message.
 */
public class LogHelper {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
