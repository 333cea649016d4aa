/*
 * Argument-free callback that ListenerRelay fires when the engine reports a location.
 */
package com.baidu.location;

public interface LocationListener {
	void onLocationChanged();
}
