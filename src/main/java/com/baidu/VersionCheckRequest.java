/*
 * Builds one of several version or data update check requests, selected by op: ops 7 and 31, 5, 67
 * and 76 each choose a base URI and query parameters. handleResponse parses the JSON reply in the
 * matching format. Only op 5 sends a POST body, carrying device details (mostly Base64-encoded)
 * and the stored activation time. Every branch reports to the callback under op; any other op gets
 * an empty URL.
 */
package com.baidu;

import android.os.Build;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.Base64Encoder;

import org.json.JSONException;
import org.json.JSONObject;

/** 版本及数据更新检查请求 */
public final class VersionCheckRequest extends NetworkRequest {

    public VersionCheckRequest(UiCallback callback, byte op, int ver, int wid) {
        super(callback);

        requestType = op;

        StringBuilder b = new StringBuilder();
        // Ops 7 and 31 send ver and wid, e.g. ver 12 and wid 3 give the base URI followed by
        // "ver=12&wid=3".
        if (op == 7 || op == 31) {
            b.append(ResourceStrings2.uriTable[1]);

            b.append("ver").append('=').append(String.valueOf(ver));
            b.append('&');
            b.append("wid").append('=').append(String.valueOf(wid));
        } else if (op == 5) {
            b.append(ResourceStrings2.uriTable[0]);
            b.append("typeid").append('=').append(ImeGlobals.pendingText);
            b.append('&');
            b.append("sp").append('=').append(ImeGlobals.resetStatus);
            b.append('&');
            b.append("vtype").append('=').append(1);
            b.append('&');
            b.append("wduver").append('=').append(ImeGlobals.core != null ? ImeGlobals.core.PlGetGramVersion() : 0);
        } else if (op == 67) {
            b.append(ResourceStrings2.uriTable[15]);
            b.append("ver").append('=').append(ver);
            b.append('&');
            b.append("vtype").append('=').append(1);
            b.append('&');
            b.append("launchfrom").append('=').append(wid);
        } else if (op == 76) {
            b.append(wid == 5 ? ResourceStrings2.uriTable[40] : ResourceStrings2.uriTable[41]);
            b.append("ver").append('=').append(ver);
        }
        requestUrl = b.toString();
    }

    @Override
    protected final void handleResponse(final byte[] data) throws JSONException {
        String[] result = null;
        // Op 5 maps ten reply fields, in fixed order, to the result array; absent fields become
        // empty strings.
        if (requestType == 5) {
            String content = new String(data);
            JSONObject json = new JSONObject(content);
            if (json != null) {
                result = new String[] {
                    json.optString("update"),
                    json.optString("vercode"),
                    json.optString("version"),
                    json.optString("dlink"),
                    json.optString("token"),
                    json.optString("size"),
                    json.optString("summary"),
                    json.optString("wdu_update"),
                    json.optString("wduver"),
                    json.optString("vtype") };
            }
            listener.toUI(requestType, result);
        } else if (requestType == 67) {
            JSONObject json = new JSONObject(new String(data));
            if (json != null) {
                // Op 67 succeeds only for a positive status, giving {"T", dlink, token, filesize};
                // zero or negative gives {"F"}. A non-numeric status throws, which run reports as
                // a failure with null results.
                int status = Integer.parseInt(json.getString("status"));
                if (status > 0) {
                    result = new String[] { "T", json.optString("dlink"), json.optString("token"),
                            json.optString("filesize") };
                } else {
                    result = new String[]{"F"};
                }
            }
            if (listener != null) {
                listener.toUI(requestType, result);
            }
        } else if (requestType == 76) {
            String content = new String(data);
            JSONObject json = new JSONObject(content);
            //是否更新
            int status = json.optInt("status");
            if (status == 1) {
                String[] downLoadResult = new String[] { json.optString("filesize"), json.optString("dlink"),
                        json.optString("token"), json.optString("name")};
                listener.toUI(requestType, downLoadResult);
            } else {
                listener.toUI(requestType, result);
            }
        } else {
            if (listener == null) {
                return;
            }
            JSONObject json = new JSONObject(new String(data));
            if (json != null) {
                result = new String[2];
                int status = Integer.parseInt(json.getString("status"));
                if (status > 0) {
                    result[0] = "T";
                } else {
                    result[0] = "F";
                    result[1] = json.getString("msg");
                }
            }
            listener.toUI(requestType, result);
        }
    }

    @Override
    protected final byte[] getPostBody() {
        // Only op 5 posts a body; every other op returns null and is sent as GET.
        if (requestType == 5) {
            StringBuilder b = new StringBuilder();
            b.append("brand").append('=');
            // Device fields are Base64-encoded as UTF-8, and enfield at the end names exactly
            // these five encoded fields.
            b.append(Base64Encoder.B64Encode(android.os.Build.MANUFACTURER, "UTF-8"));
            b.append('&');
            b.append("model").append('=');
            b.append(Base64Encoder.B64Encode(android.os.Build.MODEL, "UTF-8"));
            b.append('&');
            b.append("resolution").append('=');
            // Resolution is sent as the integer keyPosX and keyPosY joined by '*', e.g. 720.0 and
            // 1280.0 give "720*1280".
            b.append(Base64Encoder.B64Encode(((int) ImeGlobals.keyPosX) + "*" + ((int) ImeGlobals.keyPosY), "UTF-8"));
            b.append('&');
            b.append("imei").append('=');
            b.append(Base64Encoder.B64Encode(DeviceEnv.statParams[1], "UTF-8"));
            b.append('&');
            b.append("area").append('=');
            b.append(Base64Encoder.B64Encode("0", "UTF-8"));
            b.append('&');
            b.append("type").append('=');
            b.append("apk");
            b.append('&');
            b.append("original_type").append('=');
            b.append(3);
            b.append('&');
            b.append("channel").append('=');
            b.append(DeviceEnv.statParams[0]);
            b.append('&');
            b.append("version_name").append('=');
            b.append(ImeGlobals.fontPath);
            b.append('&');
            b.append("version_code").append('=');
            b.append(ImeGlobals.pendingCode);
            if (ImeGlobals.packageName != null) {
                b.append('&');
                b.append("package_name").append('=');
                b.append(ImeGlobals.packageName);
            }
            // 加上激活时间
            final long time = ImeGlobals.featureFlags.readLong((short) 44) / 1000;
            if (time != 0) {
                b.append('&');
                b.append("active_time").append('=');
                b.append(time);
            }
            b.append('&');
            b.append("enfield").append('=');
            b.append("brand|model|resolution|imei|area");
            // getBytes uses the platform default charset.
            return b.toString().getBytes();
        }
        return null;
    }
}
