/*
 * Runs one named backend call off the UI thread and reports the outcome through a two-method
 * callback. Callers pass the call name and a JSON string of its arguments to execute.
 * doInBackground turns these into a String[] for requestApi, which wraps both into a {Mode, Param}
 * JSON body and posts it. onPostExecute hands the raw reply to handleResponse, which parses a
 * BaseHttpResponse and calls either onSuccess or onFailure. An AsyncTask instance can be executed
 * only once, so every request builds a new task.
 */
package com.wellelor.user;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import solvavo.DeviceUtils;

import com.baidu.input.pub.ResourceStrings2;

import com.wellelor.user.bean.BaseHttpResponse;

import java.util.HashMap;
import java.util.Map;

public class ApiRequestTask extends AsyncTask {
    private final long timeoutMs = 3000;

    private ApiCallback callback;

    private boolean enabled = true;
    private Context mContext;

    public ApiRequestTask(Context context, ApiCallback callback) {
        mContext = context;
        this.callback = callback;
    }

    /**
     * Both methods run on the UI thread. onFailure receives either the server's message or a fixed
     * retry text.
     */
    public interface ApiCallback {
        public void onSuccess(String data, String msg);

        public void onFailure(String error);
    }

    /**
     * 
     * 对返回数据进行转换。<br />
     * 
     */
    protected void handleResponse(String response) {
        if (isCancelled()) {
            return;
        }
        if (callback != null) {
            // A null or empty reply and a reply that fails to parse both end in the same generic
            // retry message.
            if (TextUtils.isEmpty(response)) {
                callback.onFailure("请求失败，请重试");
            } else { // 封装返回对象
                BaseHttpResponse res = null;
                try {
                    res = GsonHelper.fromJson(response,
                            BaseHttpResponse.class);
                } catch (Exception e) {
                    res = null;
                }
                if (res == null) {
                    callback.onFailure("请求失败，请重试");
                } else if (res.isState()) {// 请求成功
                    callback.onSuccess(res.getData(), res.getMsg());
                } else
                    // 请求失败
                    callback.onFailure(res.getMsg());
            }
        }
        super.onPostExecute(response);
    }

    /**
     * Arrays.copyOf throws ArrayStoreException if any argument is not a String.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // Callers pass a String[] or the two strings as varargs, which arrive as an Object[].
        return requestApi(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    // 发送接口请求，data[0] 为接口名，data[1] 为参数json
    protected String requestApi(String... data) {
        // data must hold at least two entries, or indexing throws. data[1] is already JSON, so it
        // is embedded as an escaped string: ("Check", "{\"UserId\":\"1\"}") posts
        // {"Mode":"Check","Param":"{\"UserId\":\"1\"}"}.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Mode", data[0]);
        params.put("Param", data[1]);

        // Runs before uriTable is indexed, so the entry read below comes from the freshly loaded
        // tables.
        ResourceStrings2.loadStringTables(mContext, false);
        String response = HttpRequester.post(ResourceStrings2.uriTable[43],
                GsonHelper.toJson(params));

        return response;
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once the task is cancelled. The caller hears about it only
        // when the device is offline; otherwise the cancellation is silent.
        if (callback != null && !DeviceUtils.isNetworkConnected(mContext)) {
            callback.onFailure(mContext.getString(R.string.no_network));
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);

    }
}
