package com.baidu.voicerecognition.android;

/**
 * The recorder used when the host feeds the audio itself (useDefaultAudioSource off): samples
 * come from AudioPipe, 16-bit little-endian as feedAudioBuffer writes them, instead of the
 * microphone. Once the pipe's input has ended and drained, read returns END_OF_INPUT, which stops
 * VoiceRecorder's read loop.
 */
class PipeAudioRecord extends DefaultAudioRecord {

	static final int END_OF_INPUT = -2147483548;

	private byte[] bytes = new byte[0];

	PipeAudioRecord(VoiceRecorder.VoiceRecorderListener listener, int audioSource,
			int sampleRate, int channelConfig, int audioFormat, int bufferSize, int intervalMs,
			VoiceRecorder recorder) {
		super(listener, audioSource, sampleRate, channelConfig, audioFormat, bufferSize,
				intervalMs, recorder);
	}

	/**
	 * The samples come from the pipe, so the microphone is not opened; only the loudness
	 * measurement starts afresh.
	 */
	@Override
	public void startRecording() {
		resetMeasure();
	}

	/**
	 * Blocks until sizeInShorts samples are in the pipe or its input has ended. An odd trailing
	 * byte is dropped. A pipe error gives -1.
	 */
	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		if (bytes.length < sizeInShorts * 2) {
			bytes = new byte[sizeInShorts * 2];
		}
		int n = AudioPipe.getInstance().read(bytes, 0, sizeInShorts * 2);
		if (n == 0) {
			return END_OF_INPUT;
		}
		if (n < 0) {
			return n;
		}
		int samples = n / 2;
		for (int i = 0; i < samples; i++) {
			audioData[offsetInShorts + i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
		}
		measure(audioData, offsetInShorts, samples);
		return samples;
	}
}
