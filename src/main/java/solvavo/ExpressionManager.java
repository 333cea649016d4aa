/*
 * Owns a speech engine that speaks emoji-related text. The engine is built from the voice settings
 * and loaded with two asset files and two rule arrays. init must run before sendExpression does
 * anything, because the initialized flag becomes true only when every loading step succeeds.
 * updateSettings pushes new settings into an existing engine. release shuts the engine down and
 * clears the shared instance, so the next getInstance builds a fresh, uninitialized manager.
 */
package solvavo;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.baidu.VoiceBackSettings;
import com.baidu.TtsManager;

import java.io.InputStream;

/**
 * 负责语音表情图片的音频读取播放
 */
public class ExpressionManager {

    private static ExpressionManager instance;

    public Context mContext;

    /**
     * Guards writes to initialized and serializes speak calls from different threads.
     */
    private Object lock = new Object();
    private volatile boolean initialized = false;

    private TtsManager expressionEngine = null;

    public static ExpressionManager getInstance() {
        if (instance == null) {
            instance = new ExpressionManager();
        }
        return instance;
    }

    public void init(Context act) {
        this.mContext = act;
        boolean isNot32 = VoiceBackSettings.isNotVoiceBackEngine(act);
        boolean accessibility = VoiceBackSettings.getAccessibilityStream(act);
        float useSpeed = VoiceBackSettings.getSpeedRatio(act);
        float desSpeed = VoiceBackSettings.getThirdSpeechType(act);
        // The stored setting is divided by 100 to give a rate scale, for example 150 becomes 1.5.
        desSpeed /= 100.0f;
        expressionEngine = new TtsManager(act, isNot32, accessibility, useSpeed, desSpeed);
        AssetManager am = this.mContext.getAssets();
        // If an open or load step throws, initialized stays false; the engine object still exists
        // but has no data, and sendExpression refuses to speak.
        try {
            InputStream index = am.open("expindex.txt");
            InputStream value = am.open("expvalue.txt");
            expressionEngine.loadData(index, value);
            expressionEngine.loadReplacements(R.array.baoy_general_rules, R.array.rules64);
            index.close();
            value.close();
            synchronized (lock) {
                initialized = true;
            }
        } catch (Exception e) {
            synchronized (lock) {
                initialized = false;
            }
            e.printStackTrace();
        }
    }

    public void updateSettings(Context act) {
        if (expressionEngine != null) {
            boolean isNot32 = VoiceBackSettings.isNotVoiceBackEngine(act);
            boolean accessibility = VoiceBackSettings.getAccessibilityStream(act);
            float useSpeed = VoiceBackSettings.getSpeedRatio(act);
            float desSpeed = VoiceBackSettings.getThirdSpeechType(act);
            desSpeed /= 100.0f;
            // Applies the same four settings that init passes to the constructor, so the engine
            // matches the current preferences without reloading its data.
            expressionEngine.configureEngine(isNot32);
            expressionEngine.setRateScale(desSpeed);
            expressionEngine.setAccessibilityUsage(accessibility);
            expressionEngine.setSpeed(useSpeed);
        }
    }

    public void release() {
        expressionEngine.release();
        synchronized (lock) {
            initialized = false;
        }
        instance = null;
    }

    public void stop() {
        if (expressionEngine != null)
            expressionEngine.stop();
    }

    /**
     * Priorities 1 and 3 are passed twice to speakQueued; any other priority is passed with 2 as
     * the third argument. Empty text speaks nothing but still returns true once initialized.
     */
    public boolean sendExpression(String text, int priority) {
        if (!initialized) return false;
        synchronized (lock) {
            if (!TextUtils.isEmpty(text)) {
                if (priority != 1 && priority != 3) {
                    expressionEngine.speakQueued(text, priority, 2);
                } else {
                    expressionEngine.speakQueued(text, priority, priority);
                }
            }
            return true;
        }
    }

}
