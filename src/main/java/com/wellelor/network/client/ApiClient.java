/*
 * Holds one OkHttpClient and one Retrofit instance for the whole process, plus a cache of
 * generated service proxies. Callers get the singleton with getInstance and must call init with a
 * Context and an interceptor before getService. getService then hands out interface
 * implementations, creating each one once and reusing it afterwards.
 */
package com.wellelor.network.client;

import android.content.Context;

import solvavo.DeviceUtils;

import com.baidu.SslUtils;
import com.baidu.input.pub.ResourceStrings2;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.HashMap;
import java.util.Map;

public final class ApiClient {
    private Retrofit retrofit;
    private OkHttpClient okHttpClient;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    private volatile static ApiClient instance;
    private final Map<String, Object> serviceCache = new HashMap<>();

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public ApiClient init(Context context, Interceptor interceptor) {
        // Each part is built only on the first init, so later calls with a different interceptor
        // leave the existing client unchanged.
        if (okHttpClient == null) {
            OkHttpClient.Builder builder =
                    new OkHttpClient.Builder();
            try {
                SslUtils.SslConfig sslConfig =
                        SslUtils.createSslConfig(null,
                                context.getResources().openRawResource(R.raw.ca),
                                DeviceUtils.getResourceString(context,  R.string.cert_password));
                builder.sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs in finally, so the client is still built, with OkHttp's default TLS
                // setup, when loading the raw certificate or the password throws.
                builder.retryOnConnectionFailure(true);
                builder.addInterceptor(interceptor);
                okHttpClient = builder.build();
            }
        }

        if (retrofit == null) {
            ResourceStrings2.loadStringTables(context, false);
            retrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(ResourceStrings2.uriTable[44])
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return instance;
    }

    public <T> T getService(Class<T> service) {
        // The cache is keyed by canonical class name. This throws NullPointerException if init has
        // not yet created retrofit.
        if (serviceCache.get(service.getCanonicalName()) != null) {
            return (T) serviceCache.get(service.getCanonicalName());
        } else {
            T serviceImpl = retrofit.create(service);
            serviceCache.put(service.getCanonicalName(), serviceImpl);
            return serviceImpl;
        }
    }
}
