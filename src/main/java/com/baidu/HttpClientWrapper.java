package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ImeGlobals;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One HTTP client per request. It goes through the APN proxy that DeviceEnv.initNetwork left in
 * ImeGlobals.proxy_ip and proxy_port, when there is one, and sends userAgent when it is given.
 */
public final class HttpClientWrapper {
    private final DefaultHttpClient client;

    public HttpClientWrapper(Context context, String userAgent) {
        client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        if (ImeGlobals.proxy_ip != null && ImeGlobals.proxy_port > 0) {
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(ImeGlobals.proxy_ip, ImeGlobals.proxy_port));
        }
    }

    public final HttpParams getParams() {
        return client.getParams();
    }

    public final HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /**
     * Closes the connections; a response not read yet cannot be read after this.
     */
    public final void close() {
        client.getConnectionManager().shutdown();
    }
}
