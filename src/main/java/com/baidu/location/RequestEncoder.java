package com.baidu.location;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes the location query for the "bloc" form field: the UTF-8 bytes of the query in Base64
 * without line breaks, so the separators in the query ('&', '=', '|', ';') reach the server
 * untouched.
 */
class RequestEncoder {

	static String encode(String query) {
		if (query == null)
			return null;
		byte[] bytes;
		try {
			bytes = query.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = query.getBytes();
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
