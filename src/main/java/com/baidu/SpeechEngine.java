package com.baidu;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

/**
 * Speaks through one TextToSpeech instance at a speed on top of the engine's rate. A speed other
 * than 1 multiplies the rate passed in the "rate" parameter (a percentage, 100 when absent); the
 * "pitch" parameter (also a percentage) is applied as it comes. With flushFirst every utterance
 * replaces what is queued.
 */
public final class SpeechEngine {
    private TextToSpeech tts;
    private boolean flushFirst;
    private float speed;
    private boolean rateChanged;
    private final boolean accessibilityUsage;

    public SpeechEngine(Context context, TextToSpeech tts, boolean flushFirst, float speed,
                        boolean accessibilityUsage) {
        this.accessibilityUsage = accessibilityUsage;
        reset(context, tts, flushFirst, speed);
    }

    /**
     * Binds the engine to a new TextToSpeech instance.
     */
    public final void reset(Context context, TextToSpeech tts, boolean flushFirst, float speed) {
        this.tts = tts;
        this.flushFirst = flushFirst;
        this.speed = speed;
        this.rateChanged = false;
        if (tts != null && accessibilityUsage && Build.VERSION.SDK_INT >= 21) {
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).build());
        }
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Returns TextToSpeech.SUCCESS (0) when the text was queued.
     */
    public final int speak(String text, int queueMode, Bundle params, String utteranceId) {
        if (tts == null) {
            return TextToSpeech.ERROR;
        }
        if (params != null && params.containsKey("pitch")) {
            tts.setPitch(params.getInt("pitch") / 100.0f);
        }
        if (speed != 1.0f || rateChanged) {
            float rate = (params != null && params.containsKey("rate"))
                    ? params.getInt("rate") / 100.0f : 1.0f;
            tts.setSpeechRate(rate * speed);
            rateChanged = speed != 1.0f;
        }
        return tts.speak(text, flushFirst ? TextToSpeech.QUEUE_FLUSH : queueMode, params, utteranceId);
    }

    public final void stop() {
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * Stops speaking and lets go of the TextToSpeech instance; its owner shuts it down.
     */
    public final void release() {
        stop();
        tts = null;
    }
}
