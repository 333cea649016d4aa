package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

/**
 * A microphone AudioRecord that also measures the loudness of what it reads: after every
 * intervalMs of samples it reports their mean absolute amplitude (0..32768) through the
 * listener's onRecordingTime, which becomes the client's volume level.
 */
class DefaultAudioRecord extends AudioRecord {

	private final VoiceRecorder.VoiceRecorderListener listener;
	private final VoiceRecorder recorder;
	private final int samplesPerReport;
	private long amplitudeSum;
	private int sampleCount;

	DefaultAudioRecord(VoiceRecorder.VoiceRecorderListener listener, int audioSource,
			int sampleRate, int channelConfig, int audioFormat, int bufferSize, int intervalMs,
			VoiceRecorder recorder) {
		super(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
		this.listener = listener;
		this.recorder = recorder;
		this.samplesPerReport = Math.max(1, ClientUtils.millisToSamples(intervalMs, sampleRate, audioFormat));
	}

	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		int read = super.read(audioData, offsetInShorts, sizeInShorts);
		measure(audioData, offsetInShorts, read);
		return read;
	}

	@Override
	public void startRecording() {
		resetMeasure();
		super.startRecording();
	}

	protected final void resetMeasure() {
		amplitudeSum = 0;
		sampleCount = 0;
	}

	/**
	 * Adds read samples to the running sum and reports once enough have come; a count of zero or
	 * less adds nothing.
	 */
	protected final void measure(short[] data, int offset, int count) {
		for (int i = 0; i < count; i++) {
			amplitudeSum += Math.abs(data[offset + i]);
			sampleCount++;
			if (sampleCount >= samplesPerReport) {
				listener.onRecordingTime(recorder, amplitudeSum / sampleCount);
				amplitudeSum = 0;
				sampleCount = 0;
			}
		}
	}
}
