/*
 * Collects the name strings used for the app's notifications, such as location updates, beacon
 * updates and Knox license error code changes, so senders and listeners can share one constant for
 * each.
 */
package com.beldenix.eppclient.util;

public class Notifications {
	
	public static final String NOTIF_LOCATION_UPDATE = "LocationUpdate";
	public static final String NOTIF_BLUETOOTH_MANAGER_NOTIFICATION =  "bluetoothManagerNotification";
	public static final String NOTIF_KIOSK_MODE_NOTIFICATION =  "kioskModeNotification";
	public static final String NOTIF_NO_GOOGLE_ACCOUNT = "noGoogleAccount";
	public static final String NOTIF_WIFI_MANAGER_NOTIFICATION = "wifiManagerNotification";
	public static final String NOTIF_REPORT_LOCATION = "reportLocation";
	public static final String NOTIF_PROXIMITY_ALERT = "proximityAlert";
	public static final String NOTIF_EPP_DEVICE_ADMIN_NOTIFICATION = "eppDeviceAdminNotification";
	public static final String NOTIF_PACKAGE_MANAGER_NOTIFICATION = "EppPackageManagerNotification";
	public static final String NOTIF_BEACONS_UPDATE = "BeaconsUpdate";
	public static final String NOTIF_USER_PRESENT = "UserPresent";
    public static final String NOTIF_KNOX_LICENSE_ERROR_CODE_CHANGED = "KnoxLicenseErrorCodeChanged";

	
	/**
	 * The private constructor keeps this class a holder of constants only.
	 */
	private Notifications(){
		
	}
	
}
