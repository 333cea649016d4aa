package com.baidu.voicerecognition.android;

import android.util.Log;

/**
 * Debug log of the upload path; debug lines are written only when the tag is loggable at DEBUG.
 */
final class SpeechLogger {

	private static final String TAG = "SpeechLogger";

	static void logD(String msg) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, msg);
		}
	}

	static void logE(String msg) {
		Log.e(TAG, msg);
	}

	private SpeechLogger() {
	}
}
