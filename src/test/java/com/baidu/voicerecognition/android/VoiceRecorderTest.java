package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The voice client's recorder with a recorded file in place of the microphone (MockAudioRecord):
 * every sample of the file reaches the recorder's listener, in order, before it hears the stop.
 * (The listener in the app is VoiceProcessEngine, which hands the samples to the speech front end.)
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everySampleOfThePlayedFileReachesTheListenerInOrder() throws Exception {
        short[] samples = new short[8000 + 123];   // a little over one second at 8 kHz
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i * 37 - 20000);
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        File file = folder.newFile("speech.pcm");
        Files.write(file.toPath(), pcm);

        VoiceRecognitionConfig config = new VoiceRecognitionConfig(592);
        config.setSampleRate(8000);
        config.setMockRecord(new MockAudioRecord(file.getPath(), 8000));
        final short[] heard = new short[samples.length + 4000];
        final int[] count = {0};
        final CountDownLatch stopped = new CountDownLatch(1);
        VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication(),
                new VoiceRecorder.VoiceRecorderListener() {
                    public void onRecorderStopped(VoiceRecorder r) { stopped.countDown(); }
                    public void onRecordingTime(VoiceRecorder r, long time) { }
                    public synchronized void onAudioData(VoiceRecorder r, short[] data, int length) {
                        System.arraycopy(data, 0, heard, count[0], length);
                        count[0] += length;
                    }
                    public boolean onRecorderStarted(VoiceRecorder r, boolean available) { return available; }
                    public void onError(int errorCode) { }
                }, config);

        recorder.start3();

        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        short[] got = new short[count[0]];
        System.arraycopy(heard, 0, got, 0, count[0]);
        assertArrayEquals(samples, got);
    }
}
