/*
 * A dialog preference that sets a mode (off, low or high) and a level from 63 to 79, both kept in
 * featureFlags. Boolean 70 turns the feature on, and byte 68 holds the level, signed by the mode.
 * onBindDialogView loads the stored values through init and sets up the controls. The radio
 * buttons change the mode, and seek-bar moves snap to one of five steps when the user releases the
 * bar. onDialogClosed writes the values back on OK and sets global flags.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

//迷你键盘上的配置项
public final class MiniModelPref extends DialogPreference
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private int tolerance;                     // 容错范围

    /**
     * Filled by init with 63, 67, 71, 75 and 79.
     */
    private int[] stepValues;
    private int currentStep;                 // 当前取值
    private int progressDelta;
    private int savedValue;                  // 保存的取值

    private int mode;                   // 模式
    private int stepCount;              // 取值步骤数

    // ------ 模拟下拉列表，显示下列控件 --------
    private RadioButton highRadio;
    private RadioButton lowRadio;
    private RadioButton offRadio;
    private SeekBar seekBar;


    public MiniModelPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDialogLayoutResource(R.layout.mini_model_pref_layout);
    }

    private void init() {
        this.stepCount = 5;
        this.stepValues = new int[this.stepCount];
        for (int i = 0; i < this.stepCount; i++) {
            this.stepValues[i] = 63 + 4 * i;
        }
        // A stored magnitude outside 63–79 falls back to 71, the middle step.
        this.savedValue = ImeGlobals.featureFlags.readByte(68);
        if (Math.abs(this.savedValue) < 63 || Math.abs(this.savedValue) > 79) {
            this.savedValue = 71;
        }
        // The sign picks the mode: positive means high (1) and negative means low (-1); if flag 70
        // is false the mode is off (0).
        this.mode = ImeGlobals.featureFlags.readBoolean(70)
                ? (this.savedValue > 0 ? 1 : -1) : 0;
        this.tolerance = 2;
    }

    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // 初始化该参数
        this.lowRadio = (RadioButton) view.findViewById(R.id.mmp_left_radiobutton);
        this.lowRadio.setOnCheckedChangeListener(this);
        this.highRadio = (RadioButton) view.findViewById(R.id.mmp_right_radiobutton);
        this.highRadio.setOnCheckedChangeListener(this);
        this.offRadio = (RadioButton) view.findViewById(R.id.mmp_off_radiobutton);
        this.offRadio.setOnCheckedChangeListener(this);
        this.seekBar = (SeekBar) view.findViewById(R.id.mmp_seekbar);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.init();
        // With a tolerance of 2, each key press moves the bar by 3.
        this.seekBar.setKeyProgressIncrement(this.tolerance + 1);
        // Progress 0–16 maps onto levels 63–79 by adding 63.
        this.seekBar.setMax(16);
        // For example, a saved value of -75 gives progress 12.
        this.currentStep = Math.abs(this.savedValue) - 63;
        this.seekBar.setProgress(this.currentStep);
        this.updateRadioState();
    }

    private void updateRadioState() {
        RadioButton radioButton;
        if (this.mode == 0) {
            this.seekBar.setEnabled(false);
            radioButton = this.offRadio;
        } else {
            this.seekBar.setEnabled(true);
            radioButton = (this.mode == -1) ? this.lowRadio : this.highRadio;
        }
        // Checking the radio button also fires onCheckedChanged, which sets the mode and the seek
        // bar's enabled state again.
        radioButton.setChecked(true);
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView != null && isChecked) {
            if (buttonView == this.lowRadio) {
                this.mode = -1;
            } else if (buttonView == this.highRadio) {
                this.mode = 1;
            } else if (buttonView == this.offRadio) {
                this.mode = 0;
                // Off disables the seek bar and returns before the line that enables it.
                this.seekBar.setEnabled(false);
                return;
            } else {
                return;
            }
            this.seekBar.setEnabled(true);
        }
    }

    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && this.seekBar != null) {
            if (this.mode == 0) {
                ImeGlobals.featureFlags.writeBoolean(70, false);
            } else {
                ImeGlobals.featureFlags.writeBoolean(70, true);
                int value = this.seekBar.getProgress();
                // For example, progress 8 in low mode stores (8 + 63) * -1 = -71; the magnitude
                // restores the level and the sign restores the mode.
                value = (value + 63) * this.mode;
                ImeGlobals.featureFlags.writeByte(68, value);
            }
            // On OK, the key-sound flag is turned on and sortMode is overwritten with 3, not ORed.
            ImeGlobals.isKeySoundOn = true;
            ImeGlobals.sortMode = 3;
        }
    }

    public final void onProgressChanged(SeekBar arg0, int arg1, boolean touchFlag) {
        this.progressDelta = 0;
        // A non-zero progressDelta marks a move for onStopTrackingTouch to snap. For example, with
        // currentStep 4, progress 7 exceeds 6, which gives a delta of 1 and a currentStep of 7.
        if (arg1 > this.currentStep + this.tolerance
                || arg1 < this.currentStep + this.tolerance) {
            this.progressDelta = arg1 > this.currentStep + this.tolerance ? 1 : -1;
            this.currentStep = arg1;
        }
    }

    public final void onStartTrackingTouch(SeekBar arg0) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (this.progressDelta == 0) {
            return;
        }
        // Snaps to a step: the index is currentStep / 4, raised by one when the remainder is at
        // least 2, then clamped to 0..4. For example, 7 gives 1 remainder 3, so index 2, level 71
        // and progress 8; 13 gives index 3 and progress 12.
        int index = this.currentStep / 4;
        if (this.currentStep % 4 >= this.tolerance) {
            index++;
        }
        index = Math.max(index, 0);
        index = index >= this.stepCount - 1 ? this.stepCount - 1 : index;
        this.currentStep = this.stepValues[index] - 63;
        seekBar.setProgress(this.currentStep);
    }

}
