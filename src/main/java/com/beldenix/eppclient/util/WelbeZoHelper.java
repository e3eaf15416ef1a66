/*
 * Keeps beacon scanning state in one eagerly created instance: the current and previous sets of
 * detected IBeacon objects, the last detection time, and the times of the last received and last
 * handled intent. Getters return the live sets, and setters swap references without copying, so
 * callers share one set object. No method is synchronized.
 */
package com.beldenix.eppclient.util;

import com.syvibex.IBeacon;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class WelbeZoHelper {
	private static WelbeZoHelper instance = new WelbeZoHelper();
	/**
	 * A HashSet stores a beacon that equals one already present only once, as decided by IBeacon's
	 * equals and hashCode.
	 */
	private Set<IBeacon> detectedBeacons = new HashSet<IBeacon>();
	private Set<IBeacon> lastDetectedBeacons = new HashSet<IBeacon>();
	private Calendar lastDetectionTime = Calendar.getInstance();
	/**
	 * Both intent times stay at 0 until a setter records a value.
	 */
	private long lastReceivedIntentTime = 0L;
	private long lastHandledIntentTime = 0L;

	private WelbeZoHelper() {
	}

	public static WelbeZoHelper getInstance() {
		return instance;
	}

	public Set<IBeacon> getDetectedBeacons() {
		return detectedBeacons;
	}

	public void setDetectedBeacons(Set<IBeacon> detectedBeacons) {
		this.detectedBeacons = detectedBeacons;
	}

	public Calendar getLastDetectionTime() {
		return lastDetectionTime;
	}

	public void setLastDetectionTime(Calendar lastDetectionTime) {
		this.lastDetectionTime = lastDetectionTime;
	}

	public void addDetectedBeacon(IBeacon detectedBeacon){
		detectedBeacons.add(detectedBeacon);
	}

	public Set<IBeacon> getLastDetectedBeacons() {
		return lastDetectedBeacons;
	}

	public void setLastDetectedBeacons(Set<IBeacon> lastDetectedBeacons) {
		this.lastDetectedBeacons = lastDetectedBeacons;
	}

	public long getLastReceivedIntentTime() {
		return lastReceivedIntentTime;
	}

	public void setLastReceivedIntentTime(long lastReceivedIntentTime) {
		this.lastReceivedIntentTime = lastReceivedIntentTime;
	}

	public long getLastHandledIntentTime() {
		return lastHandledIntentTime;
	}

	public void setLastHandledIntentTime(long lastHandledIntentTime) {
		this.lastHandledIntentTime = lastHandledIntentTime;
	}
}
