package com.wellelor.network.client;

/**
 * The reply of the cloud API: a result code, a message and the data it returns.
 */
public class BaseServerResponse {
    private int code;
    private String message;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
