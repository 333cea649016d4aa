/*
 * Adapts a native-backed voice client to the BaseRecognizer callback contract. The constructor
 * runs the native init and takes the shared client instance. setLongTimeout builds a config and
 * starts a recognition session. From then on the client calls onClientStatusChange, which turns
 * status codes into listener events and passes result payloads to deliverResult. onError only
 * stores the code, and the later 65535 status reports it, so the right code reaches the listener
 * only if the error callback comes first. release stops any session and frees the shared instance.
 */
package com.wellelor.recognizer.builtin;

import android.content.Context;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.RecognizerCallback;
import com.baidu.BaseRecognizer;
import com.baidu.voicerecognition.android.Candidate;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;

import java.util.List;

public class BuiltInRecognizer extends BaseRecognizer implements
		VoiceRecognitionClient.VoiceClientStatusChangeListener {
	static {
		// The native library must be loaded before the constructor can run the native init.
		System.loadLibrary("voicerec");
	}

	private VoiceRecognitionClient voiceClient;
	private boolean useWideband = true;
	private int errorCode;
	private Context mContext;

	public BuiltInRecognizer(Context context, RecognizerCallback callback) {
		super(callback);

		init();
		mContext = context;
		voiceClient = VoiceRecognitionClient.getInstance(context);
	}

	/**
	 * A result arrives in one of two forms. A list of per-word candidate lists is joined from each
	 * word's first candidate into one string, so [[a,b],[c]] gives "ac". A flat list reports only
	 * its first element. Null, non-list and empty payloads are dropped without any listener call.
	 */
	private void deliverResult(Object result, boolean bFinal) {
		if (result == null)
			return;
		if (result instanceof List) {
			List<List> list = (List<List>) result;
			if (list.size() > 0) {
				if (list.get(0) instanceof List) {
					// 数组形式
					StringBuffer str = new StringBuffer();
					for (List word : list) {
						if (word != null && word.size() > 0) {
							str.append(((Candidate) word.get(0)).getWord());
						}
					}

					if (bFinal)
						listener.onResults(new String[] { str.toString() });
					else
						listener.onPartialResults(new String[] { str
								.toString() });
				} else
				{
					if (bFinal)
						listener.onResults(new String[] { list.get(0)
								.toString() });
					else
						listener.onPartialResults(new String[] { list.get(0)
								.toString() });
				}
			}
		}
	}

	private static native String init();

	@Override
	public void cancel() {
		voiceClient.stopVoiceRecognition();
	}

	@Override
	public void setLongTimeout(boolean b) {
		super.setLongTimeout(b);

		int status;

		VoiceRecognitionConfig config = new VoiceRecognitionConfig(592);

		// Uses 16000 Hz only when upgradeStatus is 3 and useWideband is set, and 8000 Hz
		// otherwise.
		config.setSampleRate(ImeGlobals.upgradeStatus == 3 && useWideband ? 16000
				: 8000);
		config.setInputUrl(ResourceStrings2.uriTable[14]);
		config.enableVoicePower(true);
		config.setSpeechMode(1);

		// A status of 0 lets the session run. Any status other than 0 or 5 ends it at once through
		// onStopped.
		status = voiceClient.startVoiceRecognition(this, config);
		if (status == 5) {
			// the client was not ready: fetch a new instance and retry once
			voiceClient = VoiceRecognitionClient.getInstance(mContext);
			voiceClient.startVoiceRecognition(this, config);
		} else if (status != 0)
			listener.onStopped();

	}

	@Override
	public void onClientStatusChange(int status, Object obj) {
		switch (status) {
		case 0:
			listener.onReadyForSpeech();
			return;

		case 2:
			listener.onBeginOfSpeech();
			return;

		case 4:
			listener.onEndOfSpeech();
			return;

		case 5:
			deliverResult(obj, true);
			return;

		case 10:
			deliverResult(obj, false);
			return;

		case 61440:
			cancel();
			return;

		case 65535:
			// report the error code stored by onError
			listener.onError(errorCode, "");
			return;

		}
	}

	@Override
	public void onError(int errorType, int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public void onNetworkStatusChange(int status, Object obj) {
	}

	@Override
	public void release() {
		if (voiceClient != null) {
			voiceClient.stopVoiceRecognition();
		}
		VoiceRecognitionClient.releaseInstance();
	}

	@Override
	public void stop() {
		voiceClient.speakFinish();
	}
}
