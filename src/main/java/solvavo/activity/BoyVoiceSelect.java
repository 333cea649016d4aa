/*
 * Lets the user choose the speech recognition engine and the iFlytek recognition language. Each
 * button opens a list dialog whose listener stores the picked index as a preference and then
 * dismisses it. Nothing takes effect here; the recognizer code reads the stored values later. The
 * close button finishes, and MobclickAgent is told of every resume and pause.
 */
package solvavo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.input.R;
import com.umeng.analytics.MobclickAgent;

public class BoyVoiceSelect extends Activity implements OnClickListener {
	private Button voiceTypeButton;
	private Button voiceLanguageButton;
	private Button closeButton;
	private RadioGroup radioGroup = null;
	private boolean enabled = true;
	private Button selectedButton = null;
	private RadioButton firstRadio = null;
	private RadioButton secondRadio = null;

	/**
	 * Called from onCreate after setContentView, since the buttons are looked up in that layout.
	 */
	private void bindViews() {
		this.voiceTypeButton = (Button) this.findViewById(R.id.BT_VOICETYPE);
		this.voiceTypeButton.setOnClickListener(this);
		this.voiceLanguageButton = (Button) this.findViewById(R.id.BT_VOICELANGUAGE);
		this.voiceLanguageButton.setOnClickListener(this);
		this.closeButton = (Button) this.findViewById(R.id.BT_CLOSE);
		this.closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BT_VOICETYPE:
			showVoiceDialog();
			break;
		case R.id.BT_VOICELANGUAGE:
			showVoiceLanguge();
			break;
		case R.id.BT_CLOSE:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boy_voice_select);
		this.bindViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so usage statistics count only the time this screen is in front.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void showVoiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(2130837696);
		builder.setTitle("语音类型");
		// The tapped row arrives as which: 0 for the first label, 1 for the second.
		builder.setItems(new String[] { "百度语音", "讯飞语音" }, new VoiceTypeListener(this));
		builder.show();
	}

	public void showVoiceLanguge() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(2130837696);
		builder.setTitle("讯飞语音语言类型");
		// Row order must match the codes BoyIFlyView.start maps: 0 mandarin, 1 cantonese.
		builder.setItems(new String[] { "普通话", "广东话" }, new VoiceLanguageListener(this));
		builder.show();
	}

	/**
	 * Preferences file holding the iFlytek language: int "type", 0 Mandarin and 1 Cantonese.
	 */
	public static final String LANGUAGE_PREFS = "iflytek_language";

	/**
	 * Stores the picked engine where RecognizerFactory reads it: 0 the built-in engine, 1 iFlytek.
	 */
	static class VoiceTypeListener implements DialogInterface.OnClickListener {
		private BoyVoiceSelect activity;

		VoiceTypeListener(BoyVoiceSelect activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences",
					Context.MODE_PRIVATE);
			// Any index other than 1 stores "baidu", so the built-in engine is the fallback.
			prefs.edit().putString("voice_recognizer_v2", which == 1 ? "iflytek" : "baidu").commit();
			dialog.dismiss();
		}
	}

	/**
	 * Stores the picked iFlytek language, which XunfeiRecognizer and BoyIFlyView.start read.
	 */
	static class VoiceLanguageListener implements DialogInterface.OnClickListener {
		private BoyVoiceSelect activity;

		VoiceLanguageListener(BoyVoiceSelect activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences prefs = activity.getSharedPreferences(LANGUAGE_PREFS, Context.MODE_PRIVATE);
			// which is stored unchanged; a value other than 0 or 1 is read by BoyIFlyView.start as
			// mandarin.
			prefs.edit().putInt("type", which).commit();
			dialog.dismiss();
		}
	}
}
