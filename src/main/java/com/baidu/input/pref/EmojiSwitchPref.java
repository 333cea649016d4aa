/*
 * Shows a two-option multi-choice dialog for emoji settings and saves both choices to the app's
 * default SharedPreferences file when OK is pressed. handleClick loads the option labels and the
 * current values, and the positive-button listener writes back whatever checkedStates holds at
 * that moment.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.baidu.input.R;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

public final class EmojiSwitchPref extends AbsCustPref implements DialogInterface.OnMultiChoiceClickListener {
    /**
     * Backs the dialog's check marks: index 0 is emoji_on_input and index 1 is emoji_on_lx.
     */
    private boolean[] checkedStates = new boolean[2];
    private String[] options;

    public EmojiSwitchPref(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected final void handleClick() {
        // The mix string list must hold at least two entries, and only the first two become
        // options.
        options = FileHelper.readStringList(getContext(), "mix");
        String[] optionStrings = new String[]{options[0], options[1]};

        // packageName plus _preferences is the file Android uses for default shared preferences,
        // so these keys are shared with standard preference items.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + "_preferences", Context.MODE_PRIVATE);
        // Defaults are off for emoji_on_input and on for emoji_on_lx.
        checkedStates[0] = preferences.getBoolean("emoji_on_input", false);
        checkedStates[1] = preferences.getBoolean("emoji_on_lx", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getTitle());
        builder.setMultiChoiceItems(optionStrings, checkedStates, this);
        builder.setPositiveButton(R.string.btc_ok, this);
        // Cancel has no listener, so nothing is saved; the next click reloads both values from
        // preferences.
        builder.setNegativeButton(R.string.btc_cancel, null);
        ImeGlobals.alertDialog = builder.create();
        ImeGlobals.alertDialog.show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences preferences = context.getSharedPreferences(
                    context.getPackageName()
                    + "_preferences", Context.MODE_PRIVATE
            );
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("emoji_on_input", checkedStates[0]);
                editor.putBoolean("emoji_on_lx", checkedStates[1]);
                // commit writes synchronously before the dialog finishes closing.
                editor.commit();
            }
        }
        // Only the positive button reports here, so options is cleared after each save.
        options = null;
    }

    /**
     * Toggles need no handling here, because the saved values are read from checkedStates when OK
     * is pressed.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
    }
}
