package com.baidu.voicerecognition.android;

import android.content.Context;

/**
 * Keeps the engine's channel normalisation value (0..255) between sessions, so the next session
 * starts adapted to this device's microphone.
 */
final class CvnStore {

	private static final String PREFS = "voicerecognition";
	private static final String KEY_CVN = "cvn";

	/**
	 * -1 when nothing was kept; VoiceProcessEngine.setCvn ignores that.
	 */
	static int getCvn(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CVN, -1);
	}

	static void saveCvn(Context context, int cvn) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_CVN, cvn).commit();
	}

	private CvnStore() {
	}
}
