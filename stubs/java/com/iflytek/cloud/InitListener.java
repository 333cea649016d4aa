/*
 * Stand-in for the speech SDK (com.iflytek.cloud): part of a plain speech engine that lets its
 * callers run through their callbacks (init, begin of speech, end of speech, result, error). It
 * records no audio and recognizes nothing it is not given, so a session ends without a result.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
