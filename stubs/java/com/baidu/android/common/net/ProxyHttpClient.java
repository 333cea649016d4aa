/*
 * Stand-in for the HTTP client of the vendor's common Android library
 * (com.baidu.android.common.net.ProxyHttpClient): a DefaultHttpClient that routes through the
 * proxy the platform names for a mobile (WAP) connection, as ConnectManager reports it.
 */
package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxyHttpClient extends DefaultHttpClient {
    public ProxyHttpClient(Context context, ConnectManager connectManager) {
        super();
        String host = connectManager == null ? null : connectManager.getProxyHost();
        if (host != null) {
            int port = connectManager.getProxyPort();
            getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port > 0 ? port : 80));
        }
    }
}
