package com.baidu.voicerecognition.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a recorded file to the recognizer in place of the microphone (VoiceRecognitionConfig
 * .setMockRecord): raw 16-bit little-endian mono PCM at the given rate. The file name also marks
 * the audio source in the config. At the end of the file read returns
 * PipeAudioRecord.END_OF_INPUT, which ends the session like the end of piped input.
 */
public class MockAudioRecord extends AudioRecord {

	private final String fileName;
	private InputStream input;
	private byte[] bytes = new byte[0];

	public MockAudioRecord(String fileName, int sampleRate) {
		super(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048));
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Opens the file from its start; a missing file throws IllegalStateException, as a failed
	 * microphone start does.
	 */
	@Override
	public void startRecording() {
		closeInput();
		try {
			input = new BufferedInputStream(new FileInputStream(fileName));
		} catch (IOException e) {
			throw new IllegalStateException("cannot open " + fileName, e);
		}
	}

	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		if (input == null) {
			return AudioRecord.ERROR_INVALID_OPERATION;
		}
		if (bytes.length < sizeInShorts * 2) {
			bytes = new byte[sizeInShorts * 2];
		}
		int n = 0;
		try {
			while (n < sizeInShorts * 2) {
				int r = input.read(bytes, n, sizeInShorts * 2 - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
		} catch (IOException e) {
			return AudioRecord.ERROR;
		}
		int samples = n / 2;
		if (samples == 0) {
			return PipeAudioRecord.END_OF_INPUT;
		}
		for (int i = 0; i < samples; i++) {
			audioData[offsetInShorts + i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
		}
		return samples;
	}

	@Override
	public void stop() {
		closeInput();
	}

	@Override
	public void release() {
		closeInput();
		super.release();
	}

	private void closeInput() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				SpeechLogger.logE("closing " + fileName + ": " + e);
			}
			input = null;
		}
	}
}
