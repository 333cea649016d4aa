/*
 * Turns an incoming intent into one install, update or settings task object and holds it while the
 * screen is visible. onCreate first prepares shared state: string tables, directories, screen
 * config, app info, the network context and the engine. It then derives a mode byte from the
 * intent's action, extras or data suffix, and builds one task class per mode. A missing intent or
 * a mode with no case finishes the activity at once. onStart and onStop bracket a full wake lock,
 * and onStop also calls clean() on the task and finishes, so the activity never survives being
 * hidden.
 */
package com.baidu.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.baidu.AbsInstallDialog;
import com.baidu.UpdateDownloadDialog;
import com.baidu.UpdateCheckDialog;
import com.baidu.GramUpdateDialog;
import com.baidu.UpdatePackageInstaller;
import com.baidu.CellDownloadDialog;
import com.baidu.UpgradeFreqDialog;
import com.baidu.ReduceDialog;
import com.baidu.ProgressAlertDialog;
import com.baidu.ResetSettingsDialog;
import com.baidu.ExportDialog;
import com.baidu.FeedbackDialog;
import com.baidu.FileBrowserDialog;
import com.baidu.InputTypeInstaller;
import com.baidu.ResourceUpdateDialog;
import com.baidu.ConfirmDialog;
import com.baidu.InstallConfirmDialog;
import com.baidu.ThemeInstaller;
import com.baidu.UpdateDialog;
import com.baidu.CellVersionDialog;
import com.baidu.ThemeInstallTask;
import com.baidu.NetworkRequest;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.DeviceEnv;
import com.umeng.analytics.MobclickAgent;

/**
 * 按意图类型创建对应的安装/更新任务
 */
final  public class ImeUpdateActivity extends Activity
{
    /**
     * The single task built in onCreate. It stays null when the intent is missing or the mode has
     * no case, which is why onStop checks it before calling clean().
     */
    private AbsInstallDialog task;
    /**
     * Created fresh in each onStart, then released and cleared in onStop, so at most one lock is
     * held at a time.
     */
    private PowerManager.WakeLock wakeLock;
    
    @Override
    protected final void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setTitle("");
        
        // All setup runs before the intent is read, so every branch below starts from the same
        // initialised state.
        ResourceStrings2.loadStringTables(this, true);
        DeviceEnv.initDirectories(this);
        DeviceEnv.applyScreenConfig(getResources());
        DeviceEnv.initAppInfo(this);

        // The network context is set only when none is present, so a context already set by
        // another component is kept.
        if (NetworkRequest.isContextMissing())
        {
            NetworkRequest.setContext(this);
        }
        
        ImeGlobals.initEngine(this);
        
        // Both paths stay null unless the branches below fill them, and several tasks receive them
        // as they are.
        String localPath = null, netPath = null;
        byte mode = 0;
        Intent intent = getIntent();
        
