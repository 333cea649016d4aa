/*
 * Builds an account request whose URL is picked from a fixed table by its request type, posts the
 * caller's byte body unchanged, and turns the JSON reply into a string array for the UI callback.
 * The constructor's URL choice and handleResponse's field choice both switch on the same
 * requestType values, so a new type needs a case in both switches. Slot 0 of a parsed reply holds
 * "true" or "false". A null reply reaches the callback as a null array.
 */
package com.baidu;

import com.baidu.input.pub.ResourceStrings2;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthRequest extends NetworkRequest {
    private byte[] body;

    public AuthRequest(final UiCallback uiCallback, final byte requestType, final byte[] body) {
        super(uiCallback);
        this.body = body;
        this.requestType = requestType;
        // Types 71 and 41 through 44 each map to their own table entry. Any other type falls back
        // to entry 5, which handleResponse pairs with the six-slot token reply.
        switch (this.requestType) {
            case 71:
                requestUrl = ResourceStrings2.uriTable[27];
                break;
            case 41:
                requestUrl = ResourceStrings2.uriTable[23];
                break;
            case 42:
                requestUrl = ResourceStrings2.uriTable[24];
                break;
            case 43:
                requestUrl = ResourceStrings2.uriTable[26];
                break;
            case 44:
                requestUrl = ResourceStrings2.uriTable[25];
                break;
            default:
                requestUrl = ResourceStrings2.uriTable[5];
                break;
        }
    }

    @Override
    protected void handleResponse(final byte[] rawData) throws JSONException {
        String[] data = null;
        if (rawData != null) {
            String jsonData = new String(rawData);
            JSONObject jsonObj = new JSONObject(jsonData);
            // A status of 0 counts as success, and so does a missing status, since optInt then
            // yields 0. Any other value fills the four-slot error layout.
            if (jsonObj.optInt("status") == 0) {
                switch (this.requestType) {
                    case 71:
                        // Slot 0 is kept for the success flag set after the switch, so fields
                        // start at index 1 here. In the default case they start at index 2,
                        // leaving index 1 null.
                        data = new String[5];
                        data[1] = jsonObj.optString("baiduuid");
                        data[2] = jsonObj.optString("uname");
                        data[3] = jsonObj.optString("mobile");
                        data[4] = jsonObj.optString("email");
                        break;
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        // These types carry no fields, so only the success flag is reported.
                        data = new String[1];
                        break;
                    default:
                        data = new String[6];
                        data[2] = jsonObj.optString("baiduuid");
                        data[3] = jsonObj.optString("bduss");
                        data[4] = jsonObj.optString("ptoken");
                        data[5] = jsonObj.optString("stoken");
                        break;
                }
                data[0] = "true";
            } else {
                data = new String[4];
                data[0] = "false";
                data[1] = jsonObj.optString("errcode");
                data[2] = jsonObj.optString("msg");
                data[3] = jsonObj.optString("vcodestr");
            }
        }

        // With no listener the parsed result is simply dropped.
        if (listener != null) {
            listener.toUI(this.requestType, data);
        }
    }

    @Override
    protected final byte[] getPostBody() {
        return body;
    }
}
