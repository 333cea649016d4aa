package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The access token sent as "tok" when the config gives none. The token comes from tokenApi, a
 * URL answering with JSON {"access_token": ..., "expires_in": seconds}; authApi, when set, is
 * sent as that request's Authorization header. Both addresses and the token are kept in the
 * preferences.
 */
final class TokenManager {

	private static final String PREFS = "voicerecognition_token";
	private static final String KEY_AUTH_API = "auth_api";
	private static final String KEY_TOKEN_API = "token_api";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES = "expires";

	private static TokenManager instance;

	private final SharedPreferences prefs;

	String authApi;
	String tokenApi;

	private String token;
	private long expiresAt;

	private TokenManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		authApi = prefs.getString(KEY_AUTH_API, null);
		tokenApi = prefs.getString(KEY_TOKEN_API, null);
		token = prefs.getString(KEY_TOKEN, null);
		expiresAt = prefs.getLong(KEY_EXPIRES, 0);
	}

	static synchronized TokenManager getInstance(Context context) {
		if (instance == null) {
			instance = new TokenManager(context);
		}
		return instance;
	}

	synchronized void save() {
		prefs.edit().putString(KEY_AUTH_API, authApi).putString(KEY_TOKEN_API, tokenApi)
				.putString(KEY_TOKEN, token).putLong(KEY_EXPIRES, expiresAt).commit();
	}

	/**
	 * The kept token while it is valid, else a new one from tokenApi. "" when there is no
	 * tokenApi or the request fails. This blocks, so it runs on the posting threads only.
	 */
	synchronized String getAccessToken() {
		if (!TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresAt) {
			return token;
		}
		if (TextUtils.isEmpty(tokenApi)) {
			return "";
		}
		try {
			JSONObject reply = new JSONObject(fetch(tokenApi));
			token = reply.getString("access_token");
			expiresAt = System.currentTimeMillis() + reply.optLong("expires_in", 0) * 1000L;
			save();
			return token;
		} catch (IOException e) {
			SpeechLogger.logE("token request failed: " + e);
		} catch (JSONException e) {
			SpeechLogger.logE("bad token reply: " + e);
		}
		return "";
	}

	/**
	 * Drops the kept token after the server refused it (-3004), so the next packet asks for a new
	 * one.
	 */
	synchronized void invalidate() {
		token = null;
		expiresAt = 0;
		save();
	}

	private String fetch(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (!TextUtils.isEmpty(authApi)) {
				connection.setRequestProperty("Authorization", authApi);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toString("utf-8");
		} finally {
			connection.disconnect();
		}
	}
}
