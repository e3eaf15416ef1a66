package com.welbezo.service.bluetooth;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * This class is used to send notifications as to whether the bluetooth stack
 * is healthy or not. It contains methods to count different types of ble
 * events based on which the bluetooth stack is said to be in a good state or 
 * not.
 * 
 *
 */
public class BleStackHealth {
	
	/**
	 * Single shared instance. It keeps the context passed to the first getInstance call.
	 */
	private static BleStackHealth sInstance;
	private BleStackHealthListener mListener;
	private Context mContext;
	
	/*
	 * Contains informationa about the reported errors in the bluetooth stack
	**/
	private int emptyScanCounter = 0;
	private int invalidRssiBeaconCounter = 0;
	/**
	 * Both periods start when the instance is created, so the first minute counted is the one it
	 * was created in.
	 */
	private Date emptyScanPeriod = new Date();
	private Date invalidRssiBeaconPeriod = new Date();
	
	/*
	 * Defines events that indicate bluetooth stack errors
	 */
	public static final int BLE_EVENT_EMPTY_SCANS = 1;
	public static final int BLE_EVENT_INVALID_RSSI = 2;
	
	/**
	 * Number of empty scans in a minute that can be tolerated for
	 * a given minute
	 */
	private final int EMPTY_SCAN_TRESHOLD = 15;
	
	/**
	 * Number of invalid rssi beacon reports in a minute 
	 * that can be tolerated for a given minute
	 */
	private final int INVALID_RSSI_BEACON_TRESHOLD = 15;
	
	private BleStackHealth(Context context) {
		mContext = context;
	}
	
	/*
	 * Lazily initialize the singleton instance
	 */
	static public BleStackHealth getInstance(Context context) {
		if(sInstance == null){
			sInstance = new BleStackHealth(context);
			return sInstance;
		}
		else {
			return sInstance;
		}
	}

	public void resetEmptyScanCounter() {
		emptyScanCounter = 0;
	}
	
	/**
	 * Increments the number of empty scans reported in a given minute. If the
	 * value of the counter is greater than the tolerance limit a notification
	 * will be sent to the listener 
	 */
	public void incrementEmptyScanCounter() {
		Date now = new Date();
		// Compares the minute, hour, weekday, month and year of now against the start of the
		// current period.
		if(now.getMinutes() == emptyScanPeriod.getMinutes() && now.getHours() == emptyScanPeriod.getHours() &&
		now.getDay() == emptyScanPeriod.getDay() && now.getMonth() == emptyScanPeriod.getMonth() && 
		now.getYear() == emptyScanPeriod.getYear()) {
			//We are still in the same minute. Just increment the counter.
			emptyScanCounter++;
			// Fires on the 16th empty scan within one period. The counter then drops to 0, so 16
			// more scans in the same period are needed to fire again.
			if(emptyScanCounter > EMPTY_SCAN_TRESHOLD) {
				if(mListener != null)
					mListener.onBleStackEvent(BLE_EVENT_EMPTY_SCANS);
				resetEmptyScanCounter();
			}
		}
		else {
			/*
			 * If the counter is above the threshold trigger an event for the previous
			 * minute
			 */
			if(emptyScanCounter > EMPTY_SCAN_TRESHOLD && mListener != null)
				mListener.onBleStackEvent(BLE_EVENT_EMPTY_SCANS);
			/*
			 * We moved to the next minute. Reset the counter.
			 */
			emptyScanCounter = 1;
			emptyScanPeriod = now;
		}
	}
	
	/**
	 * Same per-minute counting as incrementEmptyScanCounter, with its own counter and period,
	 * reporting BLE_EVENT_INVALID_RSSI.
	 */
	public void incrementInvalidRssiBeaconCounter() {
		Date now = new Date();
		if(now.getMinutes() == invalidRssiBeaconPeriod.getMinutes() && now.getHours() == invalidRssiBeaconPeriod.getHours() &&
		now.getDay() == invalidRssiBeaconPeriod.getDay() && now.getMonth() == invalidRssiBeaconPeriod.getMonth() &&
		now.getYear() == invalidRssiBeaconPeriod.getYear()) {
			//We are still in the same minute. Just increment the counter.
			invalidRssiBeaconCounter++;
			if(invalidRssiBeaconCounter > INVALID_RSSI_BEACON_TRESHOLD) {
				if(mListener != null)
					mListener.onBleStackEvent(BLE_EVENT_INVALID_RSSI);
				resetInvalidRssiBeaconCounter();
			}
		}
		else {
			/*
			 * If the counter is above the threshold trigger an event for the previous
			 * minute
			 */
			if(invalidRssiBeaconCounter > INVALID_RSSI_BEACON_TRESHOLD && mListener != null)
				mListener.onBleStackEvent(BLE_EVENT_INVALID_RSSI);
			/*
			 * We moved to the next minute. Reset the counter.
			 */
			invalidRssiBeaconCounter = 1;
			invalidRssiBeaconPeriod = now;
		}
	}
	
	public void resetInvalidRssiBeaconCounter() {
		invalidRssiBeaconCounter = 0;
	}

	/**
	 * Sends a scan event broadcast reporting empty scans
	 */
	public void triggerEmptyScansEvent() {
		// Runs apart from the counters and neither checks nor resets them. The action is the app
		// package name followed by ".scan".
		Intent intent = new Intent(mContext.getPackageName()+".scan");
		intent.putExtra("scan_event", "empty_scans");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Sends a scan event broadcast reporting beacons with invalid
	 * rssi values
	 */
	public void triggerInvalidRssiEvent() {
		Intent intent = new Intent(mContext.getPackageName()+".scan");
		intent.putExtra("scan_event", "invalid_rssi");
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Null is accepted. Counting goes on, but no events are delivered until a listener is set.
	 */
	public void setBleStackHealthListener(BleStackHealthListener listener) {
		mListener = listener;
	}
}
