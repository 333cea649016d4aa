package com.baidu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of one dictation result of the cloud recognizer. The result is a JSON object
 * whose "ws" array holds one entry per word, each with candidate words in "cw"; the first
 * candidate's "w" is taken. Example: {"sn":1,"ws":[{"cw":[{"w":"你好"}]},{"cw":[{"w":"。"}]}]}
 * gives "你好。".
 */
public final class RecognizerResultParser {

    private RecognizerResultParser() {
    }

    /**
     * Returns the words joined, or what was read before a malformed part ("" for bad input).
     */
    public static String parseText(String json) {
        StringBuilder text = new StringBuilder();
        if (json == null) {
            return "";
        }
        try {
            JSONArray words = new JSONObject(json).optJSONArray("ws");
            if (words == null) {
                return "";
            }
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).optJSONArray("cw");
                if (candidates != null && candidates.length() > 0) {
                    text.append(candidates.getJSONObject(0).optString("w"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
