/*
 * Base of the notified background jobs. A subclass implements start(), stop() and
 * buildNotification(), and reports through onStarted(), updateProgress() and onFinished(), which
 * become notification states 1, 2 and 3. Each state goes to an optional NotifyListener that can
 * veto it, then to updateNotification(). While a Context is attached, updateNotification() posts
 * the subclass's notification with a tap intent. setTaskKey() registers with TaskManager, which
 * may start the task at once or queue it; onFinished() and cancel() unregister it.
 */
package com.baidu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.input.ImeUpdateActivity;

public abstract class Task implements UiCallback
{
    public static interface NotifyListener
    {
        boolean onNotify(Task task, int i);
    }

    public static interface TaskCallback
    {
        Intent createIntent(Task task, int i);
        void fillDialog(Task task, ConfirmDialog primaradialog);
    }

    private NotifyListener listener;
    private TaskCallback callback;
    private boolean attached;
    private Context context;
    private int notificationId;
    private NotificationManager notificationManager;
    private Notification notification;
    protected String statusText;
    /**
     * Set from onFinished's argument, so after state 3 it holds the success flag.
     */
    private boolean paused;
    private int key;
    private Object tag;
    private Intent contentIntent;
    private int progress;
    private int minPercent;
    private int maxPercent;

    public Task()
    {
        super();
        minPercent = 0;
        maxPercent = 100;
        progress = 0;
        paused = false;
    }

    private void notifyListener(int state)
    {
        // With no listener every state updates the notification; a listener returning false
        // suppresses that update.
        if(listener != null ? listener.onNotify(this, state) : true)
            updateNotification(state);
    }

    /**
     * Maps 0-100 into minPercent-maxPercent, clamping values below 0 and at or above 100. With a
     * range of 20-60, 50 gives 50*40/100 + 20 = 40.
     */
    private int mapProgress(int percent)
    {
      int result;
      if(percent < 0)
      {
          result = minPercent;
      } else
      {
          if(percent >= 100)
            result = maxPercent;
          else
            result = (percent * (maxPercent - minPercent)) / 100 + minPercent;
      }
      return result;
    }

    protected abstract Notification buildNotification(Context context1, int i, Notification notification1);

    /**
     * Only the first call takes effect, and a null context throws. If the key is already
     * registered, the tap intent to ImeUpdateActivity is built here, because setTaskKey builds it
     * only when attached.
     */
    public final synchronized void attach(Context context1, TaskCallback taskcallback, int i, Notification notification1)
    {
        if(attached)
            return;
        if(context1 == null)
        {
            throw new NullPointerException();
        } else
        {
            context = context1;
            callback = taskcallback;
            notificationManager = (NotificationManager)context.getSystemService("notification");
            notificationId = i;
            notification = notification1;
            attached = true;
        }
        if(TaskManager.hasTask(key))
        {
            contentIntent = new Intent(context, ImeUpdateActivity.class);
            contentIntent.putExtra("key", 48424);
            contentIntent.putExtra("type", (byte)18);
            contentIntent.putExtra("task_key", key);
        }
    }

    public void dispatchResult(ConfirmDialog confirmDialog)
    {
        if(callback != null)
            callback.fillDialog(this, confirmDialog);
    }

    public void setListener(NotifyListener listener)
    {
        this.listener = listener;
    }

    protected void onFinished(boolean paused)
    {
      // Unregistering first may start the next queued task before this one's final notification is
      // posted.
      TaskManager.unregister(key, this);
      this.paused = paused;
      notifyListener(3);
    }

    public void setPaused(boolean flag)
    {
        paused = flag;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    /**
     * Both ends must lie in 0-100 or the call is ignored; a start above the end is accepted.
     */
    public void setProgressRange(int start, int end)
    {
        if(start >= 0 && start <= 100 && end >= 0 && end <= 100)
        {
            minPercent = start;
            maxPercent = end;
        }
    }

    public void cancel()
    {
        TaskManager.unregister(key, this);
        stop();
    }

    public void setTaskKey(int key)
    {
        this.key = key;
        if(attached && contentIntent == null)
        {
            contentIntent = new Intent(context, ImeUpdateActivity.class);
            contentIntent.putExtra("key", 48424);
            contentIntent.putExtra("type", (byte)18);
            contentIntent.putExtra("task_key", key);
        }
        // Registering may call start() right away, so the task must be fully set up before this
        // call.
        TaskManager.register(key, this);
    }

    protected void updateProgress(int progress)
    {
        this.progress = mapProgress(progress);
        notifyListener(2);
    }

    public final synchronized void updateNotification(int state)
    {
        if(!attached)
        {
            return;
        }
        else
        {
            if((notification = buildNotification(context, state, notification)) == null)
                return;
            Intent intent;
            if(callback != null)
                intent = callback.createIntent(this, state);
            else
                intent = null;
            if(intent == null)
            {
              // A finished task, or one with no content intent, gets an empty Intent, so tapping
              // opens nothing.
              if(state == 3 || contentIntent == null)
                  intent = new Intent();
              else
                  intent = contentIntent;
            }
            // 0x8000000 is PendingIntent.FLAG_UPDATE_CURRENT, so new extras replace those of an
            // earlier intent with the same notification id.
            notification.contentIntent = PendingIntent.getActivity(context, notificationId, intent, 0x8000000);
            notificationManager.notify(notificationId, notification);
        }
    }

    public Notification getNotification()
    {
        return notification;
    }

    public int getProgress()
    {
        return progress;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object obj)
    {
        tag = obj;
    }

    abstract void start();

    abstract void stop();

    protected void onStarted()
    {
        notifyListener(1);
    }

    public boolean isPaused()
    {
        return paused;
    }

    public final synchronized void detach()
    {
        if(!attached)
        {
            return;
        }
        else
        {
        
            // Removes the posted notification and drops the Context and manager; updates are
            // ignored until attach() runs again.
            notificationManager.cancel(notificationId);
            context = null;
            callback = null;
            notificationManager = null;
            notificationId = -1;
            notification = null;
            attached = false;
            contentIntent = null;
            return;
        }
    }
}
