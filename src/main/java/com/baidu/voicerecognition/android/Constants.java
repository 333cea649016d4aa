package com.baidu.voicerecognition.android;

/**
 * Defaults of VoiceRecognitionConfig.
 */
final class Constants {

	/**
	 * There is no built-in server: the caller sets the addresses with setInputUrl and
	 * setSearchUrl before starting.
	 */
	static final String INPUT_URL = null;

	static final String SEARCH_URL = null;

	static final String DEFAULT_PREFIX = "";

	// Recognition modes for Chinese; Cantonese and English use 16xx and 17xx with the same last
	// digits (single sentence 36, multiple sentences 37).
	static final int MODE_SEARCH_CHINESE = 1536;

	static final int MODE_INPUT_CHINESE = 1537;

	/**
	 * The type resolveResourceType gives a multi-sentence session without a resource type.
	 */
	static final int DEFAULT_RECOGNITION_TYPE = 101;

	private Constants() {
	}
}
