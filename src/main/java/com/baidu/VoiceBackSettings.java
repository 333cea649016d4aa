/*
 * Reads settings that another app publishes through its content provider at a fixed settings URI,
 * one row per setting name. Each getter queries with a name selection and takes the value column
 * of the first row as a string. It then parses that string, keeping a default when the provider,
 * row or parse is unavailable, because all exceptions are swallowed.
 */
package com.baidu;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class VoiceBackSettings {
    /**
     * True only when the configured engine differs from the fallback package name that
     * getTtsEngine uses. If the provider cannot be read, getTtsEngine returns that fallback, so
     * this returns false.
     */
    public static boolean isNotVoiceBackEngine(Context context) {
        boolean res = !TextUtils.equals("com.wellelor.voiceback", getTtsEngine(context));
        return res;
    }

    /**
     * Boolean.valueOf yields true only for the string "true", ignoring case. Any other value, a
     * null value or a missing row gives false.
     */
    public static boolean getAccessibilityStream(Context context) {
        boolean res = false;
        try {
            Uri uri = Uri.parse("content://com.wellelor.voiceback.BaoyiProvider/settings");
            String[] projection = new String[]{"name", "value"};
            String selection = "name = 'use_accessibility_stream'";
            String[] selectionArgs = null;

            ContentResolver contentResolver = context
                    .getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, selection,
                    selectionArgs, null);
            // A null cursor, which the resolver returns when the provider cannot be resolved,
            // skips reading and keeps the default.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor
                            .getColumnIndex("value");
                    res = Boolean.valueOf(cursor.getString(columnIndex));
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return res;
    }

    public static String getTtsEngine(Context context) {
        String engineName = null;
        try{
            Uri uri = Uri.parse("content://com.wellelor.voiceback.BaoyiProvider/settings");
            String[] projection = new String[]{"name", "value"};
            String selection = "name = 'tts_engine'";
            String[] selectionArgs = null;

            ContentResolver contentResolver = context
                    .getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, selection,
                    selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor
                            .getColumnIndex("value");
                    engineName = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        } catch (Exception e) {}
        // A null engine name, whether from a failed query, a missing row or a null value, is
        // replaced by the fallback package name.
        if(engineName == null)
            engineName = "com.wellelor.voiceback";
        return engineName;
    }

    public static float getSpeedRatio(Context context) {
        float speechSpeed = 1f;
        try{
            Uri uri = Uri.parse("content://com.wellelor.voiceback.BaoyiProvider/settings");
            String[] projection = new String[]{"name", "value"};
            String selection = "name = 'speed_ratio'";
            String[] selectionArgs = null;

            ContentResolver contentResolver = context
                    .getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, selection,
                    selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor
                            .getColumnIndex("value");
                    // A null or non-numeric value throws inside the try and leaves the ratio at
                    // 1.0.
                    speechSpeed = Float.valueOf(cursor.getString(columnIndex));
                }
                cursor.close();
            }
        } catch (Exception e) {}
        return speechSpeed;
    }

    public static int getThirdSpeechType(Context context) {
        int speechType = 0;
        try{
            Uri uri = Uri.parse("content://com.wellelor.voiceback.BaoyiProvider/settings");
            String[] projection = new String[]{"name", "value"};
            String selection = "name = 'tts_third_speecd'";
            String[] selectionArgs = null;

            ContentResolver contentResolver = context
                    .getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, selection,
                    selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor
                            .getColumnIndex("value");
                    // The setting name is matched exactly as written. A value that is not an
                    // integer leaves the type at 0.
                    speechType = Integer.valueOf(cursor.getString(columnIndex));
                }
                cursor.close();
            }
        } catch (Exception e) {}
        return speechType;
    }
}
