/*
 * Static helpers that format raw device bytes as hex strings and UUIDs, and build a device id by
 * hashing the telephony id, the Android id and the package name. Other helpers assemble token
 * request bodies and read a manifest metadata value. Several look up beacons in a map keyed by
 * IBeacon, and one picks the closest, most recently seen beacon from that map. The methods keep no
 * state between calls; the constants at the top supply fallback ids and proximity names.
 */
package com.welbezo.utilities;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welbezo.model.web.DeviceState;
import com.welbezo.model.web.GeofenceInfo;
import com.welbezo.service.IBeaconInfo;
import com.syvibex.IBeacon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Utilities {

    public static final String AUTH_CLIENT_ID = "clientid";
    public static final String AUTH_SECRET_ID = "secret";
    public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";

    /**
     * Substituted when an id cannot be read, so getUniqueId still has a string to hash for that
     * block.
     */
    private static String NO_TELEPHONY_ID = "NoTelephonyId";
    private static String NO_ANDROID_ID = "NoAndroidId";

    public static String GEOFENCE_RECEIVER_TAG = "geofence_receiver";
    public static String GEOFENCE_ENTER_EVENT_TAG = "geofence_enter_event_tag";
    public static String GEOFENCE_EXIT_EVENT_TAG = "geofence_exit_event_tag";
    public static int GEOFENCE_ENTER_EVENT_CODE = 0;
    public static int GEOFENCE_EXIT_EVENT_CODE = 1;
    public static String GEOFENCE_LIST = "geofence_list";

    private static String PROXIMITY_IMMEDIATE = "immediate";
    private static String PROXIMITY_NEAR = "near";
    private static String PROXIMITY_FAR = "far";
    private static String PROXIMITY_UNKNOWN = "unknown";

    /**
     * converts bytes array into FM Hardware type format readable by humans.
     */
    public static String convertFmHwVersion(byte[] bytes) {
        // Bytes 0, 2 and 4 print as unpadded uppercase hex and bytes 1 and 3 as characters: {1,
        // 46, 2, 46, 10} gives "1.2.A". The array needs at least five elements.
        String fmHwVersion = String.format("%X%C%X%C%X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);
        return fmHwVersion;
    }

    /**
     * converts bytes array into System ID format readable by humans.
     */
    public static String convertSysId(byte[] bytes) {
        // Each of the first six bytes prints as two uppercase hex digits, with negative bytes
        // shown as unsigned: 10 and -1 give "0AFF". Extra bytes are ignored.
        String sysid = String.format("%02X%02X%02X%02X%02X%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
        return sysid;
    }

    /**
     * converts bytes array into UUID format readable by humans.
     */
    public static UUID convertUUID(byte[] bytes) {
        UUID uuid = null;
        // Only a 16-byte array is accepted; any other length returns null. The digits are grouped
        // 8-4-4-4-12, the layout UUID.fromString parses.
        if (bytes.length == 16) {
            uuid = UUID.fromString(String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                    bytes[0], bytes[1], bytes[2], bytes[3],
                    bytes[4], bytes[5], bytes[6], bytes[7],
                    bytes[8], bytes[9], bytes[10], bytes[11],
                    bytes[12], bytes[13], bytes[14], bytes[15]));
        } else {
            uuid = null;
        }

        return uuid;
    }

    /**
     * Combines three 8-hex-digit hashes, each split into two 4-digit blocks, into six blocks
     * joined by hyphens. If either id cannot be read, its fallback constant is hashed in its
     * place.
     */
    public static String getUniqueId(Context context) {

        String deviceTelephonyId = NO_TELEPHONY_ID;
        String deviceAndroidId = NO_ANDROID_ID;
        String applicationId = context.getPackageName();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here, such as a missing phone permission or a null manager, is
            // swallowed and leaves the fallback in place.
            deviceTelephonyId = telephonyManager.getDeviceId();
            if (deviceTelephonyId == null) {
                deviceTelephonyId = NO_TELEPHONY_ID;
            }
        } catch (Exception e) {
        }




        try {
            deviceAndroidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (deviceAndroidId == null) {
                deviceAndroidId = NO_ANDROID_ID;
            }
        } catch (Exception e) {
        }

        // Returned only if building the hashed id below throws.
        String VERY_UNIQUE_ID = "0000-0000-1111-1111";

        try {
            // A hashCode of 255 becomes "0000-00ff"; digits are lowercase because
            // Integer.toHexString produces lowercase.
            VERY_UNIQUE_ID = getStringIntegerHexBlocks(deviceAndroidId.hashCode()) + "-"
                    + getStringIntegerHexBlocks(deviceTelephonyId.hashCode()) + "-"
                    + getStringIntegerHexBlocks(applicationId.hashCode());
        } catch (Exception e) {
            // do nothing, we'll send "0000-0000-1111-1111" device Id :(
        }

        return VERY_UNIQUE_ID;

    }

    /**
     * Left-pads the hex form of i to eight digits, then walks from the right and inserts a hyphen
     * after every fourth digit. Negative ints already have eight digits in two's complement, for
     * example -1 gives "ffff-ffff".
     */
    private static String getStringIntegerHexBlocks(int i) {
        String hexString = "";
        String aux = Integer.toHexString(i);
        char[] plus00 = new char[8 - aux.length()];
        Arrays.fill(plus00, '0');
        aux = new String(plus00) + aux;
        int count = 0;
        for (int j = aux.length() - 1; j >= 0; j--) {
            count++;
            hexString = aux.substring(j, j + 1) + hexString;
            if (count == 4) {
                hexString = "-" + hexString;
                count = 0;
            }
        }
        // Eight is a multiple of four, so the loop always ends by prepending a hyphen, which is
        // removed here.
        if (hexString.startsWith("-")){
            //remove first symbol "-"
            hexString = hexString.substring(1, hexString.length());
        }
        return hexString;
    }

    public static GeofenceInfo getGeofenceInfo(String geofenceId) {

        // Bluetooth counts as active only when an adapter exists and is enabled; a device without
        // an adapter reports false.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothActive = true;


        if (mBluetoothAdapter == null) {
            bluetoothActive = false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            bluetoothActive = false;
        }
        final DeviceState deviceState = new DeviceState();
        deviceState.bluetooth = bluetoothActive;

        final GeofenceInfo geofenceInfo = new GeofenceInfo();
        geofenceInfo.device_info = deviceState;

        geofenceInfo.id = geofenceId;

        return geofenceInfo;
    }

    // 1 = immediate, 2 = near, 3 = far, 0 = unknown; anything else gives ""
    public static String getProximityFriendlyName(int i) {
        String proximityName = "";
        if (i == 1) {
            proximityName = PROXIMITY_IMMEDIATE;
        } else if (i == 2) {
            proximityName = PROXIMITY_NEAR;
        } else if (i == 3) {
            proximityName = PROXIMITY_FAR;
        } else if (i == 0) {
            proximityName = PROXIMITY_UNKNOWN;
        }

        return proximityName;
    }

    /**
     * The production URL can be overridden by the system property; the non-production URL is
     * fixed.
     */
    public static String getBaseUrl(boolean useProductionEnv) {

        if (useProductionEnv) {
            return System.getProperty("welbezo.baseUrl", "https://connect.acme.example");
        }

        return "https://staging.acme.example";
    }

    /**
     * Returns null when the package is not found, when the app has no metadata bundle (the
     * NullPointerException is caught), or when the tag is absent.
     */
    public static String getAppMetaData(Context context, String tag) {
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(tag);
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NullPointerException e) {

        }

        return value;

    }

    /**
     * Each argument goes under a fixed form key; a null argument is stored as a null value, since
     * HashMap allows it.
     */
    public static HashMap<String, String> getAuthBodyForClientSecretBasedToken(String clientId, String secret, String installId, String version, String identifier, String grantType) {
        HashMap<String, String> bodyParams = new HashMap<String, String>();
        bodyParams.put("client_id", clientId);
        bodyParams.put("client_secret", secret);
        bodyParams.put("installid", installId);
        bodyParams.put("version", version);
        bodyParams.put("identifier", identifier);
        bodyParams.put("grant_type", grantType);
        return bodyParams;
    }

    /**
     * Same layout as the client-secret body, but the pin goes under "demo_token" and no client id
     * or secret is sent.
     */
    public static HashMap<String, String> getAuthBodyForPinBasedToken( String pin, String installId, String version, String identifier, String grantType) {
        HashMap<String, String> bodyParams = new HashMap<String,String>();
        bodyParams.put("demo_token", pin);
        bodyParams.put("installid", installId);
        bodyParams.put("version", version);
        bodyParams.put("identifier", identifier);
        bodyParams.put("grant_type", grantType);
        return bodyParams;
    }

    /**
     * The loop does not stop at a match, so if several beacons share major and minor, the last one
     * the map iterates wins. Returns null when none match.
     */
    public static IBeaconInfo getBeaconInfo(final int major, final int minor, final Map<IBeacon, IBeaconInfo> beaconsMap) {
        IBeaconInfo beaconInfo = null;
        IBeacon findedBeacon = null;

        Set<IBeacon> keys = beaconsMap.keySet();

        for (IBeacon key : keys) {
            if (key.getMajor() == major && key.getMinor() == minor) {
                findedBeacon = key;
            }
        }

        if (findedBeacon != null) {
            beaconInfo = beaconsMap.get(findedBeacon);
        }

        return beaconInfo;

    }

    /**
     * Unlike getBeaconInfo, this stops at the first beacon whose address matches.
     */
    public static IBeacon findBeaconByAddress(final String bluetoothAddress, final Map<IBeacon, IBeaconInfo> beaconsMap) {
        IBeacon findedBeacon = null;

        Iterator it = beaconsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            IBeacon beacon = (IBeacon) pair.getKey();
            if (beacon.getBluetoothAddress().equals(bluetoothAddress)) {
                findedBeacon = (IBeacon) pair.getKey();
                break;
            }
        }
        return findedBeacon;
    }

    /**
     * The first entry becomes the reference. A later beacon replaces it only when its proximity
     * value is lower and it was seen later than the current pick. With a pick at proximity 3 seen
     * at 100, a beacon at proximity 2 seen at 150 replaces it, but one at proximity 1 seen at 90
     * does not. The result depends on iteration order; an empty map gives null.
     */
    public static IBeacon findNearbyBeacon(final Map<IBeacon, IBeaconInfo> beaconsMap) {
        IBeacon beaconWithHigherProximity = null;

        IBeaconInfo refBeaconInfo = null;

        Iterator it = beaconsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            IBeacon beacon = (IBeacon) pair.getKey();
            IBeaconInfo beaconInfo = (IBeaconInfo) pair.getValue();

            if (beaconWithHigherProximity == null) {
                beaconWithHigherProximity = beacon;
                refBeaconInfo = beaconInfo;
            } else {

                if (beacon.getProximity() < beaconWithHigherProximity.getProximity()) {
                    // Comparing the two Dates is the same as comparing the raw millisecond values.
                    Date refLastSeenTime = new Date(refBeaconInfo.getLastSeenTime());
                    if (new Date(beaconInfo.getLastSeenTime()).compareTo(refLastSeenTime) > 0) {
                        beaconWithHigherProximity = beacon;
                        refBeaconInfo = beaconInfo;
                    }
                }
            }

        }
        return beaconWithHigherProximity;
    }

    /**
     * Writes one block of lines per call. maxMemory is the VM heap limit in bytes; getMemoryClass
     * is the per-app heap in megabytes.
     */
    public static void logDeviceInfo(Logger mLog, Context context) {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();

        mLog.info("============================");
        mLog.info("---< Device information >---");
        mLog.info("Android OS: " + android.os.Build.VERSION.SDK_INT);
        // Recomputes the id with getUniqueId, so it matches ids built elsewhere from the same
        // device and package.
        mLog.info("Unique device id: " + getUniqueId(context));
        // The version and production lines are fixed text, not read from settings.
        mLog.info("Acme API version: 2.1.4");
        mLog.info("Acme SDK version: 2.2");
        mLog.info("Phone model " + android.os.Build.MODEL + " | " + android.os.Build.MANUFACTURER);
        mLog.info("Uses production API: true");
        mLog.info("Max memory: " + Long.toString(maxMemory) + " . Normal usage memory: " + memoryClass);
        mLog.info("---</ Device information >---");
        mLog.info("=============================");
    }

    public static Date convertStringDateAsDate(String date) {
        // Expects a timestamp with a numeric zone offset such as +0100, parsed in the default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date dateAsDate = null;

        try {
            if (date != null) {
                dateAsDate = dateFormat.parse(date);
            } else {
                // Null and unparseable input both give Long.MIN_VALUE milliseconds, the earliest
                // representable Date, so it sorts before any real time.
                dateAsDate = new Date(Long.MIN_VALUE);
            }

        } catch (ParseException e) {
            dateAsDate = new Date(Long.MIN_VALUE);
        }

        return dateAsDate;
    }
}
