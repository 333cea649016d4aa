/*
 * Wraps Gson, creating a fresh instance per call. fromJson turns any parse error into null after
 * printing the stack trace, so callers must check for null.
 */
package com.wellelor.user;

import com.google.gson.Gson;

/**
 * 将对象转换为json格式字符串 <br />
 * 将json格式字符串转换为对象 <br />
 */
public class GsonHelper {

    public static <T> T fromJson(String json, Class<T> t) {
        Gson gson;
        try {
            gson = new Gson();
            return gson.fromJson(json, t);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJson(Object o) {
        Gson gson = new Gson();
        return gson.toJson(o);
    }
}
