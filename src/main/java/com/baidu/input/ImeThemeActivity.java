/*
 * Shows a skin and theme picker built entirely in code. onCreate accepts only an intent whose
 * "key" extra is 48424; it then lays out a tab bar, a content area and a bottom button and picks a
 * start tab. onStart shows a progress dialog and starts run() on a new thread, which prepares
 * files and ThemeManager and then posts back to fill the content view for currentTab. Tabs 1 and 2
 * are the skin and theme lists: the bottom button goes one level deeper (1→3, 2→4, 3→5) and Back
 * goes one level up, finishing from a list tab. Screen metrics and themeCacheInUse are static, and
 * the theme caches are released in releaseAll only while that flag is false.
 */
package com.baidu.input;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.theme.AbsThemeView;
import com.baidu.input.theme.DetailView;
import com.baidu.input.theme.SelectSkinView;
import com.baidu.input.theme.SelectThemeView;
import com.baidu.input.theme.StoreSkinView;
import com.baidu.input.theme.StoreThemeView;
import com.baidu.input.theme.TabView;
import com.baidu.input.theme.ThemeEntry;
import com.baidu.input.theme.ThemeManager;
import com.baidu.input.theme.ThumbnailAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 主题activity
 */
public final class ImeThemeActivity extends Activity implements View.OnClickListener, Runnable
{
    //=======================
    // Members: Data
    //=======================
    public static String[] themeParseStrings;
    /**
     * Set true by onCreate for an accepted intent and false by finish(); because finish() runs
     * before onStop calls releaseAll, a finishing activity normally releases the theme caches.
     */
    private static boolean themeCacheInUse;

    /**
     * currentTab<br>
     * 1: 选择皮肤页面<br>
     * 2: 选择主题页面<br>
     * 3: 更多皮肤<br>
     * 4: 更多主题<br>
     * 5: 皮肤详情<br>
     */
    private int currentTab;

    //===========
    // Members
    //============

    /** 显示屏宽度. */
    public static int screenWidth;

    /** 显示屏高度. */
    public static int screenHeight;

    /** 屏幕密度. */
    public static float density;

    /** 皮肤路径. */
    public String skinPath;

    /** 皮肤名称. */
    public String skinName;

    public boolean resumeAllowed = true;

    /** 加载完成标志. */
    public boolean finishedLoading = false;
    /**
     * rootLayout stacks the tab bar, contentLayout and the bottom button; contentLayout holds only
     * the current tab's view.
     */
    private LinearLayout rootLayout;
    private LinearLayout contentLayout;

    /** 当前显示皮肤、主题的View. */
    private AbsThemeView currentView;

    /**
     * Each page view is created on first visit, reused on later visits, and dropped in releaseAll.
     */
    private SelectThemeView selectThemeView;
    private StoreThemeView storeThemeView;
    private SelectSkinView selectSkinView;
    private StoreSkinView storeSkinView;
    private DetailView detailView;
    private TabView tabView;
    private TextView bottomButton;
    private ProgressDialog progressDialog;
    /**
     * Created on the main thread with the activity, so the loader thread can post UI work back
     * through it.
     */
    Handler handler = new Handler();


    //================
    // Mtds in a way
    //================

    /**
     * [获取实际选中下标]<BR>
     *
     * @param nextLevel nextLevel
     * @return mapTabIndex int
     */
    private int mapTabIndex(boolean nextLevel)
    {
        // Maps the current tab to the next one: deeper goes 1→3, 2→4, 3→5, and up goes 1 or 2→0,
        // 3→1, 4→2, 5→3. Any pair not listed keeps the tab as it is, e.g. deeper from 4 stays 4. A
        // result of 0 makes updateContentView finish the activity.
        if (nextLevel)
        {
            switch (currentTab)
            {
                case 1:
                    return (3);

                case 2:
                    return (4);

                case 3:
                    return (5);
            }
        }
        else
        {
            switch (currentTab)
            {
                case 1:
                case 2:
                    return (0);

                case 3:
                    return (1);

                case 4:
                    return (2);

                case 5:
                    return (3);
            }
        }

        return (currentTab);
    }

