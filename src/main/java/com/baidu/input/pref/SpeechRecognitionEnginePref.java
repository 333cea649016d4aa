/*
 * A list preference whose choices are the entries declared in XML, followed by each installed
 * speech-recognition service that has a label and whose package is not named in a blocklist
 * string. Each added service's value is its package and class name. After a positive dialog close,
 * and when the initial value is set, the summary shows the chosen entry's label and otherwise the
 * persisted string. The preference is its own change listener and stores the chosen value itself.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.speech.RecognitionService;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.baidu.input.R;
import java.util.ArrayList;
import java.util.List;

public class SpeechRecognitionEnginePref extends ListPreference implements
		Preference.OnPreferenceChangeListener {
	private final String engineKey = "YUNSHURU";
	protected String persistKey;
	protected boolean entriesReady;
	protected boolean runSelfOnClose;

	public SpeechRecognitionEnginePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		Intent intent = new Intent(RecognitionService.SERVICE_INTERFACE, null);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
		ArrayList<String> choices = new ArrayList<String>();
		ArrayList<String> choicesValue = new ArrayList<String>();
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		// Expects the XML entries and entryValues to exist with equal length. They are copied
		// first, so the built-in choices come before the services.
		for (int i = 0; i < entries.length; ++i) {
			choices.add(entries[i].toString());
			choicesValue.add(entryValues[i].toString());
		}
		// Skip services whose package is listed in this string resource.
		String blackPackages = context.getString(R.string.speech_engine_blacklist);
		for (ResolveInfo ri : services) {
			if (ri.serviceInfo == null)
				continue;
			CharSequence label = ri.serviceInfo.loadLabel(pm);
			// The blocklist test is a substring match on the whole string, so any package name
			// found anywhere in it is skipped.
			if (!TextUtils.isEmpty(label)
					&& !blackPackages.contains(ri.serviceInfo.packageName)) {
				choices.add(label.toString());
				// The value format is package/class. For example, package a.b with service a.b.Rec
				// gives "a.b/a.b.Rec".
				choicesValue.add(ri.serviceInfo.packageName + "/"
						+ ri.serviceInfo.name);
			}
		}
		CharSequence[] items = new CharSequence[choices.size()];
		CharSequence[] itemsValue = new CharSequence[choicesValue.size()];
		setEntries(choices.toArray(items));
		setEntryValues(choicesValue.toArray(itemsValue));
		// Summary updates wait for this flag, which is set only after the entries are in place.
		entriesReady = true;
		runSelfOnClose = false;
		this.setOnPreferenceChangeListener(this);
	}

	private final void updateSummary() {
		CharSequence text = null;
		CharSequence entry = getEntry();
		// When no entry label matches, the summary falls back to the persisted string, with
		// persistKey as its default.
		if (entry != null && entry.length() != 0)
			text = entry;
		else
			text = this.getPersistedString(persistKey);
		setSummary(text);
	}

	protected void doSelf() {
	}

	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// doSelf runs only if runSelfOnClose is true. The constructor sets it to false, so a
		// subclass has to set it and override doSelf.
		if (positiveResult && entriesReady) {
			updateSummary();
			if (runSelfOnClose)
				doSelf();
		}
	}

	public boolean onPreferenceChange(Preference pref, Object newValue) {
		ListPreference listPref = (ListPreference) pref;
		String newVString = (String) newValue;
		if (newValue.equals("2")) {
			getKey().equals(engineKey);
		}
		// setValue stores the value itself. Returning false keeps the framework from applying it a
		// second time.
		listPref.setValue(newVString);
		return false;
	}

	@Override
	protected final void onSetInitialValue(boolean restoreValue,
			Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		if (entriesReady)
			updateSummary();
	}
}
