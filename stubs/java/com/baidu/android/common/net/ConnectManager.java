/*
 * Stand-in for the connection helper of the vendor's common Android library
 * (com.baidu.android.common.net.ConnectManager): it tells whether a network is connected and, on a
 * WAP connection, which proxy the platform names for it.
 */
package com.baidu.android.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectManager {
    private final Context context;

    public ConnectManager(Context context) {
        this.context = context;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null)
            return false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** The proxy host the platform sets for the active mobile connection, or null for none. */
    @SuppressWarnings("deprecation")
    String getProxyHost() {
        if (context == null)
            return null;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI)
                return null;
            String host = android.net.Proxy.getDefaultHost();
            return host == null || host.length() == 0 ? null : host;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    int getProxyPort() {
        return android.net.Proxy.getDefaultPort();
    }
}
