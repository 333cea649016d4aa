/*
 * Adapts Android's SpeechRecognizer, bound to a chosen RecognitionService component, to the
 * BaseRecognizer contract. Framework listener events are forwarded to the RecognizerCallback.
 * Result bundles become string arrays, and client errors are dropped. A session starts when
 * setLongTimeout is called. stop and most errors also stop MusicControlService.
 */
package com.baidu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import solvavo.MusicControlService;

import java.util.ArrayList;

/**
 * 系统语音识别
 */
public class SystemRecognizer extends BaseRecognizer implements RecognitionListener {
    private SpeechRecognizer recognizer;
    private Context mContext;

    public SystemRecognizer(Context context, RecognizerCallback listener, ComponentName componentName) {
        super(listener);
        mContext = context;
        // Android expects the recognizer to be created, and later used, on the main thread; this
        // object registers itself to receive every event.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context, componentName);
        recognizer.setRecognitionListener(this);
    }


    @Override
    public void stop() {
        if (recognizer != null) {
            // MusicControlService is stopped before listening ends, as it also is on reported
            // errors.
            mContext.stopService(new Intent(mContext, MusicControlService.class));
            recognizer.stopListening();
        }
    }

    @Override
    public void cancel() {
        if (recognizer != null) {
            recognizer.cancel();
        }
    }

    @Override
    public void release() {
        if (recognizer != null) {
            recognizer.destroy();
        }
    }

    @Override
    public void setLongTimeout(boolean longTimeout) {
        // Each call starts a new listening session with partial results on and the language set to
        // zh-CN. The intent carries no timeout or punctuation extras.
        super.setLongTimeout(longTimeout);
        if (recognizer != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            recognizer.startListening(intent);
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        listener.onReadyForSpeech();
    }

    @Override
    public void onBeginningOfSpeech() {
        listener.onBeginOfSpeech();
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        listener.onEndOfSpeech();
    }

    @Override
    public void onError(int error) {
        // ERROR_CLIENT produces no callback and does not stop MusicControlService; every other
        // error does both.
        if (error != SpeechRecognizer.ERROR_CLIENT) {
            mContext.stopService(new Intent(mContext, MusicControlService.class));
            // The framework gives only an error code, so the message is empty.
            listener.onError(error, "");
        }
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A bundle without a result list produces no callback.
        if (list != null) {
            // The array is sized to the list, so toArray fills it and returns it.
            String[] array = new String[list.size()];
            listener.onResults(list.toArray(array));
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Partial results use the same key and conversion as final results.
        ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null) {
            String[] array = new String[list.size()];
            listener.onPartialResults(list.toArray(array));
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }
}
