/*
 * Coordinates an app update download (primary) with an optional dictionary download (secondary),
 * then launches the package installer. execute builds both DownloadTasks, splits progress 0-80 and
 * 80-100 when the secondary is ready, and attaches only the primary. onNotify chains the secondary
 * onto the primary's notification and hands a finished dictionary to DictInstallTask with this
 * object as its UiCallback2; toUI then deletes that file and starts the APK install. Both the
 * static and the global isBusy flags stay set from execute until finish.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.R;
import com.baidu.input.noti.NotiManager;

import java.io.File;

/***************************************************************************
 * 功能：下载安装之间关联的控制
 *
 **************************************************************************/
public class UpdateInstallTask extends BaseWorkerTask implements
    DialogInterface.OnClickListener, Task.TaskCallback, Task.NotifyListener, UiCallback2 {
  public static boolean isBusy = false;
  
  private Context context;
  
  private DownloadTask primaryTask;
  private DownloadTask secondaryTask;
  private DownloadTask.TaskInfo primaryInfo;
  private DownloadTask.TaskInfo secondaryInfo;
  private Task currentTask;
  
  public UpdateInstallTask(DownloadTask.TaskInfo primary,
      DownloadTask.TaskInfo secondary, Context context) {
    super(null, (byte) 0);
    primaryInfo = primary;
    secondaryInfo = secondary;
    this.context = context;
  }
  
  /**
   * Opens the downloaded APK at primaryInfo.path with the system installer; FLAG_ACTIVITY_NEW_TASK
   * is what allows starting it from a context that is not an activity.
   */
  private void installApk() {
    Uri data = Uri.fromFile(new File(primaryInfo.path));
    Intent i = new Intent();
    i.setAction(Intent.ACTION_VIEW);
    i.setDataAndType(data, "application/vnd.android.package-archive");
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    context.startActivity(i);
  }
  
  @Override
  public Intent createIntent(Task task, int state) {
    // Only state 3 on a task that is not paused produces an intent, which opens the sub-config
    // screen with settype 6.
    if (state != 3) return null;
    if (task.isPaused()) {
      return null;
    } else {
      Intent install = new Intent();
      install.setClass(context, ImeSubConfigActivity.class);
      install.putExtra("settype", (byte) 6);
      install.putExtra("title", context.getString(R.string.res_download_manager));
      return install;
    }
  }
  // 某任务获准使用系统通知栏时回调，弹出确认框
  @Override
  public void fillDialog(Task task, ConfirmDialog dlg) {
    // currentTask remembers which download the dialog belongs to, so that onClick can act on it.
    currentTask = task;
    if (task == primaryTask) {
      dlg.showConfirmDialog(
          context.getString(R.string.update_install_strat_confirm), this);
      return;
    }
    
    if (task == secondaryTask) {
      dlg.showConfirmDialog(
          context.getString(R.string.dict_install_start_confirm), this);
      return;
    }
  }
  @Override
  protected void execute() {
    try {
      com.baidu.input.pub.ImeGlobals.isBusy = true;
      isBusy = true;
      primaryTask = new DownloadTask();
      primaryTask.setListener(this);
      primaryTask.setInfo(primaryInfo, context.getString(R.string.res_download_manager));
      secondaryTask = new DownloadTask();
      secondaryTask.setListener(this);
      secondaryTask.setInfo(secondaryInfo, context.getString(R.string.update_manager));
      if (secondaryTask.isReady()) {
        primaryTask.setProgressRange(0, 80);
        secondaryTask.setProgressRange(80, 100);
      }
      primaryTask.attach(context, this, 51, null);
      primaryTask.setTaskKey(51);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
  }
  public void finish() {
    com.baidu.input.pub.ImeGlobals.isBusy = false;
    isBusy = false;
  }
  @Override
  public void onClick(DialogInterface arg0, int which) {
    // Confirming for the primary cancels it and ends without installing; confirming for the
    // secondary cancels the dictionary and installs the APK at once. Other buttons do nothing.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (currentTask == primaryTask) {
        primaryTask.cancel();
        finish();
        return;
      }
      if (currentTask == secondaryTask) {
        secondaryTask.cancel();
        installApk();
        primaryTask.updateNotification(3);
        finish();
        return;
      }
    }
  }
  @Override
  public boolean onNotify(Task task, int state) {
    // Returns true for states other than 3, for the primary once it has ended, and for unknown
    // tasks; returns false while the secondary is being chained or handled.
    if (state != 3) return true;
    if (task == primaryTask) {
      if (task.isPaused()) {
        // A ready secondary is attached reusing the primary's notification; otherwise the APK is
        // installed immediately.
        if (secondaryTask.isReady()) {
          secondaryTask.attach(context, this, 51, task
              .getNotification());
          secondaryTask.setTaskKey(51);
          return false;
        }
        installApk();
        primaryTask.updateNotification(3);
      }
      finish();
      return true;
    }
    if (task == secondaryTask) {
      if (task.isPaused()) {
        // 词库下载完毕直接安装
        DictInstallTask installTask = new DictInstallTask(this,
            2, 8,
            secondaryInfo.path, context);
        installTask.start();
      } else {
        installApk();
        primaryTask.updateNotification(3);
        finish();
      }
      return false;
    }
    return true;
  }
  @Override
  public void toUI(int taskid, int arg) {
    // An arg of 1 means the dictionary install succeeded and removes type-11 notifications,
    // creating and loading NotiManager first if needed. The dictionary file is deleted and the APK
    // install starts whatever arg holds.
    if (taskid == 2) {
      if (arg == 1) {
        if (com.baidu.input.pub.ImeGlobals.notiManager == null) {
          com.baidu.input.pub.ImeGlobals.notiManager = new NotiManager(
              context.getApplicationContext());
          com.baidu.input.pub.ImeGlobals.notiManager.loadRecords();
        }
        com.baidu.input.pub.ImeGlobals.notiManager.removeByType(
            11, 0, null);
      }
      File file = new File(secondaryInfo.path);
      if (file.exists()) file.delete();
      installApk();
      primaryTask.updateNotification(3);
      finish();
    }
  }
}
