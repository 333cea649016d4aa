package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.location.BDLocation;

/**
 * Keeps the latest location the host reports in the preferences, so it outlives the session and
 * the process.
 */
final class LocationReporter {

	private static final String PREFS = "voicerecognition_location";

	private static LocationReporter instance;

	private final SharedPreferences prefs;

	private LocationReporter(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static synchronized LocationReporter getInstance(Context context) {
		if (instance == null) {
			instance = new LocationReporter(context);
		}
		return instance;
	}

	/**
	 * A null location is ignored and the last one kept.
	 */
	synchronized void updateLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		prefs.edit().putLong("latitude", Double.doubleToLongBits(location.getLatitude()))
				.putLong("longitude", Double.doubleToLongBits(location.getLongitude()))
				.putFloat("radius", location.getRadius())
				.putLong("time", location.getTime()).commit();
	}
}
