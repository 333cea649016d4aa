package com.baidu.voicerecognition.android;

/**
 * One recognized alternative for a stretch of speech. The client may rewrite the word, for
 * example to end the last sentence with a full stop.
 */
public class Candidate {

	private String word;

	public Candidate(String word) {
		this.word = word;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	@Override
	public String toString() {
		return word;
	}
}
