/*
 * Holds one notification-center entry and converts it to and from a one-line JSON object whose
 * field names come from a string table that loadKeys reads. Until that table is loaded, parseJson
 * returns false and toJson returns null. The manager attaches handlers to each item, and fire
 * passes the item to its dismiss handler.
 */
package com.baidu.input.noti;

import android.content.Context;

import com.baidu.input.pub.FileHelper;

import org.json.JSONObject;

public final class NotiItem {
	/**
	 * JSON field names used by parseJson and toJson at indexes 0 to 16. NotiManager also reads
	 * indexes 20 and 25 when it looks inside jsonData.
	 */
	public static String[] keyNames; 

	/**
	 * getTopText skips items whose priority is below this value unless exactly one item is active.
	 */
	public static final int LIMIT_PRIORITY = 0x0a;

	public static void loadKeys(Context ctx) {
		keyNames = FileHelper.readStringTable(ctx, "notirecord");
	}

	/*
	 * ////////////////////////////////////////////////////////// noti data
	 */

	public boolean cancelled = false;
	public int key = 0;
	public int type = 0;
	public int version = 0;
	public int priority = 0;
	public int level = 0;
	/**
	 * enforceGroupLimit uses this as the maximum number of items per groupKey, and a value of 0 or
	 * less means no limit.
	 */
	public int groupLimit = 0; // 组内Item表示的个数
	public long stamp = 0;
	/**
	 * expireItems treats any value at or below the current millis as expired, so a record without
	 * this key parses as 0 and expires on the next import.
	 */
	public long expireTime = 0;

	public String name = null;
	public String groupKey = null;
	public String content = null;
	public String title = null;
	public String zipUrl = null;
	public String extraText = null;
	public String contentPath = null;

	public String htmlContent = null;
	public String jsonData = null;

	// noti handler
	private NotiManager.NotiHandler dismissHandler = null;
	private NotiManager.NotiHandler extraHandler = null;
	private NotiManager.NotiHandler downloadHandler = null;

	public void setDismissHandler(NotiManager.NotiHandler handler) {
		dismissHandler = handler;
	}

	public void setDownloadHandler(NotiManager.NotiHandler handler) {
		downloadHandler = handler;
	}

	public void setExtraHandler(NotiManager.NotiHandler handler) {
		extraHandler = handler;
	}

	/**
	 * The fields are left untouched only when the keys are unloaded or the text is not valid JSON.
	 * Otherwise every listed field is overwritten, and a missing key gives 0, false or null.
	 * htmlContent is never read here.
	 */
	public boolean parseJson(String jsonCode) {
		if (keyNames == null) {
			return false;
		}
		JSONObject json;

		try {
			json = new JSONObject(jsonCode);
		} catch (Exception e) {
			return false;
		}
    // 构造节目Item
		cancelled = json.optBoolean(keyNames[16]);
		key = json.optInt(keyNames[0]);
		type = json.optInt(keyNames[1]);
		priority = json.optInt(keyNames[2]);
		version = json.optInt(keyNames[3]);
		level = json.optInt(keyNames[4]);
		groupLimit = json.optInt(keyNames[5]);

		stamp = json.optLong(keyNames[6]);
		expireTime = json.optLong(keyNames[7]);

		// The null fallback keeps absent strings null rather than empty, which matches the
		// manager's null-then-empty checks.
		name = json.optString(keyNames[8], null);
		groupKey = json.optString(keyNames[9], null);
		content = json.optString(keyNames[10], null);
		title = json.optString(keyNames[11], null);
		contentPath = json.optString(keyNames[12], null);
		zipUrl = json.optString(keyNames[13], null);
		extraText = json.optString(keyNames[14], null);
		jsonData = json.optString(keyNames[15], null);
		return true;
	}

	// serialize for the record file
	public String toJson() {
		if (keyNames == null) {
			return null;
		}
		boolean b;
		int n;
		long l;
		String s;
		JSONObject json = new JSONObject();

		try {
			n = key;
			json.put(keyNames[0], n);

			n = type;
			json.put(keyNames[1], n);

      n= priority;
      json.put(keyNames[2],n);

			n = version;
			json.put(keyNames[3], n);

			n = level;
			json.put(keyNames[4], n);

			n = groupLimit;
			json.put(keyNames[5], n);

      n= priority;
      json.put(keyNames[2],n);



			l = stamp;
			json.put(keyNames[6], l);

			l = expireTime;
			json.put(keyNames[7], l);

			s = name;
			json.put(keyNames[8], s);

			s = groupKey;
			json.put(keyNames[9], s);

			s = content;
			json.put(keyNames[10], s);

			s = title;
			json.put(keyNames[11], s);

			s = contentPath;
			json.put(keyNames[12], s);

			s = zipUrl;
			json.put(keyNames[13], s);

			s = extraText;
			json.put(keyNames[14], s);

			b = cancelled;
			json.put(keyNames[16], b);

			s = jsonData;
			json.put(keyNames[15], s);
		} catch (Exception e) {
		}
		return json.toString();
	}

	/**
	 * Uses the handler set by setDismissHandler, so an item built outside
	 * NotiManager.applyHandlers needs one set before this is called.
	 */
	public boolean fire() {
		return dismissHandler.handle(this);
	}
}
