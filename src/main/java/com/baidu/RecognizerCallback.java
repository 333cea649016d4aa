/*
 * Receives events from any BaseRecognizer, from readiness through partial and final text
 * candidates to errors with a code and message.
 */
package com.baidu;

/**
 * 语音识别服务回调接口
 */
public interface RecognizerCallback {
    void onReadyForSpeech();
    void onBeginOfSpeech();
    void onEndOfSpeech();
    void onStopped();
    void onPartialResults(String[] results);
    void onResults(String[] results);
    void onError(int errorCode, String message);
}
