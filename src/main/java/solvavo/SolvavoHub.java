package solvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 屏幕开关监听：屏幕点亮或关闭时通知监听器
 */
public class SolvavoHub extends BroadcastReceiver {
    private Context mContext;
    private Listener listener;

    public interface Listener {
        void onScreenOn();

        void onScreenOff();
    }

    /**
     * The receiver is registered at once and stays until shutdown.
     */
    public SolvavoHub(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(this, filter);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        }
    }

    public void shutdown() {
        mContext.unregisterReceiver(this);
    }
}
