/*
 * Stand-in for the speech SDK (com.iflytek.cloud): part of a plain speech engine that lets its
 * callers run through their callbacks (init, begin of speech, end of speech, result, error). It
 * records no audio and recognizes nothing it is not given, so a session ends without a result.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Callbacks come on the main thread, as the real engine posts them. onInit reports 0 when
 * SpeechUtility was created with an app id first, else ERROR_NOT_INITIALIZED. A session begins at
 * startListening; with nothing given to recognize it ends when stopListening is called or when
 * vad_bos milliseconds pass, with onEndOfSpeech and then onError(ERROR_NO_MATCH).
 */
public class SpeechRecognizer {
    /** This stand-in's error codes. */
    public static final int ERROR_NOT_INITIALIZED = 21001;
    public static final int ERROR_NO_MATCH = 10118;
    public static final int ERROR_BUSY = 10132;
    public static final int ERROR_DESTROYED = 10106;

    private static final int DEFAULT_VAD_BOS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private final boolean initialized;
    private RecognizerListener session;
    private Runnable timeout;
    private boolean destroyed;

    private SpeechRecognizer(final InitListener listener) {
        SpeechUtility utility = SpeechUtility.getCreated();
        initialized = utility != null && utility.getAppId() != null && utility.getAppId().length() > 0;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(initialized ? 0 : ERROR_NOT_INITIALIZED);
                }
            });
        }
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer(listener);
    }

    /** "params" with a null value clears every parameter set before. */
    public boolean setParameter(String key, String value) {
        if (key == null)
            return false;
        if ("params".equals(key) && value == null) {
            params.clear();
            return true;
        }
        if (value == null)
            params.remove(key);
        else
            params.put(key, value);
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        if (destroyed)
            return ERROR_DESTROYED;
        if (!initialized)
            return ERROR_NOT_INITIALIZED;
        if (session != null)
            return ERROR_BUSY;
        if (listener == null)
            return ERROR_NO_MATCH;
        session = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (session == listener)
                    listener.onBeginOfSpeech();
            }
        });
        timeout = new Runnable() {
            @Override
            public void run() {
                endSession();
            }
        };
        handler.postDelayed(timeout, vadBos());
        return 0;
    }

    public void stopListening() {
        if (session != null)
            endSession();
    }

    /** Ends the session without any callback. */
    public void cancel() {
        if (timeout != null)
            handler.removeCallbacks(timeout);
        timeout = null;
        session = null;
    }

    public boolean destroy() {
        cancel();
        destroyed = true;
        return true;
    }

    private void endSession() {
        final RecognizerListener listener = session;
        cancel();
        if (listener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
                listener.onError(new SpeechError(ERROR_NO_MATCH, "no speech was given to recognize"));
            }
        });
    }

    private int vadBos() {
        try {
            String value = params.get("vad_bos");
            return value == null ? DEFAULT_VAD_BOS : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return DEFAULT_VAD_BOS;
        }
    }
}
