/*
 * Stand-in for the speech SDK (com.iflytek.cloud): part of a plain speech engine that lets its
 * callers run through their callbacks (init, begin of speech, end of speech, result, error). It
 * records no audio and recognizes nothing it is not given, so a session ends without a result.
 */
package com.iflytek.cloud;

/** A recognition result as the engine hands it over: its JSON text. */
public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
