package com.talrerio.util;

import android.util.Log;

public final class Logger {
	private static final String TAG = "Talrerio";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
