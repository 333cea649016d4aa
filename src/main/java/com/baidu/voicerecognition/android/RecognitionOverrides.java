package com.baidu.voicerecognition.android;

/**
 * Values that replace the computed ones when set through system properties, the way
 * VoiceProcessEngine takes its library path. -1 means not set.
 */
final class RecognitionOverrides {

	/**
	 * Upload buffer size in bytes.
	 */
	static final int bufferSize = Integer.getInteger(
			"com.baidu.voicerecognition.android.bufferSize", -1);

	/**
	 * Connect timeout in ms; the read timeout is twice this.
	 */
	static final int timeout = Integer.getInteger(
			"com.baidu.voicerecognition.android.timeout", -1);

	private RecognitionOverrides() {
	}
}
