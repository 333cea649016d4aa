/*
 * Stand-in for the analytics SDK's online-config upgrade check (DetectionUpgrade). The real one
 * reads an online configuration from its server and tells its listener whether an upgrade should
 * be offered. This stand-in reaches no server, so no configuration arrives: the listener is never
 * told of an upgrade, and intentUpgradeActivity has no announced upgrade to open.
 */
package com.umeng.online;

import android.content.Context;

public class DetectionUpgrade {
    public interface DetectionUpgradeListener {
        void notifyUmengConfigUpdate(boolean isNotifyUpgrade);
    }

    private final Context context;
    private final int mode;
    private DetectionUpgradeListener listener;

    public DetectionUpgrade(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setDetectionUpgradeListener(DetectionUpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the upgrade screen of an upgrade the online configuration announced. No configuration
     * reaches this stand-in, so no upgrade is ever announced and there is no screen to open.
     */
    public void intentUpgradeActivity() {
    }
}
