package com.baidu.voicerecognition.android;

/**
 * The speech front end of the native library BDVoiceRecognitionClient_V1, which
 * VoiceProcessEngine loads. It detects speech in the samples sent to it and hands back the
 * audio to upload. Calls returning int give 0 on success.
 */
class JNI {

	native int mfeInit(int sampleRate, int sampleRateCode);

	native int mfeOpen();

	native int mfeStart();

	native int mfeStop();

	native int mfeClose();

	native int mfeExit();

	native int mfeSetParam(int param, int value);

	native int mfePutCvn(byte cvn);

	native int mfeSendData(short[] data, int length);

	/**
	 * The detection result for the samples sent so far; a value above 1 ends the utterance.
	 */
	native int mfeDetect();

	/**
	 * Copies the data ready for upload into buffer and returns its length in bytes.
	 */
	native int mfeGetCallbackData(byte[] buffer, int size);
}
