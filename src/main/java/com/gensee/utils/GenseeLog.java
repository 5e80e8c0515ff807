/*
 * Static wrappers that pass each message to the android.util.Log call of the same level, with no
 * filtering.
 */
package com.gensee.utils;

import android.util.Log;

/**
 * The library's logging, written through android.util.Log.
 */
public class GenseeLog {
	/**
	 * Only d(String) uses this fixed tag.
	 */
	private static final String TAG = "GenseeLog";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, Throwable tr) {
		Log.w(tag, tr);
	}
}
