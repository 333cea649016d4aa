/*
 * Converts an object to another type by writing it to JSON with one shared Gson and reading that
 * JSON back as the target type.
 */
package com.baidu;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils2 {
    private static final Gson gson = new Gson();

    public static <T> T convert(Object object, Type type) {
        final String content = gson.toJson(object);
        return gson.fromJson(content, type);
    }
}
