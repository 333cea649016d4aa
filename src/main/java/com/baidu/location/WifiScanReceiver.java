/*
 * Broadcast receiver that passes the engine's current Wi-Fi scan results to onNeighboringCells on
 * each delivery; it does nothing when the engine or its wifiManager is null.
 */
package com.baidu.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiScanReceiver extends BroadcastReceiver {
	LocationRequester engine = null;

	public WifiScanReceiver(LocationRequester engine) {
		this.engine = engine;
	}

	public void onReceive(Context context, Intent intent) {
		if ((this.engine != null) && (this.engine.wifiManager != null)) {
			this.engine.onNeighboringCells(this.engine.wifiManager
					.getScanResults());
		}
	}
}
