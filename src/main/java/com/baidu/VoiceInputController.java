/*
 * Runs a voice input session inside the input method: it opens a voice popup panel, prepares a
 * recognizer with the cursor position and input-type context, and writes recognized text into the
 * editor as composing text. Recognizer events arrive through the inner RecognizerListener, which
 * updates the panel state, holds a wake lock while speech is recognized, and on final results
 * commits text, schedules a delayed submit and resets. The submit path measures the text added
 * since startPos via submitHandler and passes it to Speaker.speakText. startVoiceInput must run
 * first, since it sets voiceDialog and calls init(), which creates the recognizer.
 */
package com.baidu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import solvavo.MusicControlService;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class VoiceInputController {

    /**
     * Set true once the popup is shown and false in hideVoiceInput.
     */
    public static boolean voiceActive;

    /**
     * startPos is the length of text before the cursor when recognition begins and endPos the same
     * length at submit time, so their difference is the length of text added.
     */
    public static int startPos;
    public static int endPos;

    public KeymapPopupView popupView;

    private BaseRecognizer recognizer;

    private ImeController ime;

    private Handler mHandler;

    private boolean recognizing;

    /**
     * Cleared by checkInputType for unsuitable fields; nothing in this class sets it back to true.
     */
    private boolean textInputMode = true;

    private Thread recognizeThread;

    private int state = 0;

    private long beginTime;

    private int cursorStart;

    public VoiceInputController(ImeController controller) {
        state = 0;
        this.ime = controller;
        this.imeService = ime.ime;

        mHandler = new Handler();

        popupView = ImeGlobals.keymapPopup;
    }

    private void commitText(String[] strs, boolean isFinal) {
        // Only the first candidate string is used. It is set as composing text with the cursor
        // after it, so each partial result replaces the previous one. For final results the
        // "delete_last_punctuation" preference drops one trailing mark from the ASCII and
        // full-width set below, so "ok." becomes "ok".
        if (strs == null || strs.length <= 0) {
            return;
        }

        String text = strs[0];

        if (isFinal) {
            String preferenceName = imeService.getPackageName() + "_preferences";
            SharedPreferences settings = imeService.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            boolean deletePunkt = settings.getBoolean("delete_last_punctuation", false);
            // drop a trailing punctuation mark if the user asked for it
            if (deletePunkt && text.length() > 0) {
                String last = String.valueOf(text.charAt(text.length() - 1));
                String punk = ",.?:!\")，。？：”）";
                if (punk.contains(last))
                    text = text.substring(0, text.length() - 1);
            }
        }

        ime.inputConnection.setComposingText(text, 1);

    }

    private void init() {

        // The recognizer is created only when none exists; releaseRecognizer clears it so the next
        // call builds a new one.
        if (recognizer == null) {
            recognizer = RecognizerFactory.create(imeService, listener);
        }

        ImeGlobals.isRefreshing = false;
        // remember the cursor position
        ExtractedTextRequest req = new ExtractedTextRequest();
        // The selection start is kept as cursorStart, later used as the hand session's composing
        // buffer offset.
        extractedText = ime.inputConnection.getExtractedText(req, 0);
        if (extractedText != null) {
            cursorStart = extractedText.selectionStart;
        }

        // check the text context if it's proper input type
        checkInputType();

        // check the cpu info of device
        String max = readMaxCpuFreq();
        // With a max frequency of at least 600000, only a value below 800000 together with scaleY
        // of at least 1.5 gives false: 700000 at 2.0 gives false, 1000000 gives true. Below 600000
        // the field keeps its previous value. If reading failed, "N/A" throws
        // NumberFormatException and a density of 1.5 or more alone sets it true.
        try {
            // decided by max frequency and screen density
            if (Integer.valueOf(max) >= 600000) {
                if (Integer.valueOf(max) < 800000 && ImeGlobals.scaleY >= 1.5) {
                    lowPerformance = false;
                } else {
                    lowPerformance = true;
                }
            }
        } catch (NumberFormatException e) {
            // frequency unknown, decide by density only
            if (ImeGlobals.scaleY >= 1.5)
                lowPerformance = true;
        }
    }

    // voice text input is off for urls, e-mails, passwords, names, addresses and go/search actions
    private void checkInputType() {
        // The variation bits of inputType and the action bits of imeOptions are masked separately
        // before comparing.
        int inputType = imeService.inputType & InputType.TYPE_MASK_VARIATION;
        int variation = imeService.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (inputType == InputType.TYPE_TEXT_VARIATION_URI
                || inputType == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                || inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || inputType == InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                || inputType == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == EditorInfo.IME_ACTION_SEARCH
                || variation == EditorInfo.IME_ACTION_GO) {
            textInputMode = false;
        }
    }

    // read cpu info
    private final String readMaxCpuFreq() {
        // Returns the trimmed first line of the cpu0 maximum scaling frequency file, or "N/A" when
        // it cannot be read.
        String result = "N/A";
        try {
            FileReader myFileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
            BufferedReader br = new BufferedReader(myFileReader);
            String text = br.readLine();
            result = text.trim();
        } catch (IOException ex) {
        }
        return result;
    }

    // handler for submit text
    Handler submitHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {

            // what 1 passes msg.obj to Speaker.speakText; what 2 measures the editor text and
            // re-posts the new part as what 1.
            switch (msg.what) {

                case 1:

                    if (msg.obj != null) {
                        String text = (String) msg.obj;
                        Speaker.speakText(imeService, text, 0);
                    }

                    break;

                case 2:
                    InputConnection connection = ime.ime.getCurrentInputConnection();
                    if (connection == null) {
                        break;
                    }
                    connection.getTextBeforeCursor(200, 0);
                    if (connection != null) {
                        // endPos is the length of up to 300000 characters before the cursor, so
                        // endPos - startPos counts the growth since beginRecognize: 40 characters
                        // at start and 52 now reads back the last 12.
                        endPos = connection.getTextBeforeCursor(300000, 0).length();
                    }
                    String submitText = connection.getTextBeforeCursor(endPos - startPos, 0).toString();
                    Log.i("voicedev", "submitText " + submitText);
                    if (submitText != null && !TextUtils.isEmpty(submitText)) {

                        VoiceInputPanel.stopping = true;

                        ImeGlobals.isActive = true;
                        // append the voice guide only once
                        SharedPreferences sp = imeService.getSharedPreferences("voice_guide", Context.MODE_PRIVATE);
                        // The guide text is appended only while emoji is shown and the flag is
                        // still true; the flag is then committed as false, so later submits skip
                        // it.
                        if (ImeGlobals.isEmojiShown && sp.getBoolean("voice_guide", true)) {
                            submitText += imeService.getString(R.string.voice_guide_text);
                            sp.edit().putBoolean("voice_guide", false).commit();
                        }

                        // Posting what 1 with zero delay defers the speech call to a later pass of
                        // the message loop.
                        submitHandler.sendMessageDelayed(
                                submitHandler.obtainMessage(1, submitText), 0L);
                    }

                    break;
            }
        }

    };

    // schedule to submit a command text
    private void scheduleSubmit() {
        // The panel goes to state 5 first. In text-input mode with a connection, a pending
        // isRefreshing flag is consumed and the submit is skipped. Otherwise the hand session's
        // composing buffer is aligned to cursorStart, and what 2 runs 500 ms later.
        voiceDialog.setState((byte) 5, 0);

        if (textInputMode && ime.inputConnection != null) {
            if (ImeGlobals.isRefreshing) {
                ImeGlobals.isRefreshing = false;
                return;
            }
        }
        if (ime.handSession != null) {
            ime.handSession.segments.startOffset = cursorStart;
            ime.handSession.setVoiceInput(true);
        }
        submitHandler.sendEmptyMessageDelayed(2, 500L);

        return;
    }

    private void stopRecognition() {

        // Interrupts the worker thread, clears recognizing and the panel's animating flag,
        // finishes composing so the recognized text stays in the editor, and releases the wake
        // lock if held.
        if (recognizeThread != null) {
            recognizeThread.interrupt();
            recognizeThread = null;
        }

        // reset the state
        state = 0;

        voiceDialog.animating = false;

        recognizing = false;

        ime.inputConnection.finishComposingText();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void startVoiceInput(boolean timeLimit) {

        // timeLimit is stored as continuous, which beginRecognize passes to setLongTimeout.
        this.continuous = timeLimit;
        
        if (popupView == null)
            return;

        // A call while the popup is showing toggles voice input off instead.
        if (popupView.isShowing()) {
            hideVoiceInput();
            return;
        }


        popupView.setPopupHandler((byte) 6);
        // The handler installed by setPopupHandler(6) is taken as this session's VoiceInputPanel
        // and linked back to this controller.
        voiceDialog = (VoiceInputPanel) ImeGlobals.keymapPopup.popupHandler;
        voiceDialog.m_VoiceInputController = this;
        // set the default voice dialog style
        voiceDialog.setState((byte) 1, R.string.ime_footer);

        DeviceEnv.initNetwork(ime.ime);

        // Recognition starts only when upgradeStatus is positive; otherwise the panel is put in
        // state 0, and the popup still opens below.
        if (ImeGlobals.upgradeStatus > 0) {
            init();
            beginRecognize(continuous);
            ime.keymapState.inputMethod = 1;
        } else {
            ((VoiceInputPanel) popupView.popupHandler).setState((byte) 0, -17);
        }

        try {
            Thread.sleep(35L);
        } catch (InterruptedException e) {

        }
        //show voice popup UI 
        popupView.show(ImeGlobals.dictType == 2 ? ime.ime.candidateView
                : ime.ime.softKeyboard);
        voiceActive = true;
    }


    public void stopRecognizer(boolean isDelayed) {

        // With isDelayed, the recognizer is released 200 ms later on mHandler, so the next init()
        // creates a new one.
        if (recognizer != null) {
            recognizer.stop();
            this.recognizing = false;
        }
        
        if (isDelayed) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    releaseRecognizer();
                }
            }, 200L);
        }
    }

    public void restartRecognize(boolean isManual) {
        // Blocks the calling thread for 100 ms, then begins again with the stored continuous flag.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {

        }
        beginRecognize(continuous);
    }

    public void dismissPopup() {
        if (popupView != null) {
            if (popupView.isShowing()) {
                popupView.dismiss();
            }
        }
    }

    public final void hideVoiceInput() {
        // Stops the recognizer without releasing it, closes the popup, resets and redraws the
        // candidate view, then clears a config flag and refreshes the controller.
        voiceActive = false;
        stopRecognizer(false);
        dismissPopup();
        if (ime.ime.candidateView != null && ime.ime.candidateView.candHandler != null) {
            // clear hand controller candidate data when voice cancelled
            ime.ime.candidateView.candHandler.reset(true);
            CandidateDrawer.contentDirty = true;
            ime.ime.candidateView.postInvalidate();
        }

        ImeGlobals.configFlags[9] = false;
        ime.update();

    }

    /**
     * Unlike stopRecognition this discards output: empty composing text replaces any partial
     * result.
     */
    public void cancelRecognition() {
        if (recognizer != null) {
            recognizer.cancel();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        // cancelled when recognizing,then clear composing text
        ime.inputConnection.setComposingText("", 1);
    }

    public void pauseRecognition() {
        if (recognizer != null)
            recognizer.stop();
    }

    public void releaseRecognizer() {
        if (recognizer != null) {
            recognizer.release();
            recognizer = null;
        }
    }

    private boolean lowPerformance;

    private PowerManager.WakeLock wakeLock;

    private ImeService imeService;

    private VoiceInputPanel voiceDialog;

    private ExtractedText extractedText;

    private RecognizerListener listener = new RecognizerListener();

    private long recognizeStartTime;

    private StringBuilder resultBuffer;

    public boolean continuous = false;


    /**
     * interrupt() records the request in its own flag before the normal Thread interruption.
     */
    class InterruptibleThread extends Thread {

        private boolean interrupted = false;

        @Override
        public void interrupt() {
            interrupted = true;
            super.interrupt();
        }

        @Override
        public void run() {
           
        }
    }

    class RecognizerListener implements RecognizerCallback {

        private int errorCode;

        @Override
        public void onReadyForSpeech() {
            
        }

        @Override
        public void onBeginOfSpeech() {

            // Recognition is marked active, the panel switches to state 2, a worker thread starts,
            // the start time is stamped, and a full wake lock tagged "imevoice" is taken, held
            // until stopRecognition, cancelRecognition or resultHandler's what 12 releases it.
            recognizing = true;

            voiceDialog.setState((byte) 2, R.string.voice_recognizing);

            recognizeThread = new InterruptibleThread();

            recognizeThread.start();

            recognizeStartTime = System.currentTimeMillis();

            PowerManager pm = (PowerManager) ime.ime.getSystemService(Context.POWER_SERVICE);

            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "imevoice");
            if (wakeLock != null && !wakeLock.isHeld())
                wakeLock.acquire();

        }

        @Override
        public void onPartialResults(String[] strs) {
            commitText(strs, false);
        }

        @Override
        public void onResults(String[] strs) {

            // The worker thread stops, the final text is committed with punctuation handling, the
            // submit is scheduled, stopRecognition then finishes composing, and usage counters are
            // updated last.
            if (recognizeThread != null) {
                recognizeThread.interrupt();
                recognizeThread = null;
            }

            commitText(strs, true);
            
            scheduleSubmit();
            
            stopRecognition();
            // report usage statistics
            reportVoiceUsage();
        }

        @Override
        public void onEndOfSpeech() {

            // End of speech stops MusicControlService.
            imeService.stopService(new Intent(imeService, MusicControlService.class));        
        
        }

        @Override
        public void onError(int error, String msg) {

            // The error code is stored, a fixed message is spoken, and the session is stopped.
            errorCode = error;

            Speaker.speakText(imeService, "\u8bed\u97f3\u8bc6\u522b\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002", 0);

            recognizing = false;

            stopRecognition();
        
        }

        @Override
        public void onStopped() {
            recognizing = false;
        }
    }

    private final void reportVoiceUsage() {
        ImeGlobals.featureFlags.incrementSecondaryShort((short) 230);
        ImeGlobals.featureFlags.incrementByteSaturating(1908);
        DeviceEnv.reportDailyUsage((byte) 2, (short) 1856);
    }

    public final void beginRecognize(boolean isContinuous) {
        // A call while recognizing stops the current recognizer instead of starting. Otherwise
        // startPos becomes the length of up to 300000 characters before the cursor (0 without a
        // connection), the begin time is stamped, and the long-timeout mode is set; init() must
        // already have created the recognizer.
        if (recognizing) {
            recognizer.stop();
            return;
        }
        startPos = 0;
        endPos = 0;
        InputConnection connection = ime.ime.getCurrentInputConnection();
        if (connection != null) {
            startPos = connection.getTextBeforeCursor(300000, 0).length();
        }
        beginTime = System.currentTimeMillis();
        recognizer.setLongTimeout(isContinuous);
    }

    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 11 stores msg.obj as resultText, opens voice input and starts a new result
            // buffer; what 12 drops the text, releases the wake lock, hides voice input and closes
            // logWriter, clearing it even when close fails.
            switch (msg.what) {
            case 11:
                resultText = (String) msg.obj;

                startVoiceInput(continuous);

                resultBuffer = new StringBuilder();

                break;
            case 12:
                resultText = null;

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }

                hideVoiceInput();

                if (logWriter != null) {
                    try {
                        logWriter.close();
                    } catch (IOException e) {

                    } finally {
                        logWriter = null;
                    }
                }
                break;
            }

        }
    };

    private FileWriter logWriter;

    private String resultText = null;

}
