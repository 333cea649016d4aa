package com.baidu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.baidu.input.pub.ImeGlobals;

public final class MessageNotifyTask extends BaseWorkerTask{
    private Context context;
    private String message;
    private boolean showAsNotification;

    public MessageNotifyTask (Context context, String message) {
        super(null,0);
        this.context = context;
        this.message = message;
    }

    @Override
    protected final void execute() {
        // Toast needs a Looper on this worker thread; it is quit once the longest toast is over,
        // so the task ends and other worker tasks may start.
        Looper.prepare();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        }, 5000);
        if (showAsNotification) {
            Intent intent=new Intent();
            PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, 
                    intent, 0);
            Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(message)
                .setContentIntent(pendingIntent).setSmallIcon(R.drawable.launcher_icon).build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The notification manager is taken from ImeGlobals.imeService, not from context.
            NotificationManager notificationManager = (NotificationManager)ImeGlobals.imeService.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.notify(34, notification);
        }
        else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        Looper.loop();
    }
}
