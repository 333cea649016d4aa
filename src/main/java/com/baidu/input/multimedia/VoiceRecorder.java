/*
 * Records microphone audio to one fixed file and plays it back, with at most one recorder or
 * player alive at a time because each start first calls stopAll. startRecording prepares the
 * recorder, trying raw AMR and then the default container, and the first stop afterwards fixes
 * duration in seconds. Failures from preparation and from the recorder's or player's error
 * callbacks are reported as numeric codes through the optional ErrorCallback. Some failures are
 * also logged to the global sound player.
 */
package com.baidu.input.multimedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.io.IOException;

public final class VoiceRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener {
    /**
     * 0 idle, 1 recording, 2 playing.
     */
    int state = 0;
    long startTime = 0L;
    /**
     * Whole seconds of the last recording; stays 0 until the first stopRecording after a start
     * computes it.
     */
    int duration = 0;
    private String filePath;
    private MediaPlayer player = null;
    private MediaRecorder recorder;
    private boolean isRecording;
    ErrorCallback errorCallback = null;

    public VoiceRecorder(Context context) {
        this.filePath = (ResourceStrings2.fileNames[39] + "recorder.amr");
    }

    private void notifyError(int error) {
        if (this.errorCallback != null) {
            this.errorCallback.onError(error);
        }
    }

    /**
     * Tries output format 3 first; any exception during setup falls through to the fallback, which
     * reuses this recorder after a reset.
     */
    private boolean prepareAmrRecorder() {
        this.recorder = new MediaRecorder();
        try {
            File myRecAudioFile = new File(this.filePath);
            // The file is recreated empty before setup, so if preparation fails only an empty file
            // remains and isValidRecording rejects it.
            if (myRecAudioFile.exists()) {
                myRecAudioFile.delete();
            }
            myRecAudioFile.createNewFile();
            this.recorder.setAudioSource(1);

            this.recorder.setOutputFormat(3);

            // Limits are 104857600 bytes (100 MiB) and 60000 ms (60 s).
            this.recorder.setMaxFileSize(104857600L);

            this.recorder.setMaxDuration(60000);

            this.recorder.setOutputFile(myRecAudioFile.getAbsolutePath());

            this.recorder.setAudioEncoder(1);
            this.recorder.prepare();
            this.recorder.setOnErrorListener(this);
            return true;
        } catch (Exception e) {
        }
        return prepareFallbackRecorder();
    }

    private boolean prepareFallbackRecorder() {
        // Returns the recorder to its initial state so it can be configured again after a partly
        // completed setup.
        this.recorder.reset();
        try {
            File myRecAudioFile = new File(this.filePath);
            if (myRecAudioFile.exists()) {
                myRecAudioFile.delete();
            }
            myRecAudioFile.createNewFile();
            this.recorder.setAudioSource(1);

            // Same settings as the first attempt except output format 0, the default container.
            this.recorder.setOutputFormat(0);

            this.recorder.setMaxFileSize(104857600L);

            this.recorder.setMaxDuration(60000);

            this.recorder.setOutputFile(myRecAudioFile.getAbsolutePath());

            this.recorder.setAudioEncoder(1);
            this.recorder.prepare();
            this.recorder.setOnErrorListener(this);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
    }

    public final void setErrorCallback(ErrorCallback callback) {
        this.errorCallback = callback;
    }

    public final boolean startRecording(int hostType, String hostKey) {
        stopAll();
        // The stop above measured no recording of this run; its own stop sets the duration.
        this.duration = 0;
        // Both setups failed. The unprepared recorder stays in the field, and the next
        // stopRecording resets and releases it.
        if (!prepareAmrRecorder()) {
            if (ImeGlobals.soundPlayer != null) {
                ImeGlobals.soundPlayer.logEvent(9);
            }

            notifyError(10);
            return false;
        }
        // Set before start so that getRecordTime and the later duration measure from this moment.
        this.startTime = System.currentTimeMillis();
        setState(1);
        this.recorder.start();
        this.isRecording = true;
        return true;
    }

    public final void delete() {
        stopAll();
        if (this.filePath != null) {
            new File(this.filePath).delete();
        }
        this.duration = 0;
    }

    public final void onCompletion(MediaPlayer mp) {
        stopAll();
    }

    public final void onError(MediaRecorder mr, int what, int extra) {
        stopAll();
        notifyError(10);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    public final boolean onError(MediaPlayer player, int what, int extra) {
        stopAll();
        notifyError(11);
        return true;
    }

    public final String stopAll() {
        stopRecording();
        stopPlayback();

        return this.filePath;
    }

    public final int getRecordTime() {
        // Milliseconds since the last recording or playback began, e.g. 2500 after 2.5 s; 0 when
        // idle.
        if ((this.state == 1) || (this.state == 2)) {
            return (int)(System.currentTimeMillis() - this.startTime);
        }
        return 0;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    /**
     * The stopAll here runs stopRecording, which leaves an already computed non-zero duration
     * unchanged.
     */
    public final void play() {
        stopAll();
        this.player = new MediaPlayer();
        try {
            this.player.setDataSource(this.filePath);
            this.player.setOnCompletionListener(this);
            this.player.setOnErrorListener(this);
            this.player.prepare();
            this.player.start();
        } catch (IllegalArgumentException e) {
            notifyError(2);
            this.player = null;
            return;
        } catch (IOException e) {
            notifyError(1);
            this.player = null;
            return;
        }
        this.startTime = System.currentTimeMillis();

        setState(2);
    }

    public final boolean isValidRecording() {
        boolean valid = false;
        if (this.filePath != null) {
            File file = new File(this.filePath);
            if (file.exists()) {
                // Files under 120 bytes count as no usable recording; event 8 is then logged
                // below.
                valid = file.length() >= 120L;
            }
        }
        if ((!valid) && (ImeGlobals.soundPlayer != null)) {
            ImeGlobals.soundPlayer.logEvent(8);
        }
        return valid;
    }

    public final void stopPlayback() {
        if (this.player == null) {
            return;
        }
        this.player.stop();
        this.player.release();
        this.player = null;
        setState(0);
    }

    public final void stopRecording() {
        if (this.recorder != null) {
            // stop() is only valid on a started recorder; MediaRecorder throws
            // IllegalStateException otherwise, and a RuntimeException when no audio was written yet
            // (isValidRecording then finds the file too short).
            if (this.isRecording) {
                try {
                    this.recorder.stop();
                } catch (RuntimeException e) {
                }
                this.isRecording = false;
            }
            this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
        }
        // Set on the first stop only: stopping 4.7 s after the start gives 4, and later stops,
        // such as the one inside play, keep it.
        if (this.duration == 0) {
            this.duration = ((int)((System.currentTimeMillis() - this.startTime) / 1000L));
        }
        setState(0);
    }

    public static abstract interface ErrorCallback {
        public abstract void onError(int errorCode);
    }
}
