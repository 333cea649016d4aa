/*
 * Shows the input method's settings screen, but first runs a permission chain and then sets up the
 * shared engine state. onCreate starts at requestDrawOverLays. On Android 9 only, it asks for the
 * overlay and then the write-settings permission through system screens, whose results come back
 * in onActivityResult. Every path ends in ensurePermissionsThenInit, which calls init once runtime
 * permissions are granted. init either hands off to ImeGuiderActivity or builds the preference
 * controller, loads settings and starts background work, including the migration in run and a
 * one-time backup restore; a stop finishes the activity unless a settings screen or
 * suppressFinishOnStop excuses it.
 */
package com.baidu.input;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import solvavo.CloudBackupTask;

import com.baidu.UpdateCheckTask;
import com.baidu.PermissionHandler;
import com.baidu.PermissionManager;
import com.baidu.SkinTheme;
import com.baidu.CrashLogTask;
import com.baidu.NetworkRequest;
import com.baidu.TextUtil;
import com.baidu.ToastHelper;
import com.baidu.input.pref.SettingsPreferenceController;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public final class ImeMainConfigActivity extends PreferenceActivity
        implements DialogInterface.OnClickListener, Runnable {
    /**
     * Title text size in sp and color of the first preference, captured once by onResume, with -1
     * meaning not yet captured; being static, they persist across instances within the process.
     */
    public static float titleTextSize = -1f;
    public static int titleTextColor = -1;

    /**
     * Read by init to decide whether to start the update check, which runs only while this is 0.
     */
    private int syncState;

    private SettingsPreferenceController preferenceHelper;
    private AlertDialog dialog;
    /**
     * Set true once init gets past the guider redirect, and false again in onDestroy.
     */
    public boolean active;
    /**
     * Lets one onStop pass without finishing: onStart clears it and onStop consumes it.
     */
    public boolean suppressFinishOnStop;
    /**
     * Set just before a system permission screen is launched and cleared in onActivityResult, so
     * the stop that screen causes does not finish this activity.
     */
    private boolean awaitingSettingsResult;

    /**
     * Request codes that let onActivityResult tell the overlay screen's result from the
     * write-settings screen's.
     */
    public final int overlayRequestCode = 1235;
    public final int writeSettingsRequestCode = 1236;


    private void reserved() {
    }

    
    /**
     * Builds a bit set: 1 when an enabled input method has package com.baidu.input_by, and 16 when
     * the secure default input method equals this package's ImeService component. For example,
     * enabled but not selected gives 1, while enabled and selected gives 17. A null enabled list
     * returns 0 before the default is checked.
     */
    private final int getImeState() {
        int s = 0;
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> l = m.getEnabledInputMethodList();
        if (l == null) {
            return 0;
        }
        for (short i = 0; i < l.size(); i++) {
            if ("com.baidu.input_by".equals(l.get(i).getPackageName())) {
                s |= 1;
                break;
            }
        }
        String im =  Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (im == null) {
            return s;
        } else if (im.equals(getPackageName() + "/com.baidu.input.ImeService")) {
            s |= 16;
            return s;
        }
        return s;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void ensurePermissionsThenInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PermissionManager.getInstance().requestPermissions(this, new PermissionHandler() {
                @Override
                public void onPermissionGranted() {
                    ImeMainConfigActivity.this.init();
                }

                @Override
                public void onPermissionDenied(String message) {
                    Toast.makeText(ImeMainConfigActivity.this.getApplicationContext(),
                            "拒绝权限可能导致输入法使用不正常" + message,
                            Toast.LENGTH_LONG).show();
                    ImeMainConfigActivity.this.finish();
                }
            });
        } else {
            init();
        }
    }

    /**
     * Loads the string tables, directories, screen config and app info before
     * ImeGlobals.initEngine, and builds the stat parameters after it.
     */
    public void init() {
        ResourceStrings2.loadStringTables(this, true);

        DeviceEnv.initDirectories(this);
        DeviceEnv.applyScreenConfig(getResources());
        DeviceEnv.initAppInfo(this);

        ImeGlobals.initEngine(this);

        DeviceEnv.buildStatParams(this);
        Intent i = getIntent();
        // Unless the caller passes checkimestate=false, a state of 0 or 1 opens ImeGuiderActivity
        // with that state and the caller's from and launchFrom extras, and this screen finishes
        // before any preference is built; states 16 and 17 continue.
        boolean g = i.getBooleanExtra("checkimestate", true);
        if (g) {
            int s = getImeState();
            switch (s) {
                case 0:
                case 1:
                    Intent it = new Intent(this, ImeGuiderActivity.class);
                    it.putExtra("state", s);
                    it.putExtra("from", i.getStringExtra("from"));
                    it.putExtra("launchFrom", i.getStringExtra("launchFrom"));
                    startActivity(it);
                    finish();
                    return;
                default:
                    break;
            }
        }

        preferenceHelper = new SettingsPreferenceController(this, (byte) 0);

        // If engine setup has not completed, a short notice from the string table is shown, but
        // setup carries on.
        if (!ImeGlobals.isInitDone) {
            Toast.makeText(this, ResourceStrings2.infoTexts[59], Toast.LENGTH_SHORT).show();
        }
        com.baidu.input.ime.ImeSettings.loadPreferences(this, true);
        ImeGlobals.updateConfig(false, false);

        active = true;

        ImeGlobals.isBusy = true;

        reserved();


        // When feature flag 1835 is set, this activity's run is posted to a Handler on the calling
        // thread, so the migration runs on a later message after init returns.
        if (ImeGlobals.featureFlags.readBoolean(1835)) {
            syncState = 0;

            Handler ha = new Handler();
            ha.postAtTime(this, 100);
        }

        DeviceEnv.initNetwork(this);

        // Records the current time in ImeGlobals.lastSaveTime and starts UpdateCheckTask, skipping
        // both while ImeGlobals.isInitializing is set.
        if ((syncState == 0) && (!ImeGlobals.isInitializing)) {
            ImeGlobals.lastSaveTime = System.currentTimeMillis();
            new UpdateCheckTask(this, false).start();
        }

        NetworkRequest.setContext(this);

        SkinTheme.setContext(this);

        new CrashLogTask().start();

        // One-time restore guarded by is_input in the ciku_input preferences. A background thread
        // copies the bundled baoyi_backup.zip asset to baidu/ime on external storage, waits one
        // second, restores it with CloudBackupTask if the file exists, and then sets the flag. An
        // exception is printed and leaves the flag unset, so the next init tries again.
        final SharedPreferences prefs = getSharedPreferences("ciku_input", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("is_input", false)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        TextUtil.copyAssetToFile(ImeMainConfigActivity.this, "baoyi_backup.zip",
                                Environment.getExternalStorageDirectory() + "/baidu/ime/baoyi_backup.zip");
                        Thread.sleep(1000);
                        String filename = Environment.getExternalStorageDirectory() + "/baidu/ime/baoyi_backup.zip";
                        File file = new File(filename);
                        if (file.exists()) {
                            CloudBackupTask cloudBackupTask = new CloudBackupTask(getApplicationContext());
                            cloudBackupTask.restore(filename);
                        }
                        prefs.edit().putBoolean("is_input", true).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        awaitingSettingsResult = false;

        switch (requestCode) {
            case overlayRequestCode:
                if (resultCode == 0) {
                    requestWriteSettings();
                    return;
                }
                break;
            case writeSettingsRequestCode:
                if (resultCode == 0) {
                    ensurePermissionsThenInit();
                    return;
                } else {
                    break;
                }
            default:
                return;
        }

        ToastHelper.show(this.getApplicationContext(), this.getString(R.string.system_error));
    }

    /**
     * Of the dialog buttons, only the neutral one acts, finishing the activity.
     */
    public final void onClick(DialogInterface d, int w) {
        switch (w) {
            case DialogInterface.BUTTON_NEUTRAL:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only starts the permission chain; all other setup waits for init.
     */
    protected final void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestDrawOverLays();
    }

    /**
     * Clears active and ImeGlobals.isBusy, dismisses any open dialog, flushes the feature flags if
     * they exist and releases the controller, which is null when init redirected to the guider or
     * never ran.
     */
    protected final void onDestroy() {
        super.onDestroy();

        active = false;
        ImeGlobals.isBusy = false;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (ImeGlobals.featureFlags != null) {
            ImeGlobals.featureFlags.flush(true);
        }

        if (preferenceHelper != null) {
            preferenceHelper.onDestroy();
            preferenceHelper = null;
        }

        System.gc();
    }

    protected final void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    
    public final boolean onPreferenceTreeClick(PreferenceScreen p, Preference x) {
        // Sets ImeGlobals.isKeySoundOn before the controller handles the click, then defers to
        // PreferenceActivity's default handling.
        ImeGlobals.isKeySoundOn = true;
        preferenceHelper.handlePreferenceClick(p, x);
        return super.onPreferenceTreeClick(p, x);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results on to the PermissionManager singleton, so the request made in
        // ensurePermissionsThenInit can complete.
        PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }

    protected final void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Captures the first preference's title style once per process. getTextSize is in pixels,
        // so dividing by scaledDensity gives sp: 48 px at a scaledDensity of 3 stores 16.
        if (titleTextColor == -1 && getPreferenceScreen() != null) {
            Preference p = getPreferenceScreen().getPreference(0);
            if (p != null) {
                View v = p.getView(null, null);
                TextView title = (TextView) v.findViewById(android.R.id.title);
                float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                titleTextSize = title.getTextSize() / scaledDensity;
                titleTextColor = title.getCurrentTextColor();
            }
        }

        if (preferenceHelper != null) {
            // With the controller built, a lastKeyCode of 5 or more calls
            // AccountLoginHelper.logoutIfLoggedIn before the preferences are refreshed.
            if (ImeGlobals.lastKeyCode >= 5) {
                com.baidu.util.AccountLoginHelper.logoutIfLoggedIn(ImeMainConfigActivity.this);
            }
            preferenceHelper.update();
        }
    }

    protected final void onStart() {
        super.onStart();
        // Each start clears the flag, so a suppression set earlier cannot carry over into a later
        // stop.
        suppressFinishOnStop = false;
    }

    protected final void onStop() {
        super.onStop();

        // A stop caused by the overlay or write-settings screen never finishes the screen.
        if (awaitingSettingsResult) {
            return;
        }

        if (suppressFinishOnStop) {
            suppressFinishOnStop = false;
            return;
        }

        // Any stop not excused above releases the controller and finishes the activity.
        if (preferenceHelper != null) {
            preferenceHelper.onDestroy();
        }

        finish();
    }

    
    /**
     * Runs from the Handler posted by init. It clears flag 1835 and flushes the flags before
     * either migration step. Each of two legacy files named in the string table, if present in
     * libDir, is exported into dataDir and imported into the engine while holding the
     * ImeGlobals.core lock, and then both the source and the intermediate file are deleted.
     */
    public final void run() {
        ImeGlobals.featureFlags.writeByte(1835, 0);
        ImeGlobals.featureFlags.flush(true);

        String fn = ImeGlobals.libDir + ResourceStrings2.infoTexts[36];
        File file = new File(fn);
        if (file.exists()) {
            String fo = ImeGlobals.dataDir + ResourceStrings2.infoTexts[36];
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlOldCpExport(fn, fo);
                ImeGlobals.core.PlPhraseImport(fo);
            }

            file.delete();

            File tmpFile = new File(fo);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        // Same steps for the second file, whose export is imported with PlImportWords.
        fn = ImeGlobals.libDir + ResourceStrings2.infoTexts[37];
        file = new File(fn);
        if (file.exists()) {
            String fo = ImeGlobals.dataDir + ResourceStrings2.infoTexts[37];
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlOldUeExport(fn, fo);
                ImeGlobals.core.PlImportWords(fo, 2);
            }

            file.delete();
            File tmpFile = new File(fo);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    public DragAndDropPermissions requestDragAndDropPermissions(DragEvent event) {
        return super.requestDragAndDropPermissions(event);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestDrawOverLays() {
        // The overlay check runs only on API 28 exactly; every other level skips both the overlay
        // and the write-settings screens and goes straight to ensurePermissionsThenInit. Without
        // overlay permission it opens the system screen for this package and waits for
        // onActivityResult, and with it it moves on to requestWriteSettings.
        if (android.os.Build.VERSION.SDK_INT
                != android.os.Build.VERSION_CODES.P) {
            ensurePermissionsThenInit();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            // 启动Activity让用户授权
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            awaitingSettingsResult = true;
            startActivityForResult(intent, overlayRequestCode);
            return;
        } else {
            requestWriteSettings();
        }
    }

    /**
     * 需要修改系统设置
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestWriteSettings() {
        // Below API 23 there is no write-settings grant, so it goes straight on. Otherwise, when
        // Settings.System.canWrite is false, it opens ACTION_MANAGE_WRITE_SETTINGS for this
        // package and marks awaitingSettingsResult, so the stop that follows is ignored.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ensurePermissionsThenInit();
            return;
        }
        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            awaitingSettingsResult = true;
            startActivityForResult(intent, writeSettingsRequestCode);
            return;
        } else {
            ensurePermissionsThenInit();
        }
    }
}
