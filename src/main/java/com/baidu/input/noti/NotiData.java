package com.baidu.input.noti;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The data the notice center exchanges with the server: the time of the last notice fetch, which
 * goes up with each request so only newer notices come back, and the parsing of the answer into
 * NotiItems. init loads it, releaseAll drops it again; every use lies between the two.
 */
public final class NotiData {
	// Names of the fields in the request and in the answer.
	private static final String KEY_LAST_TIME = "lasttime";
	private static final String KEY_GLOBAL = "global";
	private static final String KEY_SERVER_TIME = "time";
	private static final String KEY_MAX_COUNT = "max";
	private static final String KEY_LIST = "list";
	private static final String PREF_LAST_TIME = "noti_last_time";

	/**
	 * Body items the center keeps at most; an answer may change it.
	 */
	public static int maxCount = 32;

	private static Context context = null;
	private static long lastTime = 0;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		lastTime = pref.getLong(PREF_LAST_TIME, 0);
		// Answer items use the record field names, so the key table must be there.
		if (NotiItem.keyNames == null) {
			NotiItem.loadKeys(context);
		}
	}

	public static void releaseAll() {
		context = null;
	}

	/**
	 * 0 makes the next request ask for every notice again.
	 */
	public static void setLastTime(long time) {
		lastTime = time;
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putLong(PREF_LAST_TIME, time).commit();
		}
	}

	/**
	 * The request body: the last fetch time and whether the request is the global one, as JSON.
	 * Null when the JSON cannot be built.
	 */
	public static String exportString(boolean global) {
		try {
			JSONObject json = new JSONObject();
			json.put(KEY_LAST_TIME, lastTime);
			json.put(KEY_GLOBAL, global ? 1 : 0);
			return json.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills list with the answer's notices and returns their count, or -4 when the answer is no
	 * notice list. Items that do not parse, or parse to type 0, are left out. The answer's time
	 * becomes the last fetch time (now, when it has none).
	 */
	public static int parse(String jsonData, List<NotiItem> list) {
		JSONObject root;
		try {
			root = new JSONObject(jsonData);
		} catch (Exception e) {
			return -4;
		}
		int max = root.optInt(KEY_MAX_COUNT, 0);
		if (max > 0) {
			maxCount = max;
		}
		JSONArray array = root.optJSONArray(KEY_LIST);
		if (array == null) {
			return -4;
		}
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject one = array.optJSONObject(i);
				if (one == null) {
					continue;
				}
				NotiItem item = new NotiItem();
				if (item.parseJson(one.toString()) && item.type != 0) {
					list.add(item);
				}
			}
		}
		long time = root.optLong(KEY_SERVER_TIME, 0);
		setLastTime(time > 0 ? time : System.currentTimeMillis());
		return list.size();
	}
}
