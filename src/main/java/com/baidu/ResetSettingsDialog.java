/*
 * Asks for confirmation and, on the positive button, restores settings. Feature flags go back to
 * their main defaults, and a fixed set of keys in the app's default preference file is rewritten.
 * Saved login data is also cleared through AccountStore, and ImeGlobals.isKeySoundOn is set back
 * to true.
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.account.AccountStore;

public final class ResetSettingsDialog extends AbsInstallDialog {
    public ResetSettingsDialog(Context owner) {
        super(owner);
        showAlert(ResourceStrings2.infoTexts[42],
                ResourceStrings2.infoTexts[86], null, R.string.agrepass, 0, R.string.resume);
    }

    @Override
    protected boolean isRetryAllowed(int option) {
        // -1 is DialogInterface.BUTTON_POSITIVE; other buttons skip the reset, and true is
        // returned in every case.
        if (option == -1) {
            resetSettings();
        }
        return true;
    }

    private final void resetSettings() {
        // packageName + "_preferences" with mode 0 (MODE_PRIVATE) is the file
        // PreferenceManager.getDefaultSharedPreferences uses.
        SharedPreferences pref = this.context
                .getSharedPreferences(this.context.getPackageName() + "_preferences", 0);

        if (pref == null) {
            return;
        }

        // Flags are reset and flushed before the preference edits, and only when the preference
        // file was obtained.
        ImeGlobals.featureFlags.initMainDefaults();
        ImeGlobals.featureFlags.writeBoolean(32, false);
        ImeGlobals.featureFlags.flush(true);
        ImeGlobals.sortMode = 2;

        // Each key keeps the value type it is written with: list-style options are strings such as
        // "1", others are ints or booleans. Reading a key with a getter of another type makes
        // SharedPreferences throw ClassCastException.
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("MOHU", false);
        editor.putBoolean("CORRECTED", false);
        editor.putBoolean("JUZI", true);
        editor.putBoolean("MIXENCH_SENTENCE", true);
        editor.putString("YUNSHURU", "1");
        editor.putString("GBK", "2");
        editor.putString("wordassco", "1");
        editor.putBoolean("emoji_on_input", false);
        editor.putBoolean("emoji_on_lx", true);
        editor.putBoolean("zicifreq", true);
        editor.putBoolean("BHCUT", true);
        editor.putBoolean("BIG5", false);
        editor.putBoolean("WBPY", true);
        editor.putBoolean("T9", true);
        editor.putBoolean("addspace", false);
        editor.putString("ENSORT", "0");
        editor.putBoolean("POPICON", true);

        editor.putString("SLIDINGSETTING", "1");
        editor.putBoolean("showpress", true);
        editor.putBoolean("showdragline", true);
        editor.putBoolean("showhint", true);
        editor.putBoolean("SOFTINPUT", true);
        editor.putInt("VIBRATE", 0);
        editor.putInt("KEYWAV", 0);
        editor.putBoolean("SPACE2LX", false);
        editor.putBoolean("KEYMASK", false);
        editor.putBoolean("FORCE9D", true);
        editor.putBoolean("EXVIEW", true);

        editor.putInt("HWspeed", 2);
        editor.putString("HWcolorIdx", "0");
        editor.putInt("HWbrush", 2);
        editor.putBoolean("HASDASH", false);
        editor.putBoolean("TRACEOPT1", true);
        editor.putBoolean("TRACEOPT2", false);
        editor.putInt("KEYHANDMODE", 2);
        editor.putBoolean("ARROWCTRL", false);

        editor.putInt("HWDashRange", 127);
        editor.putString("HWLIAN", "2");
        editor.putBoolean("CIKUAUTOIMPORT", true);
        editor.putBoolean("CIKUPCIMPORT", true);

        editor.putBoolean("AUTOUP", true);
        editor.putString("UPFREQ", "7");
        editor.putBoolean("PHRASE", true);
        editor.putString("CPIDX", "3");
        editor.putBoolean("shuangpin", false);
        editor.putBoolean("zishiying", false);
        editor.putString("cantonese_voice_input", "0");
        editor.putBoolean("HASHARD", true);

        editor.putInt("CANDSIZE", 2);
        // The value for this key comes from a string resource rather than a literal.
        editor.putString("BDT4", this.context.getString(R.string.hard_dash));
        editor.putBoolean("HARDINPUT", false);
        editor.putBoolean("is_mm_private", true);

        // This runs before commit, so account data is cleared before the preference writes reach
        // disk.
        AccountStore.saveLogin(null, null, null, null, null, true);

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();

        ImeGlobals.isKeySoundOn = true;
    }
}
