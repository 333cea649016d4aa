/*
 * Package-private callback through which ListenerRelay receives location strings from the engine.
 */
package com.baidu.location;

interface ResultListener {
	void onResult(String result);
}
