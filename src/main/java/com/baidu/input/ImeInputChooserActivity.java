/*
 * Lets the user pick which input types the keyboard switches between and saves that choice into
 * ImeGlobals.featureFlags. Mode 0 lists five built-in choosers plus extra input types, and asks
 * for exactly two selections before confirming. Mode 1 is a settings list of input types, reached
 * through the bottom bar and left by the title back button or the BACK key. Each rebuild goes
 * through refreshView: a handler message clears rootLayout, reloads the input types and flags, and
 * runs buildContent again. InputTypeManager calls inform() as the listener, to rebuild the view or
 * to update the hint and confirm button.
 */
package com.baidu.input;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.ime.KeyboardState;
import com.baidu.input.ime.inputtype.ChangeListener;
import com.baidu.input.ime.inputtype.InputChooser;
import com.baidu.input.ime.inputtype.InputType;
import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.pub.ConfigStore;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.umeng.analytics.MobclickAgent;

public final class ImeInputChooserActivity extends Activity implements
    View.OnClickListener, ChangeListener {
  private RelativeLayout hintContainer;
  private Button leftButton;
  private String leftButtonText;

  private LinearLayout rootLayout;

  private Button rightButton;
  private String rightButtonText;
  private TextView hintView;
  private String hintText;

  private String extraText;
  private int mode;
  private String changeText;

  // variables
  private boolean isLandscape = false;

  private String mTitle;

  /**
   * Per-slot pair read by loadFlags: [0] is true when the stored byte has bit 0x10 set, [1] is
   * true when bit 0x01 is clear. Both are handed to each InputChooser.
   */
  private boolean[][] flags; // 7*2
  /**
   * Seven slots in mode 0 and two in mode 1, reallocated by every buildContent call. Slots stay
   * null when no chooser is placed there.
   */
  private InputChooser[] choosers; // 7

  private String[] labels; // 7
  private String[] subLabels; // 4
  public static String chooserTitle;

  /**
   * Created in a field initializer, so messages run on the activity's thread, after the current
   * callback has returned. The rootLayout check skips rebuilds before onCreate has built the
   * layout.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (rootLayout != null) {
        rootLayout.removeAllViews();
        InputTypeManager.getInstance().initInputTypes();
        loadFlags();
        buildContent();
      }
    }
  };

  /**
   * Writes the flag bytes at remapIndex(5) and remapIndex(6), offset by the orientation base, from
   * the chooser in slot toIndexByte(size) and, when that chooser's type id is 5, also from slot
   * toIndexByte(size + 1). A selected slot writes 16 and an unselected one writes 0. Selected
   * positions are recorded into values starting at index: 6 for a non-5 id, or 5 and then 6.
   * Example: applySettings passes size 5. If slot 5 is selected with id 5 and slot 6 is selected,
   * values gets 5 then 6, and both bytes become 16.
   */
  private void updateKeyStates(int offset, int size, int[] values, int index) {
    int i = KeyboardState.toIndexByte(size);
    int t1 = ConfigStore.remapIndex(5);
    int t2 = ConfigStore.remapIndex(6);
    if (choosers[i] != null) {
      if (choosers[i].isSelected()) {
        if (choosers[i].getInputTypeId() != 5) {
          values[index] = 6;
          ImeGlobals.featureFlags.writeByte(t2 + offset, 16);
          ImeGlobals.featureFlags.writeByte(t1 + offset, 0);
        } else { // id == 5
          values[index] = 5;
          ImeGlobals.featureFlags.writeByte(t1 + offset, 16);
          index++;

          i = KeyboardState.toIndexByte(size + 1);
          if (choosers[i] != null && choosers[i].isSelected()) {
            values[index] = 6;
            ImeGlobals.featureFlags.writeByte(t2 + offset, 16);
            return;
          } else {
            ImeGlobals.featureFlags.writeByte(t2 + offset, 0);
          }
        }
      } else {
        if (choosers[i].getInputTypeId() != 5) {
          ImeGlobals.featureFlags.writeByte(t2 + offset, 0);
          ImeGlobals.featureFlags.writeByte(t1 + offset, 0);
        } else { // id == 5
          ImeGlobals.featureFlags.writeByte(t1 + offset, 0);

          i = KeyboardState.toIndexByte(size + 1);
          if (choosers[i] != null && choosers[i].isSelected()) {
            values[index] = 6;
            ImeGlobals.featureFlags.writeByte(t2 + offset, 16);
            return;
          } else {
            ImeGlobals.featureFlags.writeByte(t2 + offset, 0);
          }
        }
      }
    } else {
      ImeGlobals.featureFlags.writeByte(t2 + offset, 0);
      ImeGlobals.featureFlags.writeByte(t1 + offset, 0);
    }
  }

  /**
   * Adds the bar that switches to mode 1: button id 3 (300x39 scaled) with an IconLabelLayout
   * centred over it, in a 78-high row. key is the half flag that buildContent computes.
   */
  private void addBottomBar(LinearLayout v, boolean key) {
    RelativeLayout container = new RelativeLayout(this);

    Button button = new Button(this);
    button.setId(3);
    button.setBackgroundResource(R.drawable.input_type_change_selector);
    button.setOnClickListener(this);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (300 * ImeGlobals.scaleY),
        (int) (39 * ImeGlobals.scaleY));
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    container.addView(button, params);

    IconLabelLayout layout = new IconLabelLayout(this, key);
    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    container.addView(layout, params);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, (int) (78 * ImeGlobals.scaleY));
    v.addView(container, lp);
  }

  /**
   * Only mode 0 creates hintView and hintContainer, and inform(2) depends on them. The back button
   * id 4 exists in both modes but is only visible in mode 1.
   */
  private void buildTitleBar() {
    RelativeLayout titleBar = new RelativeLayout(this);
    titleBar.setBackgroundColor(0xfff7f7f7);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (57 * ImeGlobals.scaleY), (int) (35 * ImeGlobals.scaleY));
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.leftMargin = (int) (7 * ImeGlobals.scaleY);
    Button back = new Button(this);
    back.setId(4);
    back.setOnClickListener(this);
    back.setTextSize(19f);
    titleBar.addView(back, params);
    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    TextView tx = new TextView(this);
    tx.setTextColor(0xff404040);
    tx.setTextSize(19f);
    titleBar.addView(tx, params);

    String tStr = null;
    if (mode == 0) {
      tStr = mTitle;
      tx.setText(tStr);
      back.setVisibility(View.INVISIBLE);
    } else if (mode == 1) {
      tStr = getString(R.string.input_type_setting_title);
      tx.setText(tStr);
      back.setVisibility(View.VISIBLE);
      back.setText(changeText);
      back.setTextColor(0xff404040);
      back.setBackgroundResource(R.drawable.input_type_change_selector);
    }

    params = new RelativeLayout.LayoutParams(-1, (int) (50 * ImeGlobals.scaleY));
    rootLayout.addView(titleBar, params);
    if (mode == 0) {
      hintContainer = new RelativeLayout(this);
      hintContainer.setBackgroundResource(R.drawable.hint_bg_9patch);

      hintView = new TextView(this);
      hintView.setText(R.string.input_hint);
      hintView.setTextColor(0xff808080);
      hintView.setTextSize(12f);
      params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      hintContainer.addView(hintView, params);

      params = new RelativeLayout.LayoutParams(-1, (int) (30 * ImeGlobals.scaleY));
      rootLayout.addView(hintContainer, params);
    }
  }

  /**
   * The title bar is added before the null check, so it still appears when labels or rootLayout is
   * missing.
   */
  private final void buildContent() {
    buildTitleBar();

    if (labels == null || rootLayout == null)
      return;

    ScrollView rootScroller = new ScrollView(this);
    LinearLayout contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    // One row height shared by every chooser in either mode.
    params.height = (int) (60 * ImeGlobals.scaleX);

    InputType[] types = InputTypeManager.getInstance().getInputTypes();

    if (mode == 0) {
      choosers = new InputChooser[7];

      // the extra input types are placed after the five built-in ones
      int cnt = 5;
      for (int i = 0; i < 5; i++) {
        String[] subLabel = null;
        switch (i) {
        case 2:
          subLabel = new String[] { subLabels[2], subLabels[3] };
          break;
        case 4:
          subLabel = null;
          break;
        default:
          subLabel = new String[] { subLabels[0], subLabels[1] };
          break;
        }
        byte index = KeyboardState.toIndexByte(i);
        choosers[index] = new InputChooser(this, this, labels[i], subLabel,
            flags[i][0], flags[i][1]);
      }

      // spec shows the bottom bar when any type has low nibble 1, 2 or 4; half is set only by
      // nibble 4.
      boolean spec = false;
      boolean half = false;

      if (types != null && types.length > 0) {
        for (int i = 0; i < types.length; i++) {
          if (types[i] == null)
            continue;
          // Only the low four bits of the state pick the case. Nibble 4 counts for both switches:
          // it sets spec and half, and it also gets a chooser row. Nibble 3 only gets a row.
          int temp = types[i].getState() & 0xf;
          switch (temp) {
          case 1:
          case 2:
          case 4:
            if (temp == 4) {
              spec = true;
              half = true;
            } else
              spec = true;
          }
          switch (temp) {
          case 3:
          case 4:
            byte index = KeyboardState.toIndexByte(cnt);
            choosers[index] = new InputChooser(this, this, types[i], flags, mode);
            cnt++;
            break;
          }
        }
      }

      for (int i = 0; i < choosers.length; i++) {
        if (choosers[i] != null) {
          // Stripes rows by slot parity: odd slots 0xffebebed, even slots 0xfff7f7f7.
          int bgColor = ((i & 0x01) == 1) ? 0xffebebed : 0xfff7f7f7;
          choosers[i].setBackgroundColor(bgColor);
          contentLayout.addView(choosers[i], params);
        }
      }
      // The root colour follows the parity of the row count. Example: five built-ins and one extra
      // give cnt 6, so the root is 0xfff7f7f7.
      if ((cnt & 1) == 1)
        rootLayout.setBackgroundColor(0xffebebed);
      else
        rootLayout.setBackgroundColor(0xfff7f7f7);

      if (spec) {
        addBottomBar(contentLayout, half);
      }

      // Weight 1 lets the scroller take the remaining height. The same params later give the two
      // buttons equal widths.
      params = new LinearLayout.LayoutParams(-1, (int) (48 * ImeGlobals.scaleY));
      params.weight = 1;
      rootScroller.addView(contentLayout);
      rootLayout.addView(rootScroller, params);

      LinearLayout buttonContainer = new LinearLayout(this);
      buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

      leftButton = new Button(this);
      leftButton.setId(1);
      leftButton.setOnClickListener(this);
      leftButton.setText(leftButtonText);
      leftButton.setTextSize(19f);
      leftButton.setTextColor(0xff404040);
      leftButton.setBackgroundResource(R.drawable.key_input_type_bg_selector);

      rightButton = new Button(this);
      rightButton.setId(2);
      rightButton.setText(rightButtonText);
      rightButton.setTextSize(19f);
      rightButton.setTextColor(0xff404040);
      rightButton.setBackgroundResource(R.drawable.key_input_type_right_bg_selector);

      rightButton.setOnClickListener(this);
      leftButton.setOnClickListener(this);
      buttonContainer.addView(leftButton, params);
      buttonContainer.addView(rightButton, params);

      params = new LinearLayout.LayoutParams(-1, -2);
      rootLayout.addView(buttonContainer, params);

      // Sets the hint colour and the confirm button's enabled state for the initial selection.
      inform((byte) 2);
    } else {
      // In mode 1 only types with low nibble 1, 2 or 4 are listed, and the stripes start on the
      // opposite colour from mode 0.
      choosers = new InputChooser[2];
      if (types != null && types.length > 0) {
        int cnt = 0;
        for (int i = 0; i < types.length; i++) {
          if (types[i] == null)
            continue;
          int temp = types[i].getState() & 0xf;
          switch (temp) {
          case 1:
          case 2:
          case 4:
            choosers[i] = new InputChooser(this, this, types[i], flags, mode);
            choosers[i].setBackgroundColor(((i & 0x01) == 0) ? 0xffebebed : 0xfff7f7f7);
            contentLayout.addView(choosers[i], params);
            cnt++;
          }
        }
        if ((cnt & 0x01) == 0)
          rootLayout.setBackgroundColor(0xffebebed);
        else
          rootLayout.setBackgroundColor(0xfff7f7f7);
      }

      params = new LinearLayout.LayoutParams(-1, -1);
      rootScroller.addView(contentLayout);
      rootLayout.addView(rootScroller, params);
    }
  }

  /**
   * Runs once per instance, guarded by labels. It takes seven labels from
   * ResourceStrings2.listItems starting at 0 and four sub-labels starting at 8.
   */
  private final void loadStrings() {
    if (labels == null) {
      labels = new String[7];
      subLabels = new String[4];
      System.arraycopy(ResourceStrings2.listItems, 0, labels, 0, 7);
      System.arraycopy(ResourceStrings2.listItems, 8, subLabels, 0, 4);

      leftButtonText = getString(R.string.btn_confirm_ok);
      rightButtonText = getString(R.string.list_input_type_button_ok);
      hintText = getString(R.string.input_type_chooser_hint);
      changeText = getString(R.string.list_input_type_button_cancel);
      extraText = getString(R.string.manager_input_mode);
    }
  }

  /**
   * Portrait bytes start at 128 and landscape at 134, each index passed through
   * ConfigStore.remapIndex. isLandscape must already hold the intent extra.
   */
  private final void loadFlags() {
    flags = new boolean[7][2];

    int base = isLandscape ? (128 + 0x06) : 128;

    byte idx = 0;
    do {
      int index = ConfigStore.remapIndex(idx);

      if ((ImeGlobals.featureFlags.readByte(index + base) & 0x10) == 0x10) {
        flags[idx][0] = true;
      }

      if ((ImeGlobals.featureFlags.readByte(index + base) & 0x01) == 0) {
        flags[idx][1] = true;
      }
    } while (++idx < 7);
  }

  /**
   * Saves the two chosen types, then flushes. Example in landscape: base 134 and t1 160. Each of
   * slots 0..4 gets 16|1 when selected and not half, 16 when selected and half, or keeps only bit
   * 0x01 when unselected. Up to two selected positions go into index.
   */
  private final void applySettings() {
    SharedPreferences sp = getSharedPreferences("input_type", 0);

    byte i = 0;

    int base = 128;
    int t1 = 0;
    if (isLandscape) {
      base = 128 + 0x06; // landscape
      t1 = 156 + 0x04;
    } else {
      t1 = 156;
    }

    int[] index = new int[2];

    // Nothing is written unless exactly two choosers are selected, the same rule that enables the
    // confirm button.
    if (choosers == null || ImeGlobals.featureFlags == null || !hasTwoSelected())
      return;

    int cnt = 0;
    for (i = 0; i < 5; i++) {
      byte e = KeyboardState.toIndexByte(i);
      int b = 1;
      if ((choosers[e] != null) && choosers[e].isSelected()) {
        b = 16 | (choosers[e].isHalf() ? 0 : 1);
        index[cnt] = i;
        cnt++;
      } else {
        b = ImeGlobals.featureFlags.readByte(i + base) & 1;
      }
      ImeGlobals.featureFlags.writeByte(i + base, b);
    }

    // Stores whether the chooser in slot 4 is selected, under the "input_bh" preference key.
    sp.edit().putBoolean("input_bh", choosers[KeyboardState.toIndexByte(4)].isSelected()).commit();

    // After the loop i is 5, so this clears the byte just past the five built-in entries.
    ImeGlobals.featureFlags.writeByte(i + base, 0);
    updateKeyStates(base, i, index, cnt);

    i = 0;
    int k = 0;
    // When the first selected position is 1, t1 gets 0x10 and the key code is taken from the
    // second position; otherwise t1 gets 0x20 and the first position is used.
    if (index[0] == 1) {
      ImeGlobals.featureFlags.writeByte(t1 + 0, 0x10);
      i = 1;
    } else {
      ImeGlobals.featureFlags.writeByte(t1 + 0, 0x20);
    }
    // The stored low bit of the chosen entry decides the second argument of keyCodeFor, and the
    // result goes to t1 + 2.
    k = ImeGlobals.featureFlags.readByte(base + index[i]) & 0x01;
    k = KeyboardState.keyCodeFor(KeyboardState.toIndexByte(index[i]), k == 1);
    ImeGlobals.featureFlags.writeByte(t1 + 0x02, k);
    ImeGlobals.featureFlags.flush(true);
  }

  /**
   * Scans seven slots, skipping nulls.
   */
  private int countSelected() {
    int cnt = 0;
    for (int i = 0; i < 7; i++) {
      if (choosers[i] != null && choosers[i].isSelected()) {
        cnt++;
      }
    }
    return cnt;
  }

  private boolean hasTwoSelected() {
    return (countSelected() == 2);
  }

  @Override
  public final void inform(byte flag) {
    switch (flag) {
    case 1:
      refreshView();
      break;
    case 2:
      if (hasTwoSelected()) {
        hintView.setTextColor(0xff808080);
        hintContainer.setBackgroundResource(R.drawable.hint_bg_9patch);

        leftButton.setEnabled(true);
        leftButton.setTextColor(0xff404040);
      } else {
        hintView.setTextColor(0xfff43939);
        hintContainer.setBackgroundResource(R.drawable.hint_warnning_bg_9patch);
        leftButton.setEnabled(false);
        leftButton.setTextColor(0x44404040);
      }
      break;
    default:
      break;
    }
  }

  public void onClick(View v) {
    if (!(v instanceof Button))
      return;

    Button button = (Button) v;

    // Ids 1 to 4 are set in buildContent, buildTitleBar and addBottomBar. Only id 1 saves; id 2
    // closes without writing anything.
    switch (button.getId()) {
    case 1: // left
      applySettings();
      finish();
      break;
    case 2: // right
      finish();
      break;
    case 3:
      mode = 1;
      refreshView();
      break;
    case 4:
      // The back button is invisible in mode 0, but the mode check also keeps a stray click from
      // triggering a rebuild.
      if (mode == 1) {
        mode = 0;
        refreshView();
      }
      break;
    default:
      break;
    }
  }

  protected final void onCreate(Bundle savedInstanceState) {
    // 设置当前主题theme为白色主题
    if (ImeGlobals.lastKeyCode >= Build.VERSION_CODES.HONEYCOMB) {
      setTheme(android.R.style.Theme_Holo_Light);
    }

    super.onCreate(savedInstanceState);
    // 去掉标题栏
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    chooserTitle = getResources().getString(
        R.string.list_input_type_title);

    Intent anIntent = getIntent();
    // Read before loadFlags, which picks the flag base from this value.
    isLandscape = anIntent.getBooleanExtra("isLand", false);

    mTitle = anIntent.getStringExtra("title");

    loadStrings();
    loadFlags();

    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    InputTypeManager.getInstance().initInputTypes();
    // Registers this activity so the manager can call inform() on selection changes.
    InputTypeManager.getInstance().setListener(this);

    mode = 0;
    buildContent();
    setContentView(rootLayout);
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // In mode 1 BACK only returns to mode 0 and is consumed. In mode 0 it finishes without saving.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (mode == 1) {
        mode = 0;
        refreshView();
        return true;
      }
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  protected void onStop() {
    super.onStop();
    // The chooser closes whenever it is no longer visible, so a hidden instance never comes back.
    finish();
  }

  /**
   * Defers the rebuild through mHandler instead of running it inside the caller, such as a click
   * or listener callback.
   */
  public final void refreshView() {
    Message msg = Message.obtain();
    mHandler.sendMessage(msg);
  }
}
