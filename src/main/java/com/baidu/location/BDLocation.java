package com.baidu.location;

/**
 * A position fix: latitude and longitude in degrees, accuracy radius in metres and the time of
 * the fix in ms since the epoch.
 */
public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final long time;

	public BDLocation(double latitude, double longitude, float radius, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public long getTime() {
		return time;
	}
}
