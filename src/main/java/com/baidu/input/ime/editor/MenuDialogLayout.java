/*
 * One dialog body that init reconfigures for three settings: key sound volume (type 11), vibration
 * strength (12) and candidate text size (13). Moving the seek bar previews the change by playing a
 * key click, vibrating, or resizing the preview text. The positive dialog button saves the value.
 * Types 11 and 12 go to the app's default SharedPreferences file and are cached in ImeSettings;
 * type 13 goes to ImeGlobals.featureFlags bytes 26 and 27. Afterwards the service's system state
 * is reset. init must run first, since mType otherwise stays 0 and every handler ignores input.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.R;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;

/*
 * 选项对话框布局
 */
public class MenuDialogLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // 要显示的菜单标题
    private TextView titleLabel;
    // 要显示的菜单文本
    private TextView previewText;
    // CheckBox组件
    private CheckBox checkBox;
    // 音量/振幅/字符大小的滚动条
    private SeekBar seekBar;
    // 音量/震动/字体大小的标签
    private TextView seekLabel;
    // 提示
    private TextView hintText;
    // 菜单的类型
    private int mType;
    // 文本大小
    private int textSize;
    // 字体大小数组
    public static final int[] textSizes = {20, 22, 24, 26, 28};

    /**
     * 构造函数
     * 
     * @param context
     *            Service
     */
    public MenuDialogLayout(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.options_dialog_menu, null);
        titleLabel = (TextView) layout.findViewById(R.id.options_dialog_title);
        previewText = (TextView) layout.findViewById(R.id.preview_text);
        checkBox = (CheckBox) layout.findViewById(R.id.check_box);
        seekBar = (SeekBar) layout.findViewById(R.id.seek_bar);
        seekLabel = (TextView) layout.findViewById(R.id.seek_label);
        hintText = (TextView) layout.findViewById(R.id.hint_text);
        checkBox.setOnCheckedChangeListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(layout);
    }

    /**
     * layout的初始化
     * 
     * @param type
     *            初始化的标签类型
     */
    public void init(byte type) {
        mType = type;
        // Only entries 6 and 7 (sound and vibration) and 8 and 9 (size) are used for the seek
        // label and hint text.
        String[] uiStrings = getResources().getStringArray(R.array.ime_layout_strings);
        switch (mType) {
            case 11: // 按键音量
                titleLabel.setVisibility(GONE);
                previewText.setVisibility(GONE);
                checkBox.setVisibility(GONE);
                // Opens the same "<package>_preferences" file that onClick writes, so the slider
                // starts at the last saved level, or 0 if none.
                SharedPreferences prefs = getContext().getSharedPreferences(
                        getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                int keySound = 0;
                if (prefs != null) {
                    keySound = prefs.getInt("KEYWAV", 0);
                }
                // 将音量级别设置为10级
                seekBar.setMax(9);
                seekBar.setProgress(keySound);
                seekLabel.setText(uiStrings[6]);
                hintText.setText(uiStrings[7]);
                break;
                
            case 12: // 振动
                titleLabel.setVisibility(GONE);
                previewText.setVisibility(GONE);
                checkBox.setVisibility(GONE);
                SharedPreferences prefs2 = getContext().getSharedPreferences(
                        getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                int vibrate = 0;
                if (prefs2 != null) {
                    vibrate = prefs2.getInt("VIBRATE", 0);
                }
                // 将振动级别设置为10级
                seekBar.setMax(9);
                seekBar.setProgress(vibrate);
                seekLabel.setText(uiStrings[6]);
                hintText.setText(uiStrings[7]);
                break;
                
            case 13: // 字符大小
                previewText.setVisibility(VISIBLE);
                checkBox.setVisibility(VISIBLE);
                // Byte 26 of the feature flags holds the auto-size switch; while it is on, the
                // slider is disabled and the size comes from byte 28.
                boolean bAutoSize = ImeGlobals.featureFlags.readBoolean(26);
                checkBox.setChecked(bAutoSize);
                seekBar.setEnabled(!bAutoSize);
                // Auto size divides flag byte 28 by the screen density, so 48 at density 2.0 gives
                // 24. Manual size uses textSizes[progress], so progress 2 also gives 24.
                textSize = (int) (bAutoSize ? ImeGlobals.featureFlags
                        .readByte(28) / ImeGlobals.screenDensity
                        : textSizes[seekBar.getProgress()]);
                previewText.setTextSize(textSize);
                // Byte 27 holds the saved manual size level, which onClick writes back from the
                // slider.
                int level = ImeGlobals.featureFlags.readByte(27);
                seekBar.setMax(4);
                seekBar.setProgress(level);
                seekLabel.setText(uiStrings[8]);
                hintText.setText(uiStrings[9]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        // Uses the same size rule as init: while checked, the size comes from flag byte 28 divided
        // by the density and the slider is disabled; when unchecked, it comes from the current
        // slider level.
        textSize = (int) (checked ? ImeGlobals.featureFlags.readByte(28) / ImeGlobals.screenDensity
                : textSizes[seekBar.getProgress()]);
        seekBar.setEnabled(!checked);
        previewText.setTextSize(textSize);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Only the positive button saves anything; other buttons leave both the preferences
            // and the flags unchanged.
            case DialogInterface.BUTTON_POSITIVE:
                switch (mType) {
                    case 13:
                        // Stores the checkbox as 1 or 0 in byte 26 and the slider level in byte
                        // 27.
                        ImeGlobals.featureFlags.writeByte(26,
                                checkBox.isChecked() ? 1 : 0);
                        ImeGlobals.featureFlags.writeByte(27, seekBar
                                .getProgress());
                        break;
                    case 11:
                    case 12:
                        SharedPreferences prefs = getContext().getSharedPreferences(
                                getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        if (prefs != null) {
                            // Both types share this code, and only the preference key differs:
                            // KEYWAV for sound, VIBRATE for vibration.
                            String tag = "KEYWAV";
                            if (mType == 12) {
                                tag = "VIBRATE";
                            }
                            int level = seekBar.getProgress();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(tag, level);
                            // commit writes synchronously, so the value is on disk before the
                            // system state is reset below.
                            editor.commit();
                            if (mType == 11) {
                                // The level, at most 9 here, is also cached as a byte in
                                // ImeSettings so the running IME uses it without rereading
                                // preferences.
                                ImeSettings.keyWav = (byte) level;
                            } else {
                                ImeSettings.vibrate = (byte) level;
                            }
                        }
                        break;
                    default:
                        break;
                }
                
                // 重置系统状态
                if (ImeGlobals.imeService != null) {
                    // Runs for every confirmed type so that the IME picks up the new setting.
                    ImeGlobals.imeService.resetSysState();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (mType) {
            case 11: // 按键音量
                // The preview plays only for user drags above 0, at volume progress × 0.05, so
                // level 9 plays at 0.45.
                if (progress > 0 && fromUser) {
                    AudioManager am = (AudioManager) getContext().getSystemService(
                            Context.AUDIO_SERVICE);
                    am.loadSoundEffects(); // 准备系统音频
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, progress * 0.05F);
                }
                break;
            case 12: // 振动
                if (progress > 0 && fromUser) {
                    Vibrator vibs = (Vibrator) getContext().getSystemService(
                            Context.VIBRATOR_SERVICE);
                    // Vibrates for 10 ms per level, so level 9 buzzes for 90 ms.
                    vibs.vibrate(10 * progress);
                }
                break;
            case 13:
                textSize = (int) (checkBox.isChecked() ? ImeGlobals.featureFlags.readByte(28)
                        / ImeGlobals.screenDensity : textSizes[seekBar.getProgress()]);
                previewText.setTextSize(textSize);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

}
