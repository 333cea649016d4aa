/*
 * Sends a request through the shared ApiClient. Each call initializes the client singleton with
 * the application context and a header interceptor, gets the ApiService, and enqueues the request
 * so the callback receives the result asynchronously.
 */
package com.baidu;

import android.content.Context;

import com.wellelor.network.client.ApiCallback;
import com.wellelor.network.client.ApiClient;
import com.wellelor.network.client.ApiService;
import com.wellelor.network.client.RequestHeaderInterceptor;

public class NetworkHelper {
    public static void request(Context context, String url, ApiCallback cb) {
        // Passes an empty Object as the request data when the caller supplies none.
        request(context, url, new Object(), cb);
    }

    public static void request(Context context, String url, Object data, ApiCallback cb) {
        ApiService service = getApiService(context.getApplicationContext());
        service.request(url, data).enqueue(cb);
    }

    public static ApiService getApiService(Context context) {
        ApiClient apiClient = ApiClient.getInstance().init(context, new RequestHeaderInterceptor(context));
        return apiClient.getService(ApiService.class);
    }
}
