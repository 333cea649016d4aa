/*
 * Fetches a fixed URI, reads the "actime" field from the UTF-8 JSON reply and stores it in feature
 * flags as milliseconds. If the field is missing or not a number, it stores the current time
 * instead.
 */
package com.baidu;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/** 上传激活时间请求 */
public final class ActiveTimeRequest extends NetworkRequest {
    public ActiveTimeRequest() {
        super(null);
        requestUrl = ResourceStrings2.uriTable[9];
    }

    @Override
    protected final void handleResponse(final byte[] data) throws UnsupportedEncodingException, JSONException {

        JSONObject json = new JSONObject(new String(data, "utf-8"));
        if (json != null) {
            String value = json.optString("actime");
            long time = 0;
            if (value != null) {
                try {
                    // The server value is in seconds, so "12" becomes 12000; a parse failure
                    // leaves time at 0, which selects the fallback below.
                    time = Long.parseLong(value) * 1000;
                } catch (Exception e) {
                }
            }
            time = (time == 0) ? System.currentTimeMillis() : time;
            ImeGlobals.featureFlags.writeBoolean(23, true);
            // 保存激活时间
            ImeGlobals.featureFlags.writeLong((short) 44, time);
            ImeGlobals.featureFlags.flush(true);
        }
    }
}
