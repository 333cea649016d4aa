/*
 * A ListPreference that shows the selected entry as its summary and writes the chosen value
 * itself. The summary is refreshed when the initial value is set and after the dialog closes with
 * OK, and subclasses can override doSelf to run extra work on such a close.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * 设置参数值：列表
 *
 */
public class CustListPref extends ListPreference implements Preference.OnPreferenceChangeListener {

    private final String imeKey = "YUNSHURU";
    /**
     * Fallback summary used when no entry matches.
     */
    protected String defaultValue;
    /**
     * updateSummary gates every summary refresh, and runSelfOnClose enables the doSelf hook.
     */
    protected boolean updateSummary, runSelfOnClose;

    public CustListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSummary = true;
        runSelfOnClose = false;
        setOnPreferenceChangeListener(this);
    }

    private final void refreshSummary() {
        // Prefers the visible entry text; a missing or empty entry falls back to the raw persisted
        // value.
        CharSequence currentValue = getEntry();
        if (currentValue == null || currentValue.length() == 0)
            currentValue = getPersistedString(defaultValue);
        setSummary(currentValue);
    }

    protected void doSelf() {

    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel leaves the summary untouched and does not call doSelf.
        if (positiveResult && updateSummary) {
            refreshSummary();
            if (runSelfOnClose) {
                doSelf();
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        String newImeName = (String) newValue;
        if (newValue.equals("2")) {
            getKey().equals(imeKey);
        }
        // setValue persists the value and notifies listeners, so it is the single write for each
        // selection.
        listPreference.setValue(newImeName);
        // 已自行设置值，返回false以免再次写入
        return false;
    }

    @Override
    protected final void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (updateSummary)
            refreshSummary();
    }
}
