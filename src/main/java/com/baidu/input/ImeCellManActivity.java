/*
 * Hosts the cell dictionary management screen: a tab layout stacked over a content area that shows
 * one of four panels, chosen by an integer tab index. onCreate closes the activity unless the
 * intent carries the expected "key" extra. It then sets up device, engine and string tables,
 * builds the layout and opens the tab named by the "index" extra. initView swaps panels and stores
 * the tab in currentTab, which the result, resume and key handlers read to decide what to refresh
 * or whether to finish. The public dialog helpers build their text from the cellStrings table, and
 * the activity finishes when stopped unless the static keepAlive flag was set after onStart.
 */
package com.baidu.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.layout.ciku.CikuOptmizerView;
import com.baidu.input.layout.ciku.CikuTabLayout;
import com.baidu.input.layout.ciku.FreshWordLayout;
import com.baidu.input.layout.ciku.cell.LocalCellView;
import com.baidu.input.layout.ciku.cell.StoreCellView;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.umeng.analytics.MobclickAgent;

public final class ImeCellManActivity extends Activity {
    /**
     * Cleared on every onStart; onStop finishes the activity unless it was set to true in between,
     * so leaving this screen while it is false closes it.
     */
    public static boolean keepAlive;
    /**
     * Read from the "cellman" string list in onCreate; entries 1, 2 and 5 to 9 label the cell
     * details dialog.
     */
    public String[] cellStrings;
    public String[] cikuStrings;
    private FreshWordLayout freshWordLayout;
    private LinearLayout contentLayout;
    private ProgressDialog progressDialog;
    private StoreCellView storeCellView;
    private LocalCellView localCellView;
    private CikuOptmizerView optimizerView;
    private CikuTabLayout tabLayout;
    /**
     * Tab index last passed to initView; it starts at 0, so the first handleTabClick for any tab
     * always builds a panel.
     */
    private int currentTab;

    /**
     * Each line of the message is a label from cellStrings followed by a CellInfo value, and the
     * version is joined as ver1.ver2.ver3, e.g. 1, 2 and 0 give "1.2.0". The same listener
     * receives both update (positive, -1) and uninstall (negative, -2) presses and must tell them
     * apart by its which argument; the neutral abort button has no listener and only closes the
     * dialog.
     */
    public void alertCell(CellInfo ci, DialogInterface.OnClickListener listener) {
        String title = this.cellStrings[5];
        String name = ci.name;
        String info = this.cellStrings[6];
        String author = ci.author;
        String version = this.cellStrings[7];
        int ver0 = ci.ver1;
        int ver1 = ci.ver2;
        int ver2 = ci.ver3;
        String count = this.cellStrings[8];
        int ciCount = ci.ci_count;
        String words = this.cellStrings[1];
        String keywords = ci.keywords;
        String more = this.cellStrings[9];
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(this.cellStrings[2]);
        dialog.setMessage(title + name + "\n" + info + author + "\n" + version + ver0 + "." + ver1 + "." + ver2 + "\n" + count + ciCount + "\n" + words + keywords + "\n" + more);
        dialog.setIcon(R.drawable.ic_ime_logo);
        dialog.setPositiveButton(R.string.btn_cell_update, listener);
        dialog.setNeutralButton(R.string.btn_abort, null);
        dialog.setNegativeButton(R.string.btn_cell_uninstall, listener);
        dialog.create().show();
    }

    public void alertError(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setIcon(R.drawable.ic_ime_logo);
        // The OK button has no listener, so pressing it only dismisses the dialog.
        dialog.setNeutralButton(R.string.btn_confirm_ok, null);
        dialog.create().show();
    }

    public final void dismissProgress() {
        // Does nothing if no progress dialog was shown yet or it is already closed, so callers can
        // call it without checking.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public final void handleTabClick(int clicked) {
        // A click on the tab already showing is ignored, so the panel is neither rebuilt nor
        // reloaded.
        if (this.currentTab != clicked) {
            initView(clicked, false);
        }
    }

    /**
     * Clears the content area and attaches the panel for index: 1 FreshWordLayout, 2
     * LocalCellView, 3 CikuOptmizerView, 4 StoreCellView; any other value finishes the activity.
     * Panels are created on first use and kept for reuse, and tabs 1, 2 and 4 reload their data
     * each time they are shown, while tab 3 is refreshed from onResume and onActivityResult.
     */
    public final void initView(int index, boolean isFirst) {
        if (this.contentLayout != null) {
            this.contentLayout.removeAllViews();
        }
        // -1 is MATCH_PARENT, so the panel fills the content area in both directions.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
        switch (index) {
            case 1:
                // Bumps a feature counter each time tab 1 is shown, including when it is reopened
                // from another tab.
                ImeGlobals.featureFlags.incrementSecondaryShort((short) 206);
                if (this.freshWordLayout == null) {
                    this.freshWordLayout = new FreshWordLayout(this);
                }
                this.contentLayout.addView(this.freshWordLayout, lp);
                this.freshWordLayout.load();
                break;
            case 2:
                if (this.localCellView == null) {
                    this.localCellView = new LocalCellView(this);
                }
                this.contentLayout.addView(this.localCellView, lp);
                this.localCellView.update();
                break;
            case 3:
                if (this.optimizerView == null) {
                    this.optimizerView = new CikuOptmizerView(this, null);
                }
                this.contentLayout.addView(this.optimizerView, lp);
                break;
            case 4:
                if (this.storeCellView == null) {
                    this.storeCellView = new StoreCellView(this);
                }
                this.contentLayout.addView(this.storeCellView, lp);
                this.storeCellView.update();
                break;
            default:
                finish();
                break;
        }
        // Also runs on the default branch after finish() was requested, so the tab layout and
        // currentTab still take the unknown index.
        this.tabLayout.setTab(index);
        this.currentTab = index;
    }

