package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The user id sent with the first packet of a session.
 */
final class DeviceInfo {

	private static final String PREFS = "voicerecognition";
	private static final String KEY_UID = "uid";

	/**
	 * The system's ANDROID_ID, or, where there is none, a random id made once and kept in the
	 * preferences so it stays the same across sessions.
	 */
	static synchronized String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		id = prefs.getString(KEY_UID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_UID, id).commit();
		}
		return id;
	}

	private DeviceInfo() {
	}
}
