/*
 * Shows a title, a seek bar and a MarkView scale, and stores the bar position as an int under the
 * preference key. setParam and setLabel must run before the view is bound, because onBindView
 * copies max, step, start and the labels into the bar and the scale at that moment. Every progress
 * change is persisted at once and raises two global flags. Depending on the key, it also gives
 * vibration or sound feedback, or ORs a bit into sortMode.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

public final class SeekBarPref extends Preference implements
    SeekBar.OnSeekBarChangeListener {
  private int start;
  private int add;
  private int max;
  private String labelLeft;
  private String labelRight;
  private int defaultValue;
  private boolean useDefaultLabels = true;

  public SeekBarPref(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The layout must hold the title TextView as child 0, and as child 1 a LinearLayout with the
    // SeekBar and then the MarkView. onBindView fetches them by position.
    setLayoutResource(R.layout.seekbar_pref);
  }

  @Override
  protected final void onBindView(View view) {
    super.onBindView(view);
    ViewGroup container = (ViewGroup) view;
    TextView title = (TextView) container.getChildAt(0);
    title.setTextSize(ImeMainConfigActivity.titleTextSize);
    title.setTextColor(ImeMainConfigActivity.titleTextColor);
    LinearLayout bar = (LinearLayout) container.getChildAt(1);
    SeekBar seekBar = (SeekBar) bar.getChildAt(0);
    seekBar.setMax(max);
    seekBar.setOnSeekBarChangeListener(this);
    // The stored value, or the XML default if none is stored, sets the start position. The
    // listener is already attached, so this may call onProgressChanged, which persists the value
    // again.
    seekBar.setProgress(getPersistedInt(defaultValue));
    MarkView mark = (MarkView) bar.getChildAt(1);
    mark.max = max;
    mark.add = add;
    mark.start = start;
    mark.leftText = labelLeft;
    mark.rightText = labelRight;
    mark.showText = useDefaultLabels;
    view.setPressed(true);
  }

  @Override
  protected final Object onGetDefaultValue(TypedArray a, int index) {
    // Keeps the XML default so that onBindView can use it when nothing is persisted yet. It is 0
    // if the attribute gives no int.
    defaultValue = a.getInt(index, 0);
    return super.onGetDefaultValue(a, index);
  }

  public final void onProgressChanged(SeekBar seekBar, int progress,
      boolean fromUser) {
    // Every change, whether from the user or from code, is written immediately and sets both
    // global flags.
    persistInt(progress);
    ImeGlobals.isAutoCorrect = true;
    ImeGlobals.isKeySoundOn = true;
    if (getKey().equals("CANDSIZE")) {
      // CANDSIZE ORs in bit 0 of sortMode, and SOFTH below ORs in 0x04. This method only sets bits
      // and never clears them.
      ImeGlobals.sortMode |= 0x01;
    } else
    if (getKey().equals("VIBRATE")) {
      // Only user drags above 0 vibrate, for progress × 10 ms. For example, progress 5 vibrates
      // for 50 ms.
      if (fromUser && progress > 0) {
    	  ((Vibrator) getContext().getSystemService("vibrator"))
          .vibrate(progress * 10);
      }
    } else
      if (getKey().equals("KEYWAV")) {
        if (fromUser && progress > 0) {
          AudioManager audio = (AudioManager) getContext().getSystemService(
              "audio");
          audio.loadSoundEffects();
          // Sound effects are loaded first, then one is played at volume progress × 0.05. For
          // example, progress 10 plays at 0.5.
          audio.playSoundEffect(5, progress * 0.05F);
        }
      } else
      if (getKey().equals("SOFTH")) {
    	  ImeGlobals.sortMode |= 0x04;
      }
  }

  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  public final void onStopTrackingTouch(SeekBar seekBar) {
  }

  public final void setLabel(String left, String right) {
    labelLeft = left;
    labelRight = right;
    // With custom labels set, MarkView receives showText = false in onBindView.
    useDefaultLabels = false;
  }

  /**
   * min and step are handed to MarkView as start and add. max serves both as the SeekBar's maximum
   * and as MarkView's max.
   */
  public final void setParam(int min, int step, int max) {
    start = min;
    add = step;
    this.max = max;
  }
}
