/*
 * Turns one beacon reading into a distance and a zone. calculateAccuracy gives metres from the TX
 * power and the RSSI, and calculateProximity maps those metres to a zone code, which
 * IBeaconFactory stores on each beacon.
 */
package com.syvibex.utils;

/**
 * The distance rules of an iBeacon reading: how far the beacon is, worked out from the RSSI it was
 * heard with and the TX power it announces (its RSSI at one metre), and the proximity zone that
 * distance falls in.
 */
public abstract class IBeaconUtils {

	/**
	 * The RSSI that some Bluetooth stacks report for a reading they could not measure.
	 */
	public static final int LOLLIPOP_INVALID_RSSI = 127;

	/**
	 * Metres, or -1 when the reading gives no distance (an RSSI of 0 or LOLLIPOP_INVALID_RSSI, or a
	 * TX power of 0). Below the one-metre power the ratio's tenth power is taken; above it, the
	 * published curve fit 0.89976 * ratio^7.7095 + 0.111.
	 */
	public static double calculateAccuracy(int txPower, int rssi) {
		if (rssi == 0 || rssi == LOLLIPOP_INVALID_RSSI || txPower == 0) {
			return -1.0;
		}
		// With the usual negative readings the ratio is positive: rssi -65 with txPower -59 gives
		// about 1.10, which the curve below turns into about 2.0 m, zone 2.
		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0) {
			// For example, rssi -50 with txPower -59 gives a ratio of 0.85 and about 0.19 m, zone
			// 1.
			return Math.pow(ratio, 10);
		}
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}

	/**
	 * 0 unknown (no distance), 1 immediate (under half a metre), 2 near (up to four metres), 3 far.
	 */
	public static int calculateProximity(double accuracy) {
		if (accuracy < 0) {
			return 0;
		}
		if (accuracy < 0.5) {
			return 1;
		}
		if (accuracy <= 4.0) {
			return 2;
		}
		return 3;
	}
}
