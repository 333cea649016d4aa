package com.baidu;

import com.baidu.input.pub.ResourceStrings2;

/**
 * Reports the installed cell versions to the log address (uriTable[7]) once the version check
 * (request 31) has asked for them: "type=32&ver=<cell version>&wid=<system cell version>". The
 * reply is the usual status object, passed back as request type 32 with { "T", msg } or { "F" },
 * and null when the request fails.
 */
public final class LogUploadTask extends NetworkRequest {

    public LogUploadTask(UiCallback callback, int cellVersion, int sysVersion) {
        super(callback);
        requestType = 32;
        StringBuilder b = new StringBuilder(ResourceStrings2.uriTable[7]);
        b.append(b.indexOf("?") < 0 ? '?' : '&');
        b.append("type").append('=').append(requestType);
        b.append('&');
        b.append("ver").append('=').append(cellVersion);
        b.append('&');
        b.append("wid").append('=').append(sysVersion);
        requestUrl = b.toString();
    }
}
