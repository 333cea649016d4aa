/*
 * Chooses the speech engine from the app's default shared preferences. "iflytek" selects
 * XunfeiRecognizer, and "baidu" selects BuiltInRecognizer. Any other value is read as a
 * RecognitionService component. Whenever that choice yields nothing, the factory falls back to
 * BuiltInRecognizer. The stored punctuation flag is then applied to whichever engine was built.
 */
package com.baidu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.wellelor.recognizer.builtin.BuiltInRecognizer;

import java.util.List;

/**
 * 语音识别引擎工厂类
 */
public class RecognizerFactory {
    public static BaseRecognizer create(Context context, RecognizerCallback listener) {
        BaseRecognizer recognizer = null;
        // This name matches the file Android uses for default preferences, so the value comes from
        // the settings screen's store.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // A missing key falls back to "baidu", which maps to BuiltInRecognizer.
        String engineName = sharedPreferences.getString("voice_recognizer_v2", "baidu");
        boolean punctuation = sharedPreferences.getBoolean("voice_punctuation", true);
        if (TextUtils.equals("iflytek", engineName)) {
            recognizer = new XunfeiRecognizer(context, listener);
        } else if (TextUtils.equals("baidu", engineName)) {
            recognizer = new BuiltInRecognizer(context, listener);
        } else {
            // 其他引擎以 "包名/服务类名" 形式保存
            try {
                // For example, "pkg/pkg.Svc" splits into package "pkg" and class "pkg.Svc". A
                // value with no slash gives one part and is skipped.
                String[] parts = engineName.split("/");
                if (parts != null && parts.length > 1) {
                    ComponentName componentName = new ComponentName(parts[0], parts[1]);
                    Intent serviceIntent = new Intent("android.speech.RecognitionService", null);
                    serviceIntent.setComponent(componentName);
                    // SystemRecognizer is built only if the package manager resolves a
                    // RecognitionService at that exact component; an uninstalled or renamed
                    // service leaves recognizer null.
                    List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
                    if (services != null && services.size() > 0) {
                        recognizer = new SystemRecognizer(context, listener, componentName);
                    }
                }
            } catch (Exception ignored) {

            }
        }

        // This catches unknown names, unresolved services and any exception from the lookup.
        if (recognizer == null) {
            recognizer = new BuiltInRecognizer(context, listener);
        }

        // The flag is applied after construction on every path, including the fallback.
        recognizer.setPunctuation(punctuation);
        return recognizer;
    }
}
