/*
 * Runs location lookups: a LocationRequester engine produces raw location data, this client posts
 * that data to a server on a RequestThread, and it hands the reply to registered ImmediateListener
 * callbacks. In Background mode getLocation posts a PollTask on a Handler that reads the engine's
 * last result. In Immediat mode it asks the engine directly, and the data comes back through
 * ResultForwarder. Either path sends only data that differs from lastRequest and otherwise repeats
 * cachedResult. RequestThread reports back through ResultHandler messages, so start must run
 * before any request, and the static proxy fields are shared with RequestThread.
 */
package com.baidu.location;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationClient {
	/**
	 * Network class from detectNetworkType, plus the proxy host and port it found; RequestThread
	 * reads all three statically and routes through the proxy only when the class is 1.
	 */
	static int proxyType = 4;
	static int proxyPort = 80;
	static String proxyHost = "10.0.0.172";
	private static Uri apnUri;
	/**
	 * Minimum gap between accepted getLocation calls; a call within 2000 ms of the last accepted
	 * one returns 6.
	 */
	private final long intervalMs = 2000;

	private long lastRequestTime;
	private LocationMode currentMode;
	/**
	 * Location strings queued by ListenerRelay while the engine has a GPS fix, capped at 30;
	 * requestLocation sends the oldest one along with each request.
	 */
	private ArrayList pendingLocations;
	private LocationRequester engine = null;
	private ResultForwarder scanReceiver = null;
	private ArrayList locationListeners = null;
	private ListenerRelay engineListener = null;
	private ArrayList callbacks;
	private Handler handler = null;
	private PollTask pollTask = null;
	private Context context;
	/**
	 * Set by RequestThread while a request runs; a thread that finds it already set returns
	 * without sending.
	 */
	boolean requesting;
	String lastResult;
	/**
	 * Copy of the last successful reply; stop clears it but a failed request does not, so
	 * notifyCallbacks(null) keeps repeating it.
	 */
	String cachedResult;
	/**
	 * Data of the last request that got a 200 reply; PollTask and ResultForwarder compare against
	 * it so unchanged data is not sent again.
	 */
	String lastRequest;

	private LocationMode configuredMode;
	private boolean backgroundAllowed;
	private boolean started = false;
	private final int resultWap = 1;
	private final int resultInternetError = 2;
	ResultHandler resultHandler;

	public LocationClient(Context context) {
		this.started = false;
		this.backgroundAllowed = true;
		this.configuredMode = LocationMode.Background;
		this.currentMode = LocationMode.Background;
		this.resultHandler = null;
		this.lastResult = null;
		this.cachedResult = null;
		this.lastRequest = null;
		this.requesting = false;
		this.pendingLocations = new ArrayList();
		this.context = context;
		this.engine = new LocationRequester(this.context);
	}

	// Returns 1 for a WAP proxy connection, 2 for another mobile connection,
	// 3 for Wi-Fi and 4 when no network is usable.
	private static int detectNetworkType(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService("connectivity");
			if (connectivityManager == null)
				return 4;
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo == null)
				return 4;
			if (!networkInfo.isAvailable())
				return 4;
			if (networkInfo.getType() == 1)
				return 3;
			// On a connection that is not Wi-Fi, reads the preferred APN; only names containing
			// "wap" select the proxy.
			apnUri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor cursor = context.getContentResolver().query(
					apnUri, null, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				String apn = cursor.getString(cursor
						.getColumnIndex("apn"));
				cursor.close();
				// The "ctwap" test must come first, because any such name also contains "wap" and
				// would otherwise get the other fallback host.
				if ((apn != null) && (apn.toLowerCase().contains("ctwap"))) {
					String host = Proxy.getDefaultHost();
					// Null, empty or the literal text "null" all count as no host, and a fixed
					// host is used instead.
					if ((host == null) || (host.equals(""))
							|| (host.equals("null")))
						host = "10.0.0.200";
					proxyHost = host;
					proxyPort = 80;
					return 1;
				}
				if ((apn != null) && (apn.toLowerCase().contains("wap"))) {
					String host = Proxy.getDefaultHost();
					if ((host == null) || (host.equals(""))
							|| (host.equals("null")))
						host = "10.0.0.172";
					proxyHost = host;
					proxyPort = 80;
					return 1;
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while probing counts as no usable network.
			return 4;
		}
		// A mobile connection with no APN row or no "wap" in its name connects directly.
		return 2;
	}

	private void notifyCallbacks(String result) {
		String localResult = result;
		// Null means there is no new reply; callbacks then get the last cached reply, which may
		// itself be null.
		if (result == null)
			localResult = this.cachedResult;
		if ((this.callbacks == null) || (this.callbacks.size() <= 0))
			return;
		// A copy: a callback may stop the client, which clears the list.
		Iterator iterator = new ArrayList(this.callbacks).iterator();
		while (iterator.hasNext()) {
			((ImmediateListener) iterator.next()).onReceive(localResult);
		}
	}

	/**
	 * Ignored unless started. Sends data on a new RequestThread and attaches the oldest pending
	 * location, removing it so each queued entry goes out at most once.
	 */
	private void requestLocation(String data) {
		if (!this.started)
			return;

		String extra = null;
		if (this.pendingLocations.size() >= 1) {
			extra = (String) this.pendingLocations.get(0);
			this.pendingLocations.remove(0);
		}
		// The network class is detected again for every request, so RequestThread uses the current
		// proxy setting.
		refreshProxyType();
		RequestThread requestThread = new RequestThread(this, data, extra);
		requestThread.start();
	}

	public void addLocationListener(LocationListener listener) {
		// Listeners are not kept when the configured mode is Immediat, because ListenerRelay would
		// never notify them then.
		if (this.configuredMode == LocationMode.Immediat)
			return;
		if (this.locationListeners == null)
			this.locationListeners = new ArrayList();
		if (!this.locationListeners.contains(listener))
			this.locationListeners.add(listener);
		// One relay is registered with the engine however many listeners are added; start may
		// already have registered it, and the null check prevents a second registration.
		if (this.engineListener == null) {
			this.engineListener = new ListenerRelay();
			this.engine.addListener(this.engineListener);
		}
	}

	public void addCallback(ImmediateListener listener) {
		if (this.callbacks == null)
			this.callbacks = new ArrayList();
		if (!this.callbacks.contains(listener))
			this.callbacks.add(listener);
		// A single ResultForwarder is registered with the engine and serves every callback.
		if (this.scanReceiver == null) {
			this.scanReceiver = new ResultForwarder();
			this.engine.addImmediateListener(this.scanReceiver);
		}
	}

	/**
	 * This setter and updateScanData are ignored once started, so configure the engine before
	 * start.
	 */
	public void updateLocationData(String coorType) {
		if (this.started)
			return;
		this.engine.setCoorType(coorType);
	}

	public void updateScanData(String productName) {
		if (this.started)
			return;
		this.engine.setProductName(productName);
	}

	/**
	 * Codes: 0 request issued, 1 not started, 2 no callbacks, 3 engine refused the immediate
	 * request, 5 no ResultForwarder, 6 throttled, 7 no handler, 4 neither mode. lastRequestTime
	 * starts at 0, so the first call after start passes the gap test. The timestamp is updated
	 * before the callback check, so a call returning 2 at t=5000 still makes a call at t=6500
	 * return 6.
	 */
	public int getLocation() {
		int rtcode = 1;
		if (!this.started)
			return rtcode;
		if (System.currentTimeMillis() - this.lastRequestTime > this.intervalMs) {
			lastRequestTime = System.currentTimeMillis();
			if ((this.callbacks == null) || (this.callbacks.size() < 1)) {
				rtcode = 2;
				return rtcode;
			}

			if (currentMode == LocationMode.Immediat) {
				if (scanReceiver == null) {
					Log.e("locSDK", "immediat scan but no callbacks ...");
					rtcode = 5;
					return rtcode;
				}
				if (engine.requestImmediate() == true) {
					rtcode = 0;
					return rtcode;
				}

				rtcode = 3;
				return rtcode;
			}

			if (currentMode == LocationMode.Background) {
				if (handler == null) {
					rtcode = 7;
					return rtcode;
				}

				// The task is reused; it runs on the Handler's thread about 10 ms later and reads
				// the engine's last result.
				if (this.pollTask == null)
					this.pollTask = new PollTask();
				this.handler.postDelayed(this.pollTask, 10L);
				rtcode = 0;
				return rtcode;
			}

			rtcode = 4;
		} else {
			rtcode = 6;
		}

		return rtcode;
	}

	public void start() {
		if (this.started)
			return;
		this.started = true;
		// Immediat is used only when it is configured and background is disabled; every other
		// combination runs Background.
		if ((this.configuredMode == LocationMode.Immediat)
				&& (!this.backgroundAllowed))
			this.currentMode = LocationMode.Immediat;
		else
			this.currentMode = LocationMode.Background;

		this.engine.setMode(this.currentMode);
		if (this.currentMode == LocationMode.Background) {
			if (this.engineListener == null) {
				this.engineListener = new ListenerRelay();
				this.engine.addListener(this.engineListener);
			}
			// A no-argument Handler binds to the calling thread's Looper, so start must run on a
			// thread that has one, and both polling and callbacks happen on that thread.
			this.handler = new Handler();
		}
		this.resultHandler = new ResultHandler();
		this.engine.start();
	}

	public void stop() {
		if (!this.started)
			return;
		// Every listener and callback reference is dropped, so after a restart they must be added
		// again.
		this.started = false;
		this.engine.stop();
		this.lastResult = null;
		this.cachedResult = null;
		this.lastRequest = null;
		if (this.locationListeners != null) {
			this.locationListeners.clear();
			this.locationListeners = null;
		}
		this.engineListener = null;
		if (this.callbacks != null) {
			this.callbacks.clear();
			this.callbacks = null;
		}
		this.scanReceiver = null;
		this.handler = null;
		this.pollTask = null;
	}

	public void enableBackground() {
		if (this.started)
			return;
		this.backgroundAllowed = true;
		this.engine.enableGps();
	}

	public void disableBackground() {
		if (this.started)
			return;
		this.backgroundAllowed = false;
		this.engine.disableGps();
	}

	/**
	 * The client stays started; only the engine relay and the LocationListener list are released.
	 */
	public void releaseListeners() {
		if (this.engineListener != null) {
			this.engine.clearListeners();
			this.engineListener = null;
		}
		if (this.locationListeners != null) {
			this.locationListeners.clear();
			this.locationListeners = null;
		}
	}

	/**
	 * The client stays started, and getLocation returns 2 until a callback is added again.
	 */
	public void releaseCallbacks() {
		if (this.scanReceiver != null) {
			this.engine.clearImmediateListeners();
			this.scanReceiver = null;
		}
		if (this.callbacks != null) {
			this.callbacks.clear();
			this.callbacks = null;
		}
	}

	public void refreshProxyType() {
		proxyType = detectNetworkType(this.context);
	}

	class ResultHandler extends Handler {
		private ResultHandler() {
		}

		public void handleMessage(Message message) {
			super.handleMessage(message);
			// arg1 1 carries a successful reply and 2 a network failure, reported as the text
			// InternetException; a non-200 reply sends no message, so callbacks hear nothing.
			switch (message.arg1) {
			case 1:
				LocationClient.this.notifyCallbacks(LocationClient.this.lastResult);
				break;
			default:
				break;
			case 2:
				LocationClient.this.notifyCallbacks("InternetException");
			}

		}
	}

	private class PollTask implements Runnable {
		public void run() {
			String result = LocationClient.this.engine.getLastResult();
			// New engine data goes to the server; unchanged or missing data just repeats the
			// cached reply to callbacks.
			if ((result != null) && (!result.equals(LocationClient.this.lastRequest))) {
				LocationClient.this.requestLocation(result);
				return;
			}
			LocationClient.this.notifyCallbacks(null);
		}
	}

	private class ResultForwarder implements ImmediateListener {
		public void onReceive(String location) {
			// Applies the PollTask rule to data the engine delivers for an Immediat request.
			if ((location != null)
					&& (!location.equals(LocationClient.this.lastRequest))) {
				LocationClient.this.requestLocation(location);
				return;
			}
			LocationClient.this.notifyCallbacks(null);
		}
	}

	private class ListenerRelay implements ResultListener {
		public void onResult(String location) {
			// Queues locations only while the engine has a GPS fix; once 30 entries are queued,
			// new ones are dropped until requestLocation drains the queue.
			if ((LocationClient.this.engine.hasGpsFix() == true)
					&& (LocationClient.this.pendingLocations != null)
					&& (LocationClient.this.pendingLocations.size() < 30))
				LocationClient.this.pendingLocations.add(location);

			// Listeners are notified only in configured Background mode, and they receive no
			// location data.
			if ((LocationClient.this.configuredMode != LocationMode.Background)
					|| (LocationClient.this.locationListeners == null)
					|| (LocationClient.this.locationListeners.size() <= 0))
				return;

			// A copy: a listener may stop the client, which clears the list.
			Iterator iterator = new ArrayList(LocationClient.this.locationListeners)
					.iterator();
			while (iterator.hasNext())
				((LocationListener) iterator.next()).onLocationChanged();
		}
	}
}
