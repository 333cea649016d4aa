/*
 * Reads and writes single typed values in a named private SharedPreferences file, choosing the
 * typed getter or putter from the runtime class of the value passed in. The Context overloads open
 * the file through getSharedPerf and then delegate to the SharedPreferences overloads, so both
 * paths share one type dispatch. Every write, clear and remove goes through EditorCompat, which
 * calls apply through reflection when it can and otherwise commits synchronously.
 */
package com.wellelor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * SharedPreferences操作工具类
 *
 */

public class SPUtils {

    /**
     * 获取保存在默认SharedPreferences（Context下）的数据，默认是 0
     *
     * @param defaultValue 默认数据，通过其数据类型判断返回数据类型
     */
    public static Object get(Context context, String sharePreferencesName, String key, Object defaultValue) {
        return get(getSharedPerf(context, sharePreferencesName), key, defaultValue);
    }

    /**
     * 获取保存在params lSharedPreferences的数据，
     *
     * @param defaultValue 默认数据，通过其数据类型判断返回数据类型
     */
    public static Object get(SharedPreferences sp, String key, Object defaultValue) {
        // The default value's class picks the getter: a default of 0 is an Integer and reads
        // getInt, while 0L reads getLong. A null default or an unsupported class such as Double
        // matches no branch and returns null without reading the file.
        if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (int) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (long) defaultValue);
        }
        return null;
    }

    /**
     * put数据到默认SharedPreferences，默认是 0
     */
    public static void put(Context context, String sharePreferencesName, String key, Object object) {
        put(getSharedPerf(context, sharePreferencesName), key, object);
    }

    /**
     * put数据到目标SharedPreferences
     *
     * @param object 目标数据，不支持的类型默认转成String字符
     */
    public static void put(SharedPreferences sp, String key, Object object) {
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof String) {
            String value = (String) object;
            editor.putString(key, value);
        } else if (object instanceof Integer) {
            editor.putInt(key, (int) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (long) object);
        } else {
            // Any other class is stored as its toString text, so a Double 1.5 is saved as the
            // string "1.5" and must be read back with a String default. A null object matches no
            // instanceof test and throws NullPointerException here.
            editor.putString(key, object.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    public static boolean contains(Context context, String sharePreferencesName, String key) {
        return getSharedPerf(context, sharePreferencesName).contains(key);
    }

    public static void clear(Context context, String sharePreferencesName) {
        SharedPreferences.Editor editor = getSharedPerf(context, sharePreferencesName).edit();
        editor.clear();
        EditorCompat.applyOrCommit(editor);
    }

    //取出key-value所有数据
    public static Map<String, ?> getAll(Context context, String sharePreferencesName) {
        return getSharedPerf(context, sharePreferencesName).getAll();
    }

    public static void remove(Context context, String sharePreferencesName, String key) {
        SharedPreferences.Editor editor = getSharedPerf(context, sharePreferencesName).edit();
        editor.remove(key);
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * The two-argument form always opens the file in MODE_PRIVATE; use the three-argument overload
     * for another mode.
     */
    public static SharedPreferences getSharedPerf(Context context, String sharePreferencesName) {
        return getSharedPerf(context, sharePreferencesName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPerf(Context context, String sharePreferencesName, int mode) {
        return context.getSharedPreferences(sharePreferencesName, mode);
    }

    private static class EditorCompat {
        /**
         * Looked up once when the class loads; it is null when the Editor class has no public
         * apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException ignored) {
            }
            return null;
        }

        /**
         * 应用this editor进行修改
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            // Any reflective failure is swallowed and falls through to commit, so the edit is
            // still saved, but synchronously on the calling thread.
            if (applyMethod != null) {
                try {
                    applyMethod.invoke(editor);
                    return;
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
            editor.commit();
        }
    }
}
