/*
 * Collects cell tower, GPS and Wi-Fi scan data from Android system services and turns it into an
 * encoded request string for listeners. start() acquires the telephony, Wi-Fi and location
 * managers and registers callbacks that write into shared fields: current cell, GPS fix, satellite
 * count and scan list. In Background mode it also posts Handler tasks that rescan Wi-Fi and
 * periodically build a request. Each build first calls shouldUpdate(), which expires stale data
 * and compares the current snapshot with the last one sent; buildRequest() then concatenates query
 * fragments and encodes them. In Immediat mode the caller triggers one-shot builds through
 * requestImmediate(), and stop() unregisters everything and clears state so start() can run again.
 */
package com.baidu.location;

import android.content.Context;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LocationRequester {

	/**
	 * Cached by initCdmaReflection() the first time a non-GSM cell location arrives, and shared by
	 * all instances together with the two getter methods below.
	 */
	private static Class cdmaCellLocationClass;
	private static Method getBaseStationIdMethod;
	private static Method getNetworkIdMethod;

	private int cellId;
	private int wifiScanInterval;
	private int lastCid;
	private int lac;
	private String lastResult;
	private boolean suspended;
	private Location gpsLocation;
	private CellStateListener cellStateListener;
	/**
	 * Latest Wi-Fi scan, holding ScanResult objects despite its name; buildWifiParams() sorts it
	 * in place.
	 */
	private List cellInfoList;
	/**
	 * History of at most three distinct serving cells, oldest first. Every record but the last
	 * holds in time how many milliseconds that cell was in use, while the last holds the
	 * wall-clock time it was entered. start() creates it and stop() sets it to null.
	 */
	private List cellRecords;
	private int mnc;
	/**
	 * Time the scan list was stored; shouldUpdate() discards the list once it is older than 65
	 * seconds.
	 */
	private long cellListTime;
	private GpsStatus gpsStatus;
	private String requestData;
	/**
	 * Set when the satellites used in the fix fall from three or more to fewer; 15 seconds later
	 * shouldUpdate() drops the GPS location and re-registers for updates.
	 */
	private long gpsLostTime;
	/**
	 * -1 after start() until the first satellite status event arrives.
	 */
	private int satelliteCount;
	private String phoneModel;
	private int lastLac;
	private String deviceId;
	private int mcc;
	private String productName = "default";
	private ArrayList listeners = new ArrayList();
	private ArrayList immediateListeners = null;
	private boolean stopped = true;
	private LocationManager locationManager = null;
	private GpsLocationListener gpsListener = null;
	private GpsStatusListener gpsStatusListener = null;
	private TelephonyManager telephonyManager = null;
	WifiManager wifiManager = null;
	private WifiScanReceiver wifiReceiver = null;
	private String addressType = "detail";
	private String coorType = "bd09";
	private final int minInterval = 3000;
	private final int maxInterval = 30000;
	private final long minGpsInterval = 1000L;
	private final long gpsIntervalMs = 1000L;
	private final long cellListTimeout = 65000L;
	private final long gpsFixTimeout = 15000L;
	/**
	 * Snapshot of the data sent in the last request; shouldUpdate() compares the current fields
	 * against these and against lastLac and lastCid.
	 */
	private List lastCellInfo = null;
	private Location lastGpsLocation = null;
	/**
	 * Delay between periodic builds; it is also clamped into wifiScanInterval, and its whole
	 * seconds end the &clt field.
	 */
	private int locationInterval = 3000;
	private Handler handler = null;
	private Runnable updateTask = null;
	private Runnable wifiScanTask = null;
	private Runnable immediateTask = null;
	private boolean gpsEnabled = true;
	private LocationMode mode = LocationMode.Background;
	private boolean immediatePending = false;
	private Context context;

	public LocationRequester(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Builds the cell part of the query: the serving cell as &cl=mcc|mnc|lac|cid, then an optional
	 * &cls list of neighbours whose cid packs lac*100000+cid (1234567 gives 12|34567), then the
	 * &clt history from cellRecords. The history part needs cellRecords to be non-null, so this
	 * only works between start() and stop().
	 */
	private String buildCellQuery(int mcc, int mnc, int lac, int cid, List list) {
		StringBuffer sb = new StringBuffer(256);
		sb.append(String.format("&cl=%d|%d|%d|%d", new Object[] {
						Integer.valueOf(mcc), Integer.valueOf(mnc), Integer.valueOf(lac), 
						Integer.valueOf(cid) }));
		if ((list != null) && (list.size() != 0)) {
			int size = list.size();
			sb.append("&cls=");
			for (int index = 0; index < size; index++) {
				NeighboringCellInfo cell = (NeighboringCellInfo) list.get(index);
				int csid = cell.getCid();
				if (index != size - 1)
					sb.append(String.format("%d|%d|%d|%d;",
								new Object[] { Integer.valueOf(mcc), Integer.valueOf(mnc), 
											Integer.valueOf(csid / 100000), Integer.valueOf(csid % 100000) }));
				else
					sb.append(String.format("%d|%d|%d|%d",
								new Object[] { Integer.valueOf(mcc), Integer.valueOf(mnc), 
											Integer.valueOf(csid / 100000), Integer.valueOf(csid % 100000) }));
			}
		}
		// With two records the output looks like &clt=mcc|mnc|lac|cid|dur;mcc|mnc|lac|cid|age;iv,
		// where dur is the seconds the first cell was used, age is the seconds since the current
		// cell was entered and iv is locationInterval in seconds (3 for the default 3000 ms).
		int len = this.cellRecords.size();
		if (len > 0) {
			sb.append("&clt=");
			for (int index = 0; index < len; index++) {
				CellRecord record = (CellRecord) this.cellRecords.get(index);
				if (index != len - 1)
					sb.append(String.format("%d|%d|%d|%d|%d;",
								new Object[] { Integer.valueOf(record.mcc), Integer.valueOf(record.mnc), 
								Integer.valueOf(record.lac), Integer.valueOf(record.cid), Long.valueOf(record.time / 1000L) }));
				else
					sb.append(String.format("%d|%d|%d|%d|%d;%d",
							new Object[] { Integer.valueOf(record.mcc), Integer.valueOf(record.mnc), 
							Integer.valueOf(record.lac), Integer.valueOf(record.cid),
							Long.valueOf((System.currentTimeMillis() - record.time) / 1000L),
							Integer.valueOf(this.locationInterval / 1000) }));
			}
		}
		return sb.toString();
	}

	/**
	 * Updates the serving cell from a telephony callback, refreshes MCC and MNC, and appends to
	 * cellRecords when the cell changes.
	 */
	private void updateCellLocation(CellLocation location) {
		if ((location instanceof GsmCellLocation)) {
			GsmCellLocation gsmLocation = (GsmCellLocation) location;
			this.lac = gsmLocation.getLac();
			this.cellId = gsmLocation.getCid();
		} else {
			try {
				// CDMA data is read through reflection and only looked up on SDK level 5 and
				// above. On older levels, on a non-Integer getter result or on any exception, the
				// method returns without touching MCC, MNC or the history.
				int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
				if (sdkVersion < 5) {
					return;
				}
				if (null == cdmaCellLocationClass) {
					if (-1 == initCdmaReflection()) {
						return;
					}
				}
				if (!cdmaCellLocationClass.isInstance(location)) {
					return;
				} else {
					Object baseStationId = getBaseStationIdMethod.invoke(location);
					if (!(baseStationId instanceof Integer)) {
						return;
					} else {
						this.cellId = Integer.valueOf(baseStationId.toString()).intValue();
					}
					Object networkId = getNetworkIdMethod.invoke(location);
					if (!(networkId instanceof Integer)) {
						return;
					} else {
						this.lac = Integer.valueOf(networkId.toString()).intValue();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// The operator string is parsed as three digits of MCC followed by two of MNC: "31026"
		// gives mcc 310 and mnc 26, and a value shorter than 3 characters gives 0 for both. If
		// parsing throws, fields not yet assigned keep their previous values.
		String operator = this.telephonyManager.getNetworkOperator();
		if ((operator != null) && (operator.length() > 0)) {
			try {
				if (operator.length() >= 3) {
					this.mcc = Integer.valueOf(operator.substring(0, 3)).intValue();
				} else {
					this.mcc = 0;
				}
				if (operator.length() >= 5) {
					this.mnc = Integer.valueOf(operator.substring(3, 5)).intValue();
				} else {
					this.mnc = 0;
				}
			} catch (Exception e) {
				Log.d("mcc+mnc", e.getMessage());
			}
		} else {
			this.mcc = 0;
			this.mnc = 0;
		}
		try {
			// For a CDMA location the system id replaces the MNC parsed from the operator string;
			// failures here are ignored.
			if ((cdmaCellLocationClass != null) && (cdmaCellLocationClass.isInstance(location))) {
				Method getSystemIdMethod = cdmaCellLocationClass.getMethod("getSystemId",
						new Class[0]);
				Object systemId = getSystemIdMethod.invoke(location, new Object[0]);
				this.mnc = ((Integer) systemId).intValue();
			}
		} catch (Exception e) {
		}
		// With no valid cell the history is cleared, so the next valid cell starts a fresh list.
		if ((this.lac <= 0) && (this.cellId <= 0)) {
			if (this.cellRecords.size() != 0) {
				this.cellRecords.clear();
			}
			return;
		}
		long timeNow = System.currentTimeMillis();
		int len = this.cellRecords.size();
		// A repeat of the last cell adds nothing, so the history only grows when the cell changes.
		if (len != 0) {
			CellRecord lastRecord = (CellRecord) this.cellRecords.get(len - 1);
			if ((lastRecord.cid == this.cellId) && (lastRecord.lac == this.lac)) {
				return;
			}
			// the previous record now holds how long that cell was in use
			lastRecord.time = (timeNow - lastRecord.time);
		}
		CellRecord cellRecord = new CellRecord();
		cellRecord.cid = this.cellId;
		cellRecord.lac = this.lac;
		cellRecord.mcc = this.mcc;
		cellRecord.mnc = this.mnc;
		cellRecord.time = timeNow;
		this.cellRecords.add(cellRecord);
		// Capped at three entries by dropping the oldest, which already holds a duration.
		if (this.cellRecords.size() > 3)
			this.cellRecords.remove(0);
	}

	/**
	 * Bubble sort by signal level, strongest first, done in place. A pass with no swap leaves
	 * isSorted false and ends the loop early. Example: levels -70, -50, -60 become -50, -60, -70
	 * after one swapping pass and one clean pass.
	 */
	private void sortByLevel(List array) {
		int length = array.size();
		int k = length - 1;
		for (boolean isSorted = true; (k >= 1) && (isSorted == true); k--) {
			isSorted = false;
			for (int index = 0; index < k; index++) {
				ScanResult oldResult = (ScanResult) array.get(index);
				int level = oldResult.level;
				ScanResult newResult = (ScanResult) array.get(index + 1);
				if (level < newResult.level) {
					isSorted = true;
					array.set(index + 1, array.get(index));
					array.set(index, newResult);
				}
			}
		}
	}

	/**
	 * Returns null for a fix within 0.0001 degrees of 0,0 on both axes, which is treated as no
	 * fix. Otherwise it writes &ll=lon|lat with five decimals, the speed converted from m/s to
	 * km/h (10 m/s gives 36.0) and the bearing in degrees.
	 */
	private String buildGpsParams(Location location) {
		double lon = location.getLongitude();
		double lat = location.getLatitude();
		if ((lon > -0.0001D) && (lon < 0.0001D) && (lat > -0.0001D) &&
				(lat < 0.0001D)) {
			return null;
		}
		float speed = (float) (location.getSpeed() * 3.6D);
		float heading = location.getBearing();
		return String.format("&ll=%.5f|%.5f&s=%.1f&d=%.1f",
				new Object[] { Double.valueOf(lon), Double.valueOf(lat),
				Float.valueOf(speed), Float.valueOf(heading) });
	}

	/**
	 * Two scans count as similar when more BSSIDs of the old list are found in the new list than
	 * half the new size, using integer division: with 5 new entries, 3 matches are needed. The
	 * same reference or two empty lists count as similar, while one null or empty list against a
	 * non-empty one counts as different.
	 */
	private boolean isSimilarWifiList(List listOld, List listNew) {
		if (listOld == listNew) {
			return true;
		}
		if (listOld == null) {
			return false;
		}
		if (listNew == null) {
			return false;
		}
		int oldSize = listOld.size();
		int newSize = listNew.size();
		if ((oldSize == 0) && (newSize == 0)) {
			return true;
		}
		if (oldSize == 0) {
			return false;
		}
		if (newSize == 0) {
			return false;
		}
		int samePointCount = 0;
		for (int index = 0; index < oldSize; index++) {
			ScanResult oldResult = (ScanResult) listOld.get(index);
			if (oldResult.BSSID != null) {
				for (int j = 0; j < newSize; j++) {
					ScanResult newResult = (ScanResult) listNew.get(j);
					if (oldResult.BSSID.equals(newResult.BSSID)) {
						samePointCount++;
						break;
					}
				}
			}
		}
		if (samePointCount > newSize / 2) {
			return true;
		}
		return false;
	}

	/**
	 * Delivers one immediate result, and only in Immediat mode after requestImmediate() has set
	 * the pending flag. The snapshot used for later comparisons is taken only when a request is
	 * built, and listeners receive null when shouldUpdate() reports no change. Afterwards it
	 * clears the pending state and cancels the scheduled task, so requestImmediate() can be called
	 * again.
	 */
	private void notifyImmediateListeners() {
		if ((this.mode != LocationMode.Immediat) ||
				(this.immediatePending == false)) {
			return;
		}
		String result = null;
		if ((shouldUpdate()) && (buildRequest())) {
			result = this.requestData;
			this.lastCid = this.cellId;
			this.lastLac = this.lac;
			this.lastCellInfo = this.cellInfoList;
			this.lastGpsLocation = this.gpsLocation;
			this.lastResult = this.requestData;
		}
		if ((this.immediateListeners != null) && (this.immediateListeners.size() > 0)) {
			ImmediateListener listener = null;
			if ((result != null) && (result.length() != 0))
				for (int i = 0; i < this.immediateListeners.size(); i++) {
					listener = (ImmediateListener) this.immediateListeners.get(i);
					listener.onReceive(result);
				}
			else
				for (int i = 0; i < this.immediateListeners.size(); i++) {
					listener = (ImmediateListener) this.immediateListeners.get(i);
					listener.onReceive(null);
				}
		}
		this.immediatePending = false;
		if ((this.handler != null) && (this.immediateTask != null)) {
			this.handler.removeCallbacks(this.immediateTask);
		}
		this.immediateTask = null;
	}

	/**
	 * Sorts the list in place, then takes the ten strongest entries, skipping any with level 0
	 * without replacing them. The output is &wf= followed by entries joined by |, each one the
	 * BSSID without colons and the absolute level: levels -45 and -60 give
	 * &wf=bssid;45;|bssid;60;.
	 */
	private String buildWifiParams(List array) {
		StringBuffer sb = new StringBuffer(256);
		int length = array.size();
		sortByLevel(array);
		int n = length > 10 ? 10 : length;
		boolean addTag = true;
		
		for (int index = 0; index < n; index++) {
			if (((ScanResult) array.get(index)).level == 0) continue;
			if (addTag) {
				sb.append("&wf=");
				sb.append(((ScanResult) array.get(index)).BSSID.replace(":", ""));
				int nLevel = ((ScanResult) array.get(index)).level;
				sb.append(String.format(";%d;",
						new Object[] { Integer.valueOf(nLevel < 0 ? -nLevel : nLevel) }));
				addTag = false;
			} else {
				sb.append("|");
				sb.append(((ScanResult) array.get(index)).BSSID.replace(":", ""));
				int nLevel = ((ScanResult) array.get(index)).level;
				sb.append(String.format(";%d;",
						new Object[] { Integer.valueOf(nLevel < 0 ? -nLevel : nLevel) }));
			}
		}
		return sb.toString();
	}

	/**
	 * Assembles the cell, GPS and Wi-Fi fragments, then the fixed options, device id and model,
	 * and stores the encoded text with |tp=2 appended in requestData. It reads the shared fields
	 * as they are, so callers run shouldUpdate() first to drop stale scans and GPS fixes.
	 */
	private boolean buildRequest() {
		this.requestData = "";
		StringBuffer sb = new StringBuffer(1024);
		// With a null neighbour list, only the serving cell and the history are sent.
		String cells = buildCellQuery(this.mcc, this.mnc, this.lac, this.cellId, null);
		if ((cells != null) && (cells.length() > 0)) {
			sb.append(cells);
		}
		if (this.gpsLocation != null) {
			String gps = buildGpsParams(this.gpsLocation);
			if ((gps != null) && (gps.length() > 0)) {
				sb.append(gps);
			}
		}
		if ((this.cellInfoList != null) && (this.cellInfoList.size() > 0)) {
			String wifi = buildWifiParams(this.cellInfoList);
			if ((wifi != null) && (wifi.length() > 0)) {
				sb.append(wifi);
			}
		}
		if (sb.toString().length() <= 0) {
			return false;
		}
		sb.append("&addr=");
		sb.append(this.addressType);
		sb.append("&coor=");
		sb.append(this.coorType);
		sb.append("&os=android");
		sb.append("&prod=");
		sb.append(this.productName);
		if ((this.deviceId != null) && (this.deviceId.length() > 0)) {
			sb.append("&im=");
			sb.append(this.deviceId);
		}
		if ((this.phoneModel != null) && (this.phoneModel.length() > 0)) {
			sb.append("&mb=");
			sb.append(this.phoneModel);
		}
		String postData = sb.toString();
		this.requestData = RequestEncoder.encode(postData);
		this.requestData += "|tp=2";
		return true;
	}

	/**
	 * Returns 0 when the CDMA class and both getter methods were found, and -1 otherwise.
	 */
	private int initCdmaReflection() {
		try {
			cdmaCellLocationClass = Class.forName("android.telephony.cdma.CdmaCellLocation");
			getBaseStationIdMethod = cdmaCellLocationClass.getMethod("getBaseStationId", new Class[0]);

			getNetworkIdMethod = cdmaCellLocationClass.getMethod("getNetworkId", new Class[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Decides whether a new request is worth building. It first expires a scan list older than 65
	 * s. When GPS is enabled and fewer than 3 satellites have been used for over 15 s, it also
	 * drops the fix and re-registers the GPS listener. It returns false with no data at all. It
	 * returns true when a GPS fix appeared or vanished, moved more than 0.0001 degrees on either
	 * axis, the Wi-Fi scan is not similar, or LAC or cell id changed.
	 */
	private boolean shouldUpdate() {
		if ((this.cellInfoList != null) && (System.currentTimeMillis() - this.cellListTime > 65000L)) {
			this.cellInfoList = null;
		}
		// Because gpsLostTime starts at 0 and satelliteCount at -1, a fix that arrives before
		// three satellites are counted is dropped on the first check.
		if ((this.gpsEnabled) && (this.satelliteCount < 3) && (this.gpsLocation != null) &&
				(System.currentTimeMillis() - this.gpsLostTime > 15000L)) {
			this.gpsLocation = null;
			try {
				this.locationManager.removeUpdates(this.gpsListener);
				this.locationManager.requestLocationUpdates("gps", 1000L, 20.0F, this.gpsListener);
			} catch (Exception localException) {
			}
		}
		if ((this.gpsLocation == null) && ((this.cellInfoList == null) || (this.cellInfoList.size() == 0)) && (this.cellId <= 0) && (this.lac <= 0))
			return false;
		if (((this.gpsLocation != null) && (this.lastGpsLocation == null)) ||
				((this.gpsLocation == null) && (this.lastGpsLocation != null))) {
			return true;
		}
		if ((this.gpsLocation != null) && (this.lastGpsLocation != null) &&
				((Math.abs(this.gpsLocation.getLatitude() - this.lastGpsLocation.getLatitude()) > 0.0001D) ||
				(Math.abs(this.gpsLocation.getLongitude() - this.lastGpsLocation.getLongitude()) > 0.0001D))) {
			return true;
		}
		if (!isSimilarWifiList(this.cellInfoList, this.lastCellInfo)) {
			return true;
		}
		if (this.lastLac == this.lac)
			return this.lastCid != this.cellId;
		return true;
	}
	/**
	 * Only start() decides from the mode whether periodic tasks are posted, so changing it while
	 * running does not add or remove them.
	 */
	public void setMode(LocationMode mode) {
		this.mode = mode;
	}

	/**
	 * Null and already registered listeners are ignored.
	 */
	public void addListener(ResultListener listener) {
		if ((listener == null) || (this.listeners == null)) return;
		if (this.listeners.contains(listener)) return;
		this.listeners.add(listener);
	}
	/*
	 * param:无
	 * return: boolean true = 成功关闭GPS; false=关闭GPS失败。
	 * 仅在停止状态下可设置
	 */
	public boolean disableGps() {
		// The flag takes effect at the next start(), which decides whether a LocationManager and
		// GPS listeners are set up.
		if (this.stopped) {
			this.gpsEnabled = false;
			return true;
		} else {
			return false;
		}
	}
	/**
	 * The list is created lazily, because clearImmediateListeners() sets it back to null.
	 */
	public void addImmediateListener(ImmediateListener listener) {
		if (this.immediateListeners == null) {
			this.immediateListeners = new ArrayList();
		}
		if (this.immediateListeners.contains(listener)) return;
		this.immediateListeners.add(listener);
	}
	/*
	 * param:无
	 * return: boolean true = 成功打开GPS; false=打开GPS失败。
	 * 仅在停止状态下可设置
	 */
	public boolean enableGps(){
		if (stopped){
			this.gpsEnabled = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null or empty value keeps the current type, and longer values are cut to 16 characters.
	 */
	public void setCoorType(String coorType) {
		if ((coorType == null) || (coorType.length() <= 0)) return;
		this.coorType = (coorType.length() > 16 ? coorType.substring(0, 16) : coorType);
	}

	/**
	 * Null is ignored, and names of 32 or more characters are cut to their first 32.
	 */
	public void setProductName(String name) {
		if (name != null)
			this.productName = (name.length() >= 32 ? name.substring(0, 32) : name);
	}

	/**
	 * Does nothing when already stopped. It unregisters the Wi-Fi receiver, the GPS and status
	 * listeners and the cell listener, cancels posted tasks, and nulls the managers and handler so
	 * the next start() acquires them again. Both listener lists are emptied, so listeners must be
	 * added again after a restart.
	 */
	public void stop() {
		if (this.stopped) return;
		this.stopped = true;
		if (!this.suspended) {
			if ((this.wifiReceiver != null) && (this.context != null)) {
				this.context.unregisterReceiver(this.wifiReceiver);
			}
			if (this.locationManager != null) {
				try {
					if (this.gpsListener != null) {
						this.locationManager.removeUpdates(this.gpsListener);
					}
					if (this.gpsStatusListener != null) {
						this.locationManager.removeGpsStatusListener(this.gpsStatusListener);
					}
				} catch (Exception localException) {
				}
			}
			if ((this.telephonyManager != null) && (this.cellStateListener != null)) {
				this.telephonyManager.listen(this.cellStateListener, 0);
			}
		}
		this.locationManager = null;
		this.wifiManager = null;
		this.telephonyManager = null;
		this.wifiReceiver = null;
		if (this.handler != null)
			try {
				if (this.updateTask != null) {
					this.handler.removeCallbacks(this.updateTask);
				}
				if (this.wifiScanTask != null)
					this.handler.removeCallbacks(this.wifiScanTask);
			} catch (Exception e) {
				Log.d("stop:", e.getMessage());
			}
		this.handler = null;
		this.updateTask = null;
		this.wifiScanTask = null;
		this.immediateTask = null;
		this.lastResult = null;
		this.gpsLocation = null;
		this.listeners.clear();
		clearImmediateListeners();
		// cellRecords becomes null and start() creates a new list, so updateCellLocation() and
		// buildCellQuery() rely on running between start() and stop().
		if (this.cellRecords != null) {
			this.cellRecords.clear();
			this.cellRecords = null;
		}
	}

	/**
	 * Returns 1 without changes when already running. Otherwise it resets all snapshot state and
	 * registers for cell location changes (16 is PhoneStateListener.LISTEN_CELL_LOCATION), for
	 * Wi-Fi scan results and, if enabled, for GPS, then returns 0.
	 */
	public int start() {
		if (!this.stopped) return 1;
		this.stopped = false;
		this.suspended = false;
		this.satelliteCount = -1;
		this.cellInfoList = null;
		this.gpsLocation = null;
		this.lac = (this.cellId = this.mcc = this.mnc = this.lastLac = this.lastCid = 0);
		this.lastCellInfo = null;
		this.lastGpsLocation = null;
		this.requestData = null;
		this.lastResult = null;
		this.cellListTime = 0L;
		this.gpsLostTime = 0L;
		this.cellRecords = new LinkedList();
		// The Wi-Fi rescan period follows locationInterval clamped to 3000..30000 ms, so 60000
		// gives 30000.
		this.wifiScanInterval = this.locationInterval;
		if (this.wifiScanInterval < 3000) {
			this.wifiScanInterval = 3000;
		} else if (this.wifiScanInterval > 30000) {
			this.wifiScanInterval = 30000;
		}
		if (this.telephonyManager == null) {
			this.telephonyManager = ((TelephonyManager) this.context.getSystemService("phone"));
			if (this.telephonyManager != null) {
				this.cellStateListener = new CellStateListener();
				this.telephonyManager.listen(this.cellStateListener, 16);
				this.deviceId = this.telephonyManager.getDeviceId();
				this.phoneModel = Build.MODEL;
			}
		}
		if (this.wifiManager == null) {
			this.wifiManager = ((WifiManager) this.context.getSystemService("wifi"));
			if (this.wifiManager != null) {
				if (this.wifiReceiver == null) {
					this.wifiReceiver = new WifiScanReceiver(this);
				}
				this.context.registerReceiver(this.wifiReceiver, new IntentFilter(
						"android.net.wifi.SCAN_RESULTS"));
			}
		}
		if (this.gpsEnabled == false) {
			this.locationManager = null;
			this.gpsListener = null;
		} else{
			if (this.locationManager == null) {
				this.locationManager = ((LocationManager) this.context.getSystemService("location"));
			
				if (this.locationManager != null) {
					this.gpsStatus = null;
					this.gpsListener = new GpsLocationListener();

					// Any interval other than 1000 ms is replaced, so GPS updates are requested
					// every 1000 ms with a 20 m minimum distance.
					long gpsInterval = this.locationInterval;
					if ((gpsInterval < 1000L) || (gpsInterval > 1000L)) {
							gpsInterval = 1000L;
					}
					this.locationManager.requestLocationUpdates("gps", gpsInterval, 20.0F, this.gpsListener);

					this.gpsStatusListener = new GpsStatusListener();
					this.locationManager.addGpsStatusListener(this.gpsStatusListener);
				}
			}
		}
		// Handler() binds to the looper of the thread calling start(), and every posted task below
		// runs there.
		if (this.handler == null) {
			this.handler = new Handler();
		}
		// Background mode scans Wi-Fi at once and builds the first request after 2 s; Immediat
		// mode posts nothing here and waits for requestImmediate().
		if (this.mode == LocationMode.Background) {
			if ((this.wifiManager != null) && (this.wifiScanTask == null)) {
				this.wifiScanTask = new WifiScanTask();
				this.handler.postDelayed(this.wifiScanTask, 0L);
			}
			if (this.updateTask == null) {
				this.updateTask = new LocationUpdateTask();
				this.handler.postDelayed(this.updateTask, 2000L);
			}
		}
		this.immediateTask = null;
		return 0;
	}

	/**
	 * Stores a new scan list with its time. In Immediat mode with a pending request, this delivers
	 * the result at once instead of waiting for the scheduled task.
	 */
	protected void onNeighboringCells(List list) {
		this.cellInfoList = list;
		this.cellListTime = System.currentTimeMillis();
		notifyImmediateListeners();
	}

	/**
	 * satelliteCount is -1 until the first status event, so this stays false until at least three
	 * satellites are reported in the fix.
	 */
	public boolean hasGpsFix() {
		return (this.satelliteCount >= 3) && (this.gpsLocation != null);
	}

	public void clearListeners() {
		if (this.listeners == null) return;
		this.listeners.clear();
	}

	/**
	 * The last request delivered to listeners; it is null after start() and after stop() until one
	 * is built.
	 */
	public String getLastResult() {
		return this.lastResult;
	}

	/**
	 * Schedules one immediate result, and is refused unless in Immediat mode, started, and with no
	 * earlier request still pending. When a Wi-Fi scan starts, the task waits 10 s, otherwise 10
	 * ms. If onNeighboringCells() is called sooner, the result is delivered then and the task is
	 * cancelled.
	 */
	public boolean requestImmediate() {
		if ((this.mode == LocationMode.Immediat) &&
				(this.handler != null) && (this.immediateTask == null)) {
			int mdelayMillis = 10;
			if ((this.wifiManager.isWifiEnabled()) &&
					(this.wifiManager.startScan())) {
				mdelayMillis = 10000;
			}
			this.immediatePending = true;
			this.immediateTask = new ImmediateScanTask();
			this.handler.postDelayed(this.immediateTask, mdelayMillis);
			return true;
		}
		return false;
	}

	public void clearImmediateListeners() {
		if (this.immediateListeners != null) {
			this.immediateListeners.clear();
			this.immediateListeners = null;
			return;
		}
	}

	/**
	 * Forwards serving-cell changes to updateCellLocation(), printing rather than propagating any
	 * exception.
	 */
	private class CellStateListener extends PhoneStateListener {

		public CellStateListener() {
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			if (location == null) return;
			try {
				updateCellLocation(location);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps gpsLocation at the latest fix. Disabling the provider or an out-of-service status
	 * clears it, so shouldUpdate() sees the fix disappear.
	 */
	private class GpsLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (location == null) return;
			gpsLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
			gpsLocation = null;
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// 0 = provider out of service
			if (status != 0) return;
			gpsLocation = null;
		}
	}

	private class GpsStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			if (locationManager == null) return;
			Iterator it;
			switch (event) {
			case 2:
				// GPS stopped
				gpsLocation = null;
				return;
			case 4:
				// satellite status: count the satellites used in the fix
				break;
			default:
				return;
			}

			// The GpsStatus object is fetched once and then refilled in place on later events.
			if (gpsStatus == null) {
				gpsStatus = locationManager.getGpsStatus(null);
			} else {
				locationManager.getGpsStatus(gpsStatus);
			}
			int nGpsCount = 0;
			it = gpsStatus.getSatellites().iterator();

			while (it.hasNext()) {
				GpsSatellite satellite = (GpsSatellite) it.next();
				if (satellite.usedInFix()) {
					nGpsCount++;
				}
			}
			// Only the drop from three or more satellites to fewer starts the 15 s grace period
			// used by shouldUpdate(); staying below three keeps the old time.
			if ((nGpsCount < 3) && (satelliteCount >= 3)) {
				gpsLostTime = System.currentTimeMillis();
			}
			satelliteCount = nGpsCount;
		}
	}

	/**
	 * Delivers the pending immediate result after the delay chosen in requestImmediate().
	 */
	private class ImmediateScanTask implements Runnable {

		@Override
		public void run() {
			if (stopped) return;
			if (suspended) return;
			notifyImmediateListeners();
		}
	}

	/**
	 * Starts a scan when Wi-Fi is on and reposts itself every wifiScanInterval. An exception ends
	 * the cycle and clears wifiScanTask.
	 */
	private class WifiScanTask implements Runnable {

		@Override
		public void run() {
			if (stopped) return;
			if (suspended) return;
			try {
				if (wifiManager.isWifiEnabled()) {
					wifiManager.startScan();
				}
				handler.postDelayed(wifiScanTask, wifiScanInterval);
			} catch (Exception e) {
				e.printStackTrace();
				wifiScanTask = null;
			}
		}
	}

	/**
	 * Periodic build in Background mode. The snapshot is saved whenever shouldUpdate() reports a
	 * change, before buildRequest(), and ResultListeners get the new request in registration
	 * order. The task reposts itself every locationInterval, whether or not anything changed,
	 * until stop() is called.
	 */
	private class LocationUpdateTask implements Runnable {

		@Override
		public void run() {
			if (stopped) return;
			if (suspended) return;
			if (shouldUpdate()) {
				lastLac = lac;
				lastCid = cellId;
				lastCellInfo = cellInfoList;
				lastGpsLocation = gpsLocation;
				if ((buildRequest()) && (listeners != null)) {
					for (int index = 0; index < listeners.size(); index++) {
						((ResultListener) listeners.get(index)).onResult(requestData);
					}
					lastResult = requestData;
				}
			}
			handler.postDelayed(updateTask, locationInterval);
		}
	}
}
