package com.baidu.voicerecognition.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the error number of a server reply: "result.err_no", or that of the first entry of
 * "idxs" for a multi-index reply. 0 means success.
 */
final class ResponseParser {

	/**
	 * A reply that is no JSON object gives -1002, the code the poster uses for a bad reply.
	 */
	static int getErrorCode(String reply) {
		try {
			JSONObject json = new JSONObject(reply);
			JSONObject result = json.optJSONObject("result");
			if (result == null) {
				JSONArray idxs = json.optJSONArray("idxs");
				if (idxs != null && idxs.length() > 0) {
					result = idxs.getJSONObject(0).optJSONObject("result");
				}
			}
			if (result != null) {
				return result.optInt("err_no");
			}
			return json.optInt("err_no");
		} catch (JSONException e) {
			return -1002;
		}
	}

	private ResponseParser() {
	}
}
