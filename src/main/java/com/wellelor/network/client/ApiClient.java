package com.wellelor.network.client;

import android.content.Context;

import solvavo.DeviceUtils;

import com.baidu.is;
import com.baidu.jy;
import com.baidu.kb;
import com.baidu.nv;
import com.baidu.ny;

import java.util.HashMap;
import java.util.Map;

public final class ApiClient {
    private nv retrofit;
    private kb okHttpClient;
    private volatile static ApiClient instance;
    private final Map<String, Object> serviceCache = new HashMap<>();

    private ApiClient() {
    }

    /**
     * This uses double-checked locking. The volatile field keeps other threads from seeing a
     * partly built instance.
     */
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

    /**
     * Only the first call builds okHttpClient and retrofit. Later calls with another context or
     * interceptor change nothing and return the same shared instance.
     */
    public ApiClient init(Context context, jy interceptor) {
        if (okHttpClient == null) {
            kb.a builder =
                    new kb.a();
            // If reading the raw ca resource or the cert password fails, the error is only
            // printed. The client is still built in finally, without that configuration.
            try {
                is.b sslConfig =
                        is.a(null,
                                context.getResources().openRawResource(R.raw.ca),
                                DeviceUtils.getResourceString(context,  R.string.cert_password));
                builder.a(sslConfig.bik, sslConfig.bil);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                builder.ci(true);
                builder.a(interceptor);
                okHttpClient = builder.Ao();
            }
        }

        if (retrofit == null) {
            retrofit = new nv.a()
                    .a(okHttpClient)
                    .dh("https://vip.service.example/")
                    .a(ny.DC())
                    .Dy();
        }

        return instance;
    }

    /**
     * Each interface is created once and cached by canonical name. init must have run first, or
     * retrofit is null.
     */
    public <T> T getService(Class<T> service) {
        if (serviceCache.get(service.getCanonicalName()) != null) {
            return (T) serviceCache.get(service.getCanonicalName());
        } else {
            T serviceImpl = retrofit.t(service);
            serviceCache.put(service.getCanonicalName(), serviceImpl);
            return serviceImpl;
        }
    }
}
