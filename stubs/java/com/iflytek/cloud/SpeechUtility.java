/*
 * Stand-in for the speech SDK (com.iflytek.cloud): part of a plain speech engine that lets its
 * callers run through their callbacks (init, begin of speech, end of speech, result, error). It
 * records no audio and recognizes nothing it is not given, so a session ends without a result.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Holds the SDK's setup ("appid=...", comma separated key=value pairs); recognizers need it first. */
public class SpeechUtility {
    private static SpeechUtility utility;

    private final Context context;
    private final Map<String, String> params = new HashMap<String, String>();

    private SpeechUtility(Context context, String params) {
        this.context = context;
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    this.params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params);
        return utility;
    }

    static synchronized SpeechUtility getCreated() {
        return utility;
    }

    String getAppId() {
        return params.get(SpeechConstant.APPID);
    }
}
