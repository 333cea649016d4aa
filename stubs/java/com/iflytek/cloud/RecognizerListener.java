/*
 * Stand-in for the speech SDK (com.iflytek.cloud): part of a plain speech engine that lets its
 * callers run through their callbacks (init, begin of speech, end of speech, result, error). It
 * records no audio and recognizes nothing it is not given, so a session ends without a result.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
