/*
 * Base for the emoji store views; it drives per-resource download tasks of kind 2 and mirrors them
 * on the DownloadButton kept in the resource's attachment field. startDownload and cancelDownload
 * create or drop the task and set the button state. onNotify receives task callbacks and posts the
 * button and toast updates to the view's thread. After completion it installs the package and
 * registers it with the shared EmojiManager.
 */
package com.baidu.input.layout.store.emoji;

import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.EmojiManager;
import com.baidu.Task;
import com.baidu.input.R;
import com.baidu.input.layout.widget.DownloadButton;
import com.baidu.input.pub.ImeGlobals;

public abstract class AbsEmojiLayout extends RelativeLayout implements Task.NotifyListener {
  protected EmojiPanelLayout host;

  public AbsEmojiLayout(EmojiPanelLayout host) {
    super(host.getActivity());
    this.host = host;
  }

  public abstract void clean();

  protected void cancelDownload(EmojiResource res) {
    if (res == null) return;

    Task task = res.getTask((byte) 2);
    if (task == null) return;

    res.removeTask((byte) 2);
    Toast.makeText(getContext(), res.name + getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
    // After a cancel the button shows 1 when the resource is already installed (state 3) and 0
    // otherwise.
    if (res.attachment != null) ((DownloadButton) res.attachment).setState(res.state == 3 ? 1 : 0);
  }

  public abstract void update();

  @Override
  public boolean onNotify(Task task, final int status) {
    final EmojiResource resource = (EmojiResource) task.getTag();
    final DownloadButton button = (DownloadButton) resource.attachment;
    post(new Runnable() {
      @Override
      public void run() {
        if (status != 3) {
          if (button != null) button.setProgress(task.getProgress());
        } else {
          if (button != null) button.setState(task.isPaused() ? 1 : 0);
          if (task.isPaused()) Toast.makeText(getContext(), resource.name + getResources().getString(R.string.emoji_download_complete), Toast.LENGTH_SHORT).show();
        }
      }

    });

    // Install and registration run on the thread that delivered the callback, not inside the
    // posted runnable; the EmojiManager is created once with the application context.
    if (status == 3 && task.isPaused()) {
      resource.installResource();
      resource.refreshState();
      if (ImeGlobals.syncHelper == null) ImeGlobals.syncHelper = new EmojiManager(getContext().getApplicationContext());
      ImeGlobals.syncHelper.addEmojiGroup(getContext(), resource.uid, false, false);
    }
    return false;
  }

  protected void startDownload(EmojiResource resource) {
    if (resource == null) return;

    resource.obtainTask((byte) 2, AbsEmojiLayout.this);
    if (resource.attachment != null) ((DownloadButton) resource.attachment).setState(2);
  }
}
