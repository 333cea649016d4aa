package com.baidu;

import com.baidu.input.pub.ResourceStrings2;

import java.net.URLEncoder;

/**
 * Reports one usage event to the stat address (uriTable[7]). The device parameters that
 * DeviceEnv.buildStatParams puts in ImeGlobals.lastInput are appended by NetworkRequest; the reply
 * is not used.
 */
public final class StatLogRequest extends NetworkRequest {
    public StatLogRequest(byte type) {
        this(type, null);
    }

    /**
     * arg goes out URL-encoded as "arg", after the event type: type 7 with "guide" gives
     * "...type=7&arg=guide".
     */
    public StatLogRequest(byte type, String arg) {
        super(null);
        StringBuilder builder = new StringBuilder(ResourceStrings2.uriTable[7]);
        builder.append(builder.indexOf("?") < 0 ? '?' : '&');
        builder.append("type").append('=').append(type);
        if (arg != null) {
            builder.append('&').append("arg").append('=').append(URLEncoder.encode(arg));
        }
        requestUrl = builder.toString();
    }
}
