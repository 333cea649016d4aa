/*
 * Shows a multi-choice dialog for three handwriting range groups, which are stored as one bit mask
 * under "HWDashRange" in the app's default shared preferences. handleClick reads the mask, turns
 * its bit groups into three check flags and shows the dialog with labels from the "fw" string
 * list. The three-argument onClick records each toggle in flag, and the two-argument onClick
 * writes the mask back when OK is pressed. Either button then clears the shared arrays.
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

public final class HWRangePref extends AbsCustPref
        implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Labels read from "fw": entries 2–4 label the items, and entry 5 is the warning shown when
     * nothing is checked.
     */
    private String[] sa;

    private byte key;

    private boolean[] flag;

    public HWRangePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected final void handleClick() {
        // Fourth character of the key, read as a digit; only the value 2 fills in the items and
        // flags.
        this.key = (byte) (this.getKey().charAt(3) - '0');
        this.sa = FileHelper.readStringList(this.getContext(), "fw");
        SharedPreferences pref =
                getContext().getSharedPreferences(
                        context.getPackageName() + "_preferences",
                        0);
        String[] items = null;
        if (this.key == 2) {
            // The default 0x7f sets every group, so all three boxes start checked. The groups are
            // 0x03, 0x04 and 0x78.
            int arg = pref.getInt("HWDashRange", 0x7f);
            items = new String[]{this.sa[2], this.sa[3], this.sa[4]};
            this.flag = new boolean[3];
            // A group counts as checked if any of its bits is set; for example, a mask of 0x01
            // checks the first box.
            this.flag[0] = (arg & 0x03) != 0;
            this.flag[1] = (arg & 0x04) != 0;
            this.flag[2] = (arg & 0x78) != 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(this.getTitle());
        builder.setMultiChoiceItems(items, this.flag, this);
        builder.setPositiveButton(R.string.res_ok, this);
        builder.setNegativeButton(R.string.btn_cancel, null);
        ImeGlobals.alertDialog = builder.create();
        ImeGlobals.alertDialog.show();
    }

    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (this.flag != null) {
            this.flag[which] = isChecked;
        }
    }

    public final void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE.
        if (which == -1) {//OK
            if (this.flag == null) {
                return;
            }
            int j, len = this.flag.length;
            // The empty loop stops at the first checked box; j == len means none is checked, so a
            // warning is shown and nothing is saved.
            for (j = 0; j < len && !this.flag[j]; j++) {
            }
            if (j >= len) {
                this.buildAlert((byte) 42, this.sa[5], 0, 0, R.string.res_ok);
                return;
            }
            // Rebuilds the mask from the groups; checking all three gives 0x7f. The value fits in
            // a positive byte, so masking with 0xFFFF leaves it unchanged.
            byte set = (byte) (this.flag[0] ? 0x03 : 0);
            if (this.flag[1]) {
                set |= 0x04;
            }
            if (this.flag[2]) {
                set |= 0x78;
            }
            SharedPreferences preferences = getContext().
                    getSharedPreferences(context.getPackageName() + "_preferences",
                            0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("HWDashRange", 0xFFFF & set);
            editor.commit();
        }
        // Runs after either button; with flag null, later toggle callbacks do nothing.
        this.sa = null;
        this.flag = null;
    }

}
