package solvavo.views;

import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the dictation results into the view: each partial result is appended to resultBuffer,
 * and the last one makes the whole text the view's resultText.
 */
public class RecognizerCallback implements RecognizerListener {
	private BoyIFlyView view;

	public RecognizerCallback(BoyIFlyView view) {
		this.view = view;
	}

	@Override
	public void onVolumeChanged(int volume, byte[] data) {
		// The view shows no volume.
	}

	@Override
	public void onBeginOfSpeech() {
		view.resultBuffer.setLength(0);
	}

	@Override
	public void onEndOfSpeech() {
		// The result arrives after the end of speech, through onResult.
	}

	@Override
	public void onResult(RecognizerResult result, boolean isLast) {
		if (result != null) {
			view.resultBuffer.append(parseText(result.getResultString()));
		}
		if (isLast) {
			view.resultText = view.resultBuffer.toString();
		}
	}

	@Override
	public void onError(SpeechError error) {
		Toast.makeText(view.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		// No engine event changes the view.
	}

	/**
	 * The dictation result is JSON: the first candidate word of each entry of "ws", in order.
	 */
	private static String parseText(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
