/*
 * Builds a scrolling vertical list of six option rows and turns a tap on a row into the matching
 * screen or activity launch. update() clears the container and rebuilds every row from the hosting
 * activity's cikuStrings and from global flags, so calling it again refreshes the first row's
 * version text. Panel clicks and adapter item clicks both go to handleAction, keyed by the
 * position each row was created with.
 */
package com.baidu.input.layout.ciku;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.baidu.input.ImeCellManActivity;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.R;
import com.baidu.input.pref.ListItemLayout;
import com.baidu.input.pref.PanelEventListener;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ImeGlobals;

public final class CikuOptmizerView extends ScrollView implements
    AdapterView.OnItemClickListener,
    PanelEventListener {
  private LinearLayout container;
  /**
   * Taken from the hosting ImeCellManActivity; indexes 18 to 27 are read, so the array must hold
   * at least 28 entries.
   */
  private String[] labels;
  
  public CikuOptmizerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setBackgroundColor(0xffebebed);
    // The cast requires the context to be an ImeCellManActivity, and throws ClassCastException for
    // any other context.
    labels = ((ImeCellManActivity)context).cikuStrings;
    container = new LinearLayout(context);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
      LayoutParams.FILL_PARENT));
    // The container is assigned just above, so update() gets past its null guard and fills the
    // rows before the container is attached.
    update();
    addView(container);
  }
  
  /**
   * Positions 0 and 3 build an Intent and reach startActivity at the end, while 1, 2, 4 and 5 hand
   * off to openScreen and return early, so intent is never null at startActivity; keepAlive is
   * raised first, even for positions that launch nothing.
   */
  private void handleAction(int position) {
    Intent intent = null;
    ImeCellManActivity.keepAlive = true;
    switch (position) {
      case 0:
        intent = ActivityIntents.createUpdateIntent(getContext(),
            2, -1, false);
        break;
      case 1:
        ActivityIntents.openScreen(getContext(), (byte) 15, null);
        return;
      case 2:
        ActivityIntents.openScreen(getContext(), (byte) 12, null);
        return;
      case 3:
        intent = new Intent();
        intent.setClass(getContext(), ImeSubConfigActivity.class);
        intent.putExtra("settype", (byte) 11);
        // The title passed on is the same text shown as row 3's title.
        intent.putExtra("title", labels[20]);
        break;
      case 4:
        ActivityIntents.openScreen(getContext(), (byte) 31, labels[21]);
        return;
      case 5:
        ActivityIntents.openScreen(getContext(), (byte) 32, labels[22]);
        return;
      default:
        return;
    }
    getContext().startActivity(intent);
  }

  @Override
  public void onClickButton(int which) {
  }

  @Override
  public void onLongClick(int which) {
  }

  @Override
  public void onClickPanel(int which) {
    handleAction(which);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
    handleAction(which);
  }
  
  /**
   * Removes all rows before adding six new ones, so repeated calls never duplicate rows; each
   * row's fourth argument is the position that handleAction later receives.
   */
  public final void update() {
    
    if (container == null) {
      return;
    }
    container.removeAllViews();
    ListItemLayout layout;

    // When grammar updates are available, the first row shows the gram label followed by the
    // core's gram version and the gram title; otherwise it shows the ciku label and title with no
    // version number appended.
    int resId = R.string.gram_version_label;
    if (!ImeGlobals.isGramUpdatable) {
      resId = R.string.ciku_version_label;
    }

    String versionStr = getContext().getString(resId);

    int titleId = 0;
    if (ImeGlobals.isGramUpdatable) {
      versionStr += ImeGlobals.core.PlGetGramVersion();
      titleId = R.string.gram_optimize_title;
    } else {
      titleId = R.string.ciku_optimize_title;
    }

    String title = getContext().getString(titleId);
    layout = new ListItemLayout(getContext(), title, versionStr,
        0, true);
    layout.listener = this;
    container.addView(layout);

    layout = new ListItemLayout(getContext(), labels[18],
        labels[23], 1, true);
    layout.listener = this;
    container.addView(layout);

    layout = new ListItemLayout(getContext(), labels[19],
        labels[24], 2, true);
    layout.listener = this;
    container.addView(layout);

    layout = new ListItemLayout(getContext(), labels[20],
        labels[25], 3, false);
    layout.listener = this;
    container.addView(layout);

    // Row 4 is built with a null second text.
    layout = new ListItemLayout(getContext(), labels[21],
        null, 4, false);
    layout.listener = this;
    container.addView(layout);

    layout = new ListItemLayout(getContext(), labels[22],
        labels[27], 5, false);
    layout.listener = this;
    container.addView(layout);
  }
}
