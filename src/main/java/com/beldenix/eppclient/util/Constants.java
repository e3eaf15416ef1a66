/*
 * Holds shared names and values: the preferences file, an extra key for beacon JSON, the location
 * scan interval, preference keys, and the folder and log file names.
 */
package com.beldenix.eppclient.util;

import android.app.AlarmManager;

public class Constants {
    public static final String PREFERENCES = "eppclient.cfg";
    public static final String EXTRA_BEACONS_JSON = "extra_beacons_json";

    /**
     * AlarmManager.INTERVAL_FIFTEEN_MINUTES is 900,000 ms, so this is 1,800,000 ms, thirty
     * minutes.
     */
    public static final long LOCATION_SCAN_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES * 2;

    public static final String PREF_USER_STARTED_OK = "user_started_ok";
    public static final String PREF_ALLOW_NETWORK_LOCATION = "pref_allow_network_location";
    public static final String PREF_ALLOW_GPS_LOCATION = "pref_allow_gps_location";

    //C2DM
    public static final String PREF_C2DM_REGISTRATION_ID = "c2dmRegistrationId";
    public static final String PREF_C2DM_PROJECT_ID = "c2dmProjectId";
    public static final String PREF_BACK_OFF_TIME_MS = "backOffTimeMs";

    //SAMSUNG
    public static final String PREF_WIFI_DISABLED = "wifiDisabled";
    public static final String PREF_BLUETOOTH_DISABLED = "bluetoothDisabled";
    public static final String PREF_KNOX_LICENSE_ERROR_CODE = "knoxLicenseErrorCode";
    public static final String PREF_KNOX_LICENSE_LICENSE_ACTIVATED = "knoxLicenseLicenseActivated";

    /**
     * Key spellings are mixed, some prefixed with pref_ and some camel case, so each must be used
     * exactly as spelled.
     */
    public static final String PREF_USERNAME = "userName";
    public static final String PREF_EMPLOYEE_ID = "pref_employee_id";
    public static final String PREF_PHONE_NUMBER = "phoneNumber";

    public static final String PREF_EPP_SERVER_OTC="eppSrvOtc";
    public static final String PREF_EPP_SERVER_REGISTRATION_ID="eppSrvRegistrationId";

    /**
     * The folder name contains a space.
     */
    public static final String BASE_FOLDER_NAME = "Endpoint Protector";
    public static final String LOG_FILE_NAME = "Log.txt";
}
