package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes recording through a Bluetooth headset's SCO link while a session records with
 * VoiceRecognitionConfig.isUseBlueTooth set.
 */
class BluetoothScoSession {

	private final AudioManager audioManager;
	private boolean opened;

	BluetoothScoSession(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	void open() {
		if (audioManager != null && audioManager.isBluetoothScoAvailableOffCall()) {
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
			opened = true;
		}
	}

	/**
	 * Only a link this session opened is closed.
	 */
	void close() {
		if (opened) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			opened = false;
		}
	}
}
