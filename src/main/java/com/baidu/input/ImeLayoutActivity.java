/*
 * Shows one full-screen page picked by the launching intent's "type" extra: 1 for the emoji panel,
 * 2 for candidate sorting. Any other value, or a "key" extra that does not match the expected
 * value, closes the activity at once. The page is refreshed on start and hidden on stop. The
 * activity finishes on every stop unless triggerKeep was called beforehand, and it drops its views
 * once finishing.
 */
package com.baidu.input;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.LayoutPage;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.layout.flauncher.CandSortPage;
import com.baidu.input.layout.store.emoji.EmojiPanelLayout;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.umeng.analytics.MobclickAgent;

public final class ImeLayoutActivity extends Activity {
  private LayoutPage pageHolder;
  private RelativeLayout container;
  private boolean keepAlive = false;

  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent.getIntExtra("key", 0) != 48424) {
      finish();
      return;
    }

    // With the "storage" extra, directories are set up first, and the activity closes with a toast
    // when ImeGlobals.isInitDone is still false.
    if (intent.getBooleanExtra("storage", false)) {
      DeviceEnv.initDirectories(this);
      if (!ImeGlobals.isInitDone) {
        Toast.makeText(this, getString(R.string.limited_function),
            Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(intent.getIntExtra("orientation",
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

    switch (intent.getIntExtra("type", 0)) {
    case 1:
      pageHolder = new EmojiPanelLayout(this);
      break;
    case 2:
      pageHolder = new CandSortPage(this);
      break;
    default:
      finish();
      return;
    }

    container = new RelativeLayout(this, null);
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
    container.addView(pageHolder.createView(), lp);
    // Adds a translucent black layer over the whole page.
    if (ImeSettings.hasFlag32) {
      View view = new View(this, null);
      view.setBackgroundColor(0x7f000000);
      container.addView(view, lp);
    }
    setContentView(container);
    // Without an "index" extra the page keeps its own current view type.
    pageHolder.setMode(intent.getIntExtra("index", pageHolder.getViewType()));
  }

  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    // BACK is consumed on key-down so the system does not finish the activity. The matching key-up
    // deactivates the page instead.
    case KeyEvent.KEYCODE_BACK:
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && pageHolder != null) {
      pageHolder.setActive(false);
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  protected final void onStart() {
    super.onStart();
    if (pageHolder != null)
      pageHolder.refresh();
  }

  protected final void onStop() {
    super.onStop();
    if (pageHolder != null)
      pageHolder.onHide();
    // keepAlive is reset on every stop, so one triggerKeep call spares only the next stop.
    if (!keepAlive)
      finish();
    keepAlive = false;
    // Views and the page are released only when the activity is actually finishing.
    if (isFinishing()) {
      if (container != null) {
        container.removeAllViews();
        container = null;
      }
      pageHolder = null;
    }
  }

  public final void triggerKeep() {
    keepAlive = true;
  }
}