        if (intent != null) 
        {
            // The install action carries only the option extra. A value of 1 selects mode 1; any
            // other value gives mode 0, which reaches the default case and finishes. Both paths
            // stay null on this route.
            if("com.baidu.input.action.INSTALL".equals(intent.getAction()))
            {
                mode = intent.getIntExtra("option",0x00) == 1 ?
                       (byte) 1 : (byte) 0;
            }
            else
            {
                // Other actions name a local file through the name extra and may give the mode
                // directly through the type byte extra.
                localPath = intent.getStringExtra("name");
                mode = intent.getByteExtra("type", (byte) 0);
                
                // With no type extra, the mode comes from the data URI. Suffix index 1, 8 or 11
                // maps to mode 4, 6 or 5; any other index leaves mode 0, and the activity
                // finishes.
                if (mode == 0)
                {
                    netPath = intent.getDataString();

                    if (netPath != null)
                    {
                        // 根据文件后缀决定任务类型
                        switch (ResourceStrings2.findSuffixIndex(netPath))
                        {
                            case 1:
                                mode = 4;
                                break;
                            case 8:
                                mode = 6;
                                break;
                            case 11:
                                mode = 5;
                                break;
                        }
                    }
                }
                else
                {
                    // When the type is given explicitly, the remote path comes from the dlink
                    // extra instead of the data URI.
                    netPath = intent.getStringExtra("dlink");
                }                
            }

            // Each mode builds exactly one task from the extras it needs. The defaults below apply
            // when an extra is absent.
            switch(mode)
            {
                case 10:
                {
                    task = new UpdateCheckDialog(this);
                }
                break;
                case 2:
                {
                    task = new ProgressAlertDialog(this);
                }
                break;
                case 3:
                {
                    task = new CellVersionDialog(this);
                }
                break;
                case 4:
                {
                    // Modes 4 and 5 read the same two flags, with exhibit defaulting to false and
                    // ask to true, and differ only in the task class.
                    boolean show = intent.getBooleanExtra("exhibit", false);
                    boolean ask = intent.getBooleanExtra("ask", true);

                    task = new ThemeInstaller(this, netPath, localPath, show, ask);
                }
                break;
                case 5:
                {
                    boolean show = intent.getBooleanExtra("exhibit", false);
                    boolean ask = intent.getBooleanExtra("ask", true);

                    task = new ThemeInstallTask(this, netPath, localPath, show, ask);
                }
                break;
                case 1:
                {
                    int from = intent.getIntExtra("from", 0);
                    // Mode 1 splits on the background extra. When it is true, the task gets only
                    // the from value. Otherwise the package installer also gets bi_ver (default
                    // -1), netPath and from_apk; netPath is null when the mode came from the
                    // install action.
                    if (intent.getBooleanExtra("background",false))
                    {
                        task = new GramUpdateDialog(this, from);                       
                    }
                    else
                    {
                        int biVer = intent.getIntExtra("bi_ver", -1);
                        boolean fromApk = intent.getBooleanExtra("from_apk", false); 
                        task = new UpdatePackageInstaller(this, biVer, netPath, fromApk, from);
                    }
                    
                }
                break;                
                case 6:
                {
                    task = new CellDownloadDialog(this, netPath, localPath); 
                }
                break;
                case 7:
                {
                    boolean fromKeyboard = intent.getBooleanExtra("from_keyboard", false);
                    boolean auto = intent.getBooleanExtra("auto", false);
                    // When the token extra is absent, null is passed on.
                    String clientInfo = intent.getStringExtra("token");
                    task = new UpdateDialog(this, fromKeyboard, auto, clientInfo);
                }
                break;  
                case 8:
                {
                    // Modes 8, 11 and 12 all take restype, default 1, together with the local path
                    // from the name extra.
                    byte resType = intent.getByteExtra("restype", (byte) 1);
                    
                    task = new FileBrowserDialog(this, resType, localPath);
                }
                break;
                case 11:
                {
                    byte resType = intent.getByteExtra("restype", (byte) 1);
                    task = new ExportDialog(this, resType, localPath);
                }
                break;
                case 12:
                {
                    byte resType = intent.getByteExtra("restype", (byte) 1);
                    
                    task = new InstallConfirmDialog(this, resType, localPath);
                }
                break;
                case 15:
                {
                    task = new FeedbackDialog(this);
                }
                break;
                case 14:
                {
                    task = new ReduceDialog(this);
                }
                break;
                case 13:
                {
                    task = new ResetSettingsDialog(this);
                }
                break;                
                case 9:
                {
                    task = new  ResourceUpdateDialog(this);
                }
                break;
                case 18:
                {
                    // The task_key default differs by mode: 0 here, -1 for mode 19 and 102 for
                    // mode 17.
                    int taskKey = intent.getIntExtra("task_key", 0);
                    
                    task = new ConfirmDialog(this, taskKey);
                }
                break;
                case 19:
                {
                    task = new InputTypeInstaller(this, intent.getIntExtra("task_key", -1));
                }
                break;
                case 20:
                {
                    task = new UpgradeFreqDialog(this);
                }
                break;
                case 17:
                {
                	// dlink is read again here; on this route it is the same value netPath already
                	// holds, because mode 17 can only come from an explicit type extra.
                	String url = intent.getStringExtra("dlink");
                	int taskMode = intent.getIntExtra("task_key", 102);
                	task = new UpdateDownloadDialog(this, url, taskMode);
                }
                break;
                default:
                {
                    // Unknown modes close the activity with task left null. This includes 0 from
                    // an unmatched suffix or a non-1 install option.
                    finish();
                }
                break;
            }
        }
        else
        {
            // With no intent there is no task, and the activity closes.
            finish();
        }
        
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Analytics pause and resume are paired with the lifecycle, so each visible period is
        // counted as one session.
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // A full wake lock tagged ime_update keeps the screen and CPU on while this screen is in
        // the foreground.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK,
                "ime_update");
        wakeLock.acquire();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        if(wakeLock != null)
        {
            // The lock is released before the task cleans up. The field is cleared so that a later
            // onStart builds a fresh lock.
            wakeLock.release();
            wakeLock = null;
        }
        if(task != null)
        {
            // The task is cleaned and the activity finished on every stop, so leaving the screen
            // ends the task rather than pausing it.
            task.clean();
        }
        finish();
    }
}
