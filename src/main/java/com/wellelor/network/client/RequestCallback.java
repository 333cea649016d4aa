package com.wellelor.network.client;

import android.content.Context;

import com.baidu.util.NetworkUtils;
import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Turns the reply of the cloud API into onSuccess with its data as T, or onFailure. A reply is a
 * success when the HTTP status is 2xx and the server's code is SUCCESS_CODE; the data is converted
 * to the type argument the subclass gives (RequestCallback<String> gets a String).
 */
public abstract class RequestCallback<T> implements ApiCallback {
    /** The server's code for a request it carried out. */
    public static final int SUCCESS_CODE = 200;

    private final Context context;

    public RequestCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(T response, int code, String message);

    public abstract void onFailure(Throwable e, int code, String message);

    @Override
    public void onResponse(Call<BaseServerResponse> call, Response<BaseServerResponse> response) {
        BaseServerResponse body = response.body();
        if (!response.isSuccessful() || body == null) {
            // An HTTP error carries its status and reason; a 2xx reply without a body has none.
            onFailure(null, response.code(), response.message() == null || response.message().isEmpty() ? "请求失败" : response.message());
            return;
        }
        String message = body.getMessage();
        if (body.getCode() != SUCCESS_CODE) {
            onFailure(null, body.getCode(), message == null || message.isEmpty() ? "请求失败" : message);
            return;
        }
        T data;
        try {
            data = convert(body.getData());
        } catch (RuntimeException e) {
            onFailure(e, body.getCode(), "数据格式错误");
            return;
        }
        onSuccess(data, body.getCode(), message);
    }

    /**
     * With no network the message says so; otherwise it is the error's own message.
     */
    @Override
    public void onFailure(Call<BaseServerResponse> call, Throwable t) {
        String message;
        if (NetworkUtils.getNetworkType(context) == 0)
            message = "网络未连接";
        else if (t.getMessage() != null && !t.getMessage().isEmpty())
            message = t.getMessage();
        else
            message = "请求失败";
        onFailure(t, -1, message);
    }

    /**
     * Gson reads data as String, Double, List or Map; it is converted to the subclass's type
     * argument, and left as it is when that is Object.
     */
    @SuppressWarnings("unchecked")
    private T convert(Object data) {
        if (data == null)
            return null;
        Type type = Object.class;
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType)
            type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        if (type == Object.class || type instanceof Class && ((Class<?>) type).isInstance(data))
            return (T) data;
        Gson gson = new Gson();
        return (T) gson.fromJson(gson.toJsonTree(data), type);
    }
}
