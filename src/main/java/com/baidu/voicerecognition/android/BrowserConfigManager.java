package com.baidu.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * Browser facts sent with an understanding (NLU) request: the user agent, the cookie and
 * address of the page, the host app and extra parameters.
 */
final class BrowserConfigManager {

	private static BrowserConfigManager instance;

	private Context context;
	private String browserUa;
	private String pageUrl;

	private BrowserConfigManager() {
	}

	static synchronized BrowserConfigManager getInstance() {
		if (instance == null) {
			instance = new BrowserConfigManager();
		}
		return instance;
	}

	void init(Context context) {
		this.context = context;
	}

	void setBrowserUa(String ua) {
		this.browserUa = ua;
	}

	/**
	 * The agent the host set, else the system's HTTP agent.
	 */
	String getBrowserUa() {
		if (!TextUtils.isEmpty(browserUa)) {
			return browserUa;
		}
		String agent = System.getProperty("http.agent");
		return agent == null ? "" : agent;
	}

	/**
	 * A non-null url becomes the page address; null asks for the last one ("" before any).
	 */
	String getPageUrl(String url) {
		if (url != null) {
			pageUrl = url;
		}
		return pageUrl == null ? "" : pageUrl;
	}

	/**
	 * The cookies the web view holds for the page address.
	 */
	String getCookie() {
		if (TextUtils.isEmpty(pageUrl)) {
			return "";
		}
		String cookie = CookieManager.getInstance().getCookie(pageUrl);
		return cookie == null ? "" : cookie;
	}

	/**
	 * The package of the host app, "" before init.
	 */
	String getFrom() {
		return context == null ? "" : context.getPackageName();
	}

	/**
	 * The extra parameters as a JSON object; null gives "{}".
	 */
	String getReserved(Map<String, String> extra) {
		JSONObject json = extra == null ? new JSONObject() : new JSONObject(extra);
		return json.toString();
	}
}