    /**
     * [根据状态建立View]<BR>
     * 根据类型建立界面显示皮肤主题
     */
    private final void updateContentView()
    {
        // A posted update that arrives after finish() has started does nothing.
        if (isFinishing())
            return;

        contentLayout.removeAllViews();
        String tabSkin = getString(R.string.tabSkin);
        String tabTheme = getString(R.string.tabTheme);
        AbsThemeView contentView;
        String tabMoreSkin = getString(R.string.more_skin);
        String tabMoreTheme = getString(R.string.more_theme);

        switch (currentTab)
        {
            case 1:
            {
                // Only the two list tabs record value 22, so onCreate can reopen the last list tab
                // when the intent gives no index.
                ImeGlobals.featureFlags.writeByte(22, 1);
                rootLayout.setBackgroundColor(0xffdddddf);
                tabView.setTab(tabSkin, tabTheme, 2);
                bottomButton.setText(R.string.myresource);
                bottomButton.setVisibility(View.VISIBLE);
                if (selectSkinView == null)
                    selectSkinView = new SelectSkinView(this);
                contentView = selectSkinView;
            }
            break;

            case 2:
            {
                ImeGlobals.featureFlags.writeByte(22, 2);
                rootLayout.setBackgroundColor(0xffebebed);
                tabView.setTab(tabSkin, tabTheme, 1);
                bottomButton.setText(R.string.skin_setCustomTheme);
                bottomButton.setVisibility(View.VISIBLE);
                if (selectThemeView == null)
                    selectThemeView = new SelectThemeView(this);
                contentView = selectThemeView;
            }
            break;

            case 3:
            {
                rootLayout.setBackgroundColor(0xffdddddf);
                tabView.setTab(tabMoreSkin);
                bottomButton.setVisibility(View.GONE);
                if (storeSkinView == null)
                    storeSkinView = new StoreSkinView(this);
                contentView = storeSkinView;
            }
            break;

            case 4:
            {
                rootLayout.setBackgroundColor(0xffdddddf);
                tabView.setTab(tabMoreTheme);
                bottomButton.setVisibility(View.GONE);
                if (storeThemeView == null)
                    storeThemeView = new StoreThemeView(this);
                contentView = storeThemeView;
            }
            break;
            case 5:
            {
                rootLayout.setBackgroundColor(0xffdddddf);
                // Tab 5 can only be reached from tab 3 through mapTabIndex, so storeSkinView has
                // been created by this point.
                ThemeEntry skin = storeSkinView.getSkin();
                tabView.setTab(skin.name);
                bottomButton.setVisibility(View.GONE);
                if (detailView == null)
                    detailView = new DetailView(this);
                detailView.setInfo(skin);
                contentView = detailView;
            }
            break;
            default:
            {
                // Tab 0, reached by going back from a list tab, and any other value close the
                // activity.
                finish();
                return;
            }
        }

        // The previous view's clean() runs before the new one is installed, and update() runs only
        // after it has been added to the layout.
        if (currentView != null)
            currentView.clean();
        currentView = contentView;

        LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        contentLayout.addView(currentView, contentParam);
        tabView.postInvalidate();
        rootLayout.requestLayout();
        currentView.update();
    }

    /**
     * [释放资源]<BR>
     * 释放界面显示
     */
    private void releaseAll()
    {

        // Drops every view reference so the activity's views can be collected; the shared theme
        // and thumbnail caches are kept while another start has marked them in use.
        if (rootLayout != null)
            rootLayout.removeAllViews();
        selectThemeView = null;
        storeThemeView = null;
        selectSkinView = null;
        storeSkinView = null;
        detailView = null;
        tabView = null;
        bottomButton = null;
        rootLayout = null;
        contentLayout = null;
        if (!themeCacheInUse) {
            ThemeManager.release();
            ThumbnailAdapter.release();
        }
        System.gc();
    }