    @Override // android.app.Activity
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.currentTab == 4 && this.storeCellView != null) {
            if (ImeGlobals.core == null) {
                finish();
                return;
            } else {
                this.storeCellView.update();
                return;
            }
        }
        if (this.currentTab == 3 && this.optimizerView != null) {
            this.optimizerView.update();
        }
    }

    @Override // android.app.Activity
    protected final void onCreate(Bundle savedInstanceState) {
        boolean fresh;
        super.onCreate(savedInstanceState);
        // Launchers must pass the int extra "key" with this exact value; any other launch,
        // including one with no extra (read as 0), closes the activity at once.
        boolean isFriend = getIntent().getIntExtra("key", 0) == 48424;
        if (!isFriend) {
            finish();
            return;
        }
        ResourceStrings2.loadStringTables(this, true);
        DeviceEnv.initDirectories(this);
        DeviceEnv.applyScreenConfig(getResources());
        DeviceEnv.initAppInfo(this);
        ImeGlobals.initEngine(this);
        DeviceEnv.buildStatParams(this);
        this.cellStrings = FileHelper.readStringList(this, "cellman");
        this.cikuStrings = FileHelper.readStringList(this, "cikur");
        RelativeLayout root = new RelativeLayout(this);
        this.contentLayout = new LinearLayout(this);
        // The top padding, 44 scaled by ImeGlobals.scaleX, leaves room for the tab layout, which
        // is added at full size to the same RelativeLayout and so lies over the content area.
        this.contentLayout.setPadding(0, (int) (ImeGlobals.scaleX * 44.0f), 0, 0);
        root.addView(this.contentLayout, new ViewGroup.LayoutParams(-1, -1));
        this.tabLayout = new CikuTabLayout(this, null);
        root.addView(this.tabLayout, new ViewGroup.LayoutParams(-1, -1));
        // When ImeSettings.hasFlag32 is set, a plain view with a fixed background colour is added
        // last, so it draws above both the content and the tabs.
        if (ImeSettings.hasFlag32) {
            View mask = new View(this);
            mask.setBackgroundColor(2130706432);
            root.addView(mask);
        }
        setContentView(root);
        // The "index" byte extra picks the starting tab and defaults to 1. Only for tab 1 is
        // "fromsetting" read, two feature flag bytes and libVersions[2] cleared, notification item
        // 10 fired if it exists and notification records reloaded.
        byte tag = getIntent().getByteExtra("index", (byte) 1);
        if (tag == 1) {
            fresh = getIntent().getBooleanExtra("fromsetting", false);
            ImeGlobals.featureFlags.writeByte(2151, 0);
            ImeGlobals.featureFlags.writeByte(2162, 0);
            ImeGlobals.libVersions[2] = 0;
            NotiItem item = ImeGlobals.notiManager != null ? ImeGlobals.notiManager.getItem(10) : null;
            if (item != null) {
                item.fire();
            }
            if (ImeGlobals.notiManager != null) {
                ImeGlobals.notiManager.loadRecords();
            }
        } else {
            fresh = false;
        }
        initView(tag, fresh);
    }

    @Override // android.app.Activity
    protected final void onDestroy() {
        super.onDestroy();
        // Only the local cell view gets a clean() call on teardown; the other panels are simply
        // dropped with the activity.
        if (this.localCellView != null) {
            this.localCellView.clean();
        }
    }

    @Override // android.app.Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While tab 4 is showing, key code 4 (KEYCODE_BACK) is consumed on press so the default
        // handling does not finish the activity; onKeyUp then performs the switch.
        if (keyCode == 4 && this.currentTab == 4) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override // android.app.Activity
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == 4 && this.currentTab == 4) {
            // Back from the store tab goes to tab 2 instead of leaving the screen.
            initView(2, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        // Umeng analytics session tracking, paired with the onResume call.
        MobclickAgent.onPause(this);
    }

    @Override // android.app.Activity
    protected final void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // On tab 2 a missing engine core closes the activity; on tab 3 the optimiser view is
        // refreshed every time the activity returns to the foreground.
        if (this.currentTab == 2 && ImeGlobals.core == null) {
            finish();
        } else if (this.currentTab == 3 && this.optimizerView != null) {
            this.optimizerView.update();
        }
    }

    @Override // android.app.Activity
    protected final void onStart() {
        super.onStart();
        keepAlive = false;
    }

    @Override // android.app.Activity
    protected final void onStop() {
        super.onStop();
        // The screen does not survive going to the background unless keepAlive was set after the
        // most recent onStart.
        if (!keepAlive) {
            finish();
        }
    }

    public final void showProgress(String title, String msg, DialogInterface.OnClickListener listener) {
        // A new dialog is made on each call and only the newest is kept in progressDialog, so
        // dismissProgress closes only that one. It is not cancelable, so Back leaves it open; the
        // neutral button (-3) closes it and reports the press to listener. The message gets
        // ResourceStrings2.footerText appended on a new line.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle(title);
        this.progressDialog.setMessage(msg + "\n" + ResourceStrings2.footerText);
        this.progressDialog.setButton(-3, getString(R.string.btn_cancel_2), listener);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
