/*
 * Rewrites every outgoing OkHttp request before it is sent. It attaches a JSON User-Agent
 * describing the app build and device, a platform header, and the stored user id and token when
 * user details exist. POST bodies are read out and sent again as a JSON-typed body, while all
 * other requests are rebuilt as GET. intercept calls buildUserAgent once per request, and
 * buildUserAgent calls getEmuiVersion.
 */
package com.wellelor.network.client;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.wellelor.lib.utils.MethodsUtils;
import com.wellelor.user.GsonHelper;
import com.wellelor.user.UserSettings;
import com.wellelor.user.bean.RequestUserAgentBean;
import com.wellelor.user.bean.UserDetailsBean;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

public final class RequestHeaderInterceptor implements Interceptor {
    private Context mContext;

    public RequestHeaderInterceptor(Context context) {
        mContext = context;
    }

    // 生成JSON格式的User-Agent
    private String buildUserAgent() {
        String emUI = getEmuiVersion();
        // A non-empty ro.build.version.emui property is used when present; otherwise the build's
        // incremental version string is reported.
        String OSVersion = TextUtils.isEmpty(emUI)? Build.VERSION.INCREMENTAL : emUI;

        RequestUserAgentBean userAgentBean = new RequestUserAgentBean();
        userAgentBean.setBaoYi("ReaderApp");
        userAgentBean.setBaoYiVersion(MethodsUtils.getVersionCode(mContext));
        userAgentBean.setOS(Build.BRAND + " " + Build.MODEL);
        userAgentBean.setOSVersion(OSVersion);
        userAgentBean.setPlatform("Android");
        userAgentBean.setPlatformVersion(Build.VERSION.RELEASE);
        userAgentBean.setAndroidId(Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        return GsonHelper.toJson(userAgentBean);
    }

    private String getEmuiVersion() {
        Class<?>[] params = new Class<?>[1];
        params[0] = String.class;

        Object[] objects = new Object[1];
        objects[0] = "ro.build.version.emui";

        String emUI = null;
        try {
            // SystemProperties is a hidden class, so its static get(String) is reached by
            // reflection, and invoke ignores the receiver for a static method. Any failure is
            // printed and yields null, and so does an empty value.
            Class clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getDeclaredMethod("get", params);
            emUI = (String) get.invoke(clz, objects);
            if (!TextUtils.isEmpty(emUI)) {
                return emUI;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        Request.Builder builder = request.newBuilder();
        builder.header("User-Agent", buildUserAgent());
        builder.header("Baoyi-Platform", "android");

        UserDetailsBean userDetailsBean = UserSettings.getUserDetails(mContext);
        if (userDetailsBean != null) {
            // A null id or token becomes an empty header value, because Request.Builder.header
            // rejects null values.
            builder.header("Baoyi-UID", userDetailsBean.getUserId() == null ? "" : userDetailsBean.getUserId());
            builder.header("Baoyi-Token", userDetailsBean.getToken() == null ? "" : userDetailsBean.getToken());
        }

        RequestBody requestBody = request.body();
        Request newRequest = null;
        if (requestBody != null && request.method().toLowerCase().equals("post")) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            Charset charset =  Charset.forName("UTF-8");

            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                // The charset comes from the body's content type when it declares one, else UTF-8.
                // The text is then wrapped again with an application/json UTF-8 type whatever the
                // original type was, so a form body keeps its encoded text but is labelled JSON.
                charset = contentType.charset(charset);
            }

            String paramsStr = "";
            if (null != charset) {
                paramsStr = buffer.readString(charset);
            }

            RequestBody requestBodyNew = RequestBody.create(
                    MediaType.parse("application/json;charset=UTF-8"), paramsStr);
            newRequest = builder
                    .post(requestBodyNew)
                    .build();
        } else {
            // Every other case, including a POST without a body or a PUT, is sent as a GET with no
            // body.
            newRequest = builder.get().build();
        }

        return chain.proceed(newRequest);
    }
}
