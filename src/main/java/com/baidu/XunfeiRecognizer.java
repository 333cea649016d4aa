/*
 * Drives the iFlytek cloud recognizer behind BaseRecognizer. The engine initializes
 * asynchronously. A start requested through setLongTimeout before onInit succeeds is remembered in
 * startPending and run from onInit. Each start applies parameters from the current flags and the
 * saved accent, then clears earlier segments. Each result segment is stored under its "sn" value,
 * and the concatenated text of all stored segments is reported as partial or final.
 */
package com.baidu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import solvavo.activity.BoyVoiceSelect;

/**
 * 科大讯飞语音识别引擎
 */
public class XunfeiRecognizer extends BaseRecognizer implements InitListener, RecognizerListener {
    private SpeechRecognizer recognizer;
    /**
     * Keys are segment numbers from the result JSON. LinkedHashMap keeps first-insertion order,
     * which sets the order the text is joined in.
     */
    private HashMap<String, String> results = new LinkedHashMap<String, String>();
    /**
     * This becomes true only after onInit reports code 0.
     */
    protected boolean ready = false;
    /**
     * This records a start that was requested before initialization finished.
     */
    protected boolean startPending = false;
    private Context mContext;

    public XunfeiRecognizer(Context context, RecognizerCallback listener) {
        super(listener);
        mContext = context;
        // The utility must be created before the recognizer; the appid string identifies the app
        // to the service.
        SpeechUtility.createUtility(context.getApplicationContext(), "appid=XUNFEI_APP_ID");
        // The recognizer may not be ready yet; onInit reports when it is.
        recognizer = SpeechRecognizer.createRecognizer(context, this);
    }

    @Override
    public void stop() {
        if (recognizer != null) {
            recognizer.stopListening();
            // The callback hears about the end of speech right away rather than waiting for the
            // engine's event.
            listener.onEndOfSpeech();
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
            recognizer.cancel();
            recognizer.destroy();
        }
    }

    @Override
    public void setLongTimeout(boolean longTimeout) {
        super.setLongTimeout(longTimeout);
        // Before initialization the session is deferred rather than started; onInit starts it.
        if (ready) {
            if (recognizer != null) {
                applyParameters();
                // Clearing here keeps segments from a previous session out of the new text.
                results.clear();
                // The return code is only logged; failures to start surface through onError.
                int code = recognizer.startListening(this);
                Log.i("Xunfei", "startListening: " + code);
            }
        } else {
            // 引擎未初始化完成，待 onInit 后再开始
            startPending = true;
        }
    }

    @Override
    public void onBeginOfSpeech() {
        listener.onBeginOfSpeech();
    }

    @Override
    public void onEndOfSpeech() {
        listener.onEndOfSpeech();
    }

    @Override
    public void onResult(RecognizerResult result, boolean isLast) {
        // Null results are dropped without any callback.
        if (result == null) {
            return;
        }
        String s = parseResult(result);

        // Both branches send the whole text accumulated so far, not only the new segment.
        if (isLast) {
            listener.onResults(new String[]{s});
        } else {
            listener.onPartialResults(new String[]{s});
        }
    }

    @Override
    public void onError(SpeechError error) {
        // The engine's own error code and message are passed through.
        listener.onError(error.getErrorCode(), error.getMessage());
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }

    @Override
    public void onInit(int code) {
        Log.i("Xunfei", "onInit: " + code);
        // A non-zero code reports an error and leaves any pending start waiting.
        if (code != 0) {
            ready = false;
            listener.onError(code, "");
        } else {
            ready = true;
            listener.onReadyForSpeech();
            // The deferred start runs with the same steps as setLongTimeout, and the flag is
            // cleared whether or not the recognizer exists.
            if (startPending) {
                if (recognizer != null) {
                    applyParameters();
                    results.clear();
                    int result = recognizer.startListening(this);
                    Log.i("Xunfei", "startListening: " + result);
                }
                startPending = false;
            }
        }
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data) {

    }

    public boolean applyParameters() {
        recognizer.setParameter("params", null);
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("language", "zh_cn");
        // The language picked on BoyVoiceSelect: a "type" of 1 is Cantonese, anything else Mandarin.
        recognizer.setParameter("accent", mContext.getSharedPreferences(BoyVoiceSelect.LANGUAGE_PREFS,
                Context.MODE_PRIVATE).getInt("type", 0) == 1 ? "cantonese" : "mandarin");
        // vad_bos and vad_eos are silence limits in milliseconds before and after speech: 10000 in
        // long-timeout mode, otherwise 2000.
        if (longTimeout) {
            recognizer.setParameter("vad_bos", "10000");
            recognizer.setParameter("vad_eos", "10000");
        } else {
            recognizer.setParameter("vad_bos", String.valueOf(2000));
            recognizer.setParameter("vad_eos", String.valueOf(2000));
        }
        if (punctuation) {
            // asr_ptt is "1" to include punctuation in results and "0" to leave it out.
            recognizer.setParameter("asr_ptt", "1");
        } else {
            recognizer.setParameter("asr_ptt", "0");
        }
        // The method returns false on every call.
        return false;
    }

    /**
     * 按片段序号 sn 累积结果并拼接成完整文本
     */
    private String parseResult(RecognizerResult result) {
        String json = result.getResultString();
        String text = RecognizerResultParser.parseText(json);
        String sn;
        try {
            // The same result string is parsed a second time to read its segment number.
            JSONObject tokener = new JSONObject(result.getResultString());
            // optString gives "" when "sn" is absent, so all such segments share that key.
            sn = tokener.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure stores the text under a null key, which HashMap allows; later
            // failures overwrite it.
            sn = null;
        }
        // A repeated sn replaces that segment's text but keeps its original position. For example,
        // sn 1 "你好" and sn 2 "世界" give "你好世界", and a new sn 2 replaces only "世界".
        results.put(sn, text);
        StringBuffer buffer = new StringBuffer();
        for (String key : results.keySet()) {
            buffer.append(results.get(key));
        }
        return buffer.toString();
    }
}