    /**
     * [切换页面]<BR>
     * nextLevel为true表示切到下一级页面
     *
     * @param nextLevel nextLevel
     */
    public final void changeView(boolean nextLevel)
    {
        // 临时目录检查
        DeviceEnv.initDirectories(this);

        // 初始化完成检查
        if (!ImeGlobals.isInitDone)
        {
            Toast.makeText(this, getString(R.string.init_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        currentTab = mapTabIndex(nextLevel);
        updateContentView();
    }

    public void dismissProgress()
    {
        // Safe to call repeatedly; the reference is cleared so a later showProgressDialog creates
        // a new dialog.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void finish()
    {
        // The static flag is cleared before finishing so the onStop that follows releases the
        // caches in releaseAll.
        themeCacheInUse = false;
        super.finish();
    }

    /**
     * [点击View事件]<BR>
     *
     * @param tabIndex tabIndex
     */
    public final void handleTabClick(int tabIndex)
    {
        // 临时目录检查
        DeviceEnv.initDirectories(this);

        // 初始化完成检查
        if (!ImeGlobals.isInitDone)
        {
            Toast.makeText(this, getString(R.string.init_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        // Tab 1 or 2 switches list and rebuilds the view only when it differs from the current
        // one; any other index behaves like Back.
        switch (tabIndex)
        {
            case 1:
            case 2:
            {
                if (currentTab != tabIndex)
                {
                    currentTab = tabIndex;
                    updateContentView();
                }
                break;
            }

            default:
            {
                changeView(false);
                break;
            }
        }
    }

    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The custom theme is refreshed on RESULT_OK or when the returned intent's action is the
        // string "false".
        if (resultCode == RESULT_OK || (data != null && "false".equals(data.getAction())))
        {
            selectThemeView.setCustomTheme();
        }
    }

    /** {@inheritDoc} */

    public void onClick(View v)
    {
        // The bottom button only goes deeper when upgradeStatus is positive; otherwise it shows
        // info text 40 and stays.
        DeviceEnv.initNetwork(this);
        if (ImeGlobals.upgradeStatus <= 0)
        {
            Toast.makeText(this, ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        changeView(true);
    }

    public final void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The static metrics are refreshed here, isLocked is true only in portrait, and the
        // current view is told to lay itself out again.
        DeviceEnv.applyScreenConfig(getResources());

        final DisplayMetrics dMetrics = getResources().getDisplayMetrics();
        density = dMetrics.density;
        screenWidth = dMetrics.widthPixels;
        screenHeight = dMetrics.heightPixels;
        ImeGlobals.isLocked = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        if (currentView != null)
            currentView.update();
    }

    /** {@inheritDoc} */

    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any intent whose "key" extra is not 48424, including one without it, finishes the
        // activity before any UI is built.
        if (intent.getIntExtra("key", 0) != 48424)
            finish();
        else
        {
            themeCacheInUse = true;
            ImeGlobals.featureFlags.incrementSecondaryShort((short) 200);

            ResourceStrings2.loadStringTables(this, true);

            // 临时目录检查
            DeviceEnv.initDirectories(this);

            // 初始化完成检查
            if (!ImeGlobals.isInitDone)
            {
                Toast.makeText(this, getString(R.string.init_hint), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // 没有Title
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // 当前标签，皮肤路径，皮肤名称初始化
            currentTab = intent.getIntExtra("index", 0);
            // An index of 0 or a missing index resumes the tab saved under value 22, and anything
            // outside 1–4 falls back to tab 1, since tab 5 needs a skin chosen in tab 3.
            if (currentTab == 0)
            {
                currentTab = ImeGlobals.featureFlags.readByte(22);
            }
            if (currentTab <= 0 || currentTab > 4)
                currentTab = 1;

            SharedPreferences prefs = getSharedPreferences(getPackageName()+ "_preferences",0);
            // Skin path and name come from the "SKT1" preferences, both defaulting to the default
            // skin string.
            skinPath = prefs.getString("SKT1", getString(R.string.default_skin));
            skinName = prefs.getString("SKT1_name", getString(R.string.default_skin));

            final DisplayMetrics dMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
            // The static metrics are set here and updated later in onConfigurationChanged; the
            // bottom button height below depends on density.
            density = dMetrics.density;
            screenWidth = dMetrics.widthPixels;
            screenHeight = dMetrics.heightPixels;

            RelativeLayout root = new RelativeLayout(this, null);
            ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);

            // 总体竖行布局
            rootLayout = new LinearLayout(this, null);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setBackgroundColor(0xffdddddf);

            LinearLayout.LayoutParams param;
            // 皮肤、主题、布局
            tabView = new TabView(this, null);
            // The tab bar starts without labels; updateContentView sets them once loading has
            // finished.
            tabView.setTab(null, null, 0);

            // 添加皮肤、主题、布局
            rootLayout.addView(tabView);

            // 中间主体
            contentLayout = new LinearLayout(this, null);

            // 界面主体
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Weight 1 lets the content area take all the height left between the tab bar and the
            // bottom button, which is 42 × density pixels tall, e.g. 84 px at density 2.
            rootLayout.addView(contentLayout, param);

            // 底部资源按钮
            bottomButton = new TextView(this);
            bottomButton.setTextColor(0xffffffff);
            bottomButton.setTextSize(16);
            bottomButton.setGravity(Gravity.CENTER);
            bottomButton.setBackgroundResource(R.drawable.thememenu_bottom);
            bottomButton.setVisibility(View.VISIBLE);
            bottomButton.setOnClickListener(this);
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    (int) (42 * density), 0);
            rootLayout.addView(bottomButton, param);

            root.addView(rootLayout, rootParam);

            // 半透明遮罩
            if (ImeSettings.hasFlag32)
            {
                View mask = new View(this, null);

                // The full-size view with a half-alpha black colour is added after rootLayout, so
                // it is drawn on top of the whole picker while ImeSettings.hasFlag32 is set.
                mask.setBackgroundColor(0x7f000000);
                root.addView(mask, rootParam);
            }

            // 设置界面显示
            setContentView(root);
        }
    }
    //>> End of onCreate() >> }]

    /** {@inheritDoc} */

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed on key down so the default action does not finish the activity;
        // navigation happens on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    /** {@inheritDoc} */

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back goes up one level, and from a list tab this finishes the activity through
            // updateContentView.
            changeView(false);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /** {@inheritDoc} */

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu item acts as refresh on the store skin page: the hint time is reset to 0 before
        // the data is requested again.
        if (currentTab == 3 && currentView == storeSkinView)
        {
            ImeGlobals.lastHintTime = 0;
            storeSkinView.requestData();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /** {@inheritDoc} */

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt on every open, and only the store skin page gets a refresh item;
        // returning false elsewhere keeps the menu hidden.
        menu.clear();
        if (currentTab == 3 && currentView == storeSkinView)
        {
            menu.add(0, 0, 0, R.string.fresh);
            return super.onPrepareOptionsMenu(menu);
        }

        return false;
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected void onStart()
    {
        super.onStart();

        // Every start clears finishedLoading and starts a new loader thread behind a progress
        // dialog that cannot be cancelled.
        finishedLoading = false;
        showProgressDialog((byte)49, false, null);
        new Thread(this).start();
    }

    protected final void onStop()
    {
        super.onStop();

        // A stop while finishedLoading is still false finishes the activity; a finishing activity
        // then cleans its view, dismisses the dialog, releases everything and resets two global
        // flags.
        if (!finishedLoading && !isFinishing())
            finish();
        if (isFinishing())
        {
            if (currentView != null)
            {
                currentView.clean();
                currentView = null;
            }
            dismissProgress();
            releaseAll();
            ImeGlobals.isKeySoundOn = true;
            ImeGlobals.isAutoCorrect = true;
        }
    }

    /**
     * Runs on the background thread started by onStart. After a 20 ms pause it reads the parse
     * strings once into the static cache, makes sure the directories exist and copies temp files.
     * It then initialises ThemeManager before posting UI work back to the main thread.
     */
    public void run()
    {
        try
        {
            Thread.sleep(20);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (themeParseStrings == null)
            themeParseStrings = FileHelper.readStringList(this, "themeparse");

        // 临时目录检查
        DeviceEnv.initDirectories(this);

        File dir = new File(ResourceStrings2.fileNames[39]);
        if (!dir.exists())
            dir.mkdir();

        FileHelper.copyTempFiles(this);
        ThemeManager.init(this);

        // When boolean 1880 is set, a ThemeManager cleanup runs and the flag is cleared, so it
        // happens once per setting.
        if (ImeGlobals.featureFlags.readBoolean(1880))
        {
            ThemeManager.cleanup();
            ImeGlobals.featureFlags.writeBoolean(1880, false);
        }

        // View building must happen on the main thread, so it is posted; if the activity started
        // finishing meanwhile, resources are released instead.
        handler.post(new Runnable() {
            public void run()
            {
                if (!isFinishing())
                {
                    dismissProgress();
                    updateContentView();
                }
                else
                    releaseAll();
            }
        });
    }

    public final void showProgressDialog(byte titleTextCode, boolean cancelable,
            DialogInterface.OnDismissListener onDismissListener)
    {
        // An open dialog is kept, so overlapping calls never stack two dialogs; the title is
        // always info text 42 and the message comes from the given code.
        if (progressDialog != null && progressDialog.isShowing())
            return;

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(ResourceStrings2.infoTexts[42]);
        progressDialog.setMessage(ResourceStrings2.getInfoText(titleTextCode));
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnDismissListener(onDismissListener);
        progressDialog.show();
    }
}
