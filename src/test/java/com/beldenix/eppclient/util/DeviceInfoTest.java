/*
 * Checks DeviceInfo's getters against values set on Robolectric's telephony and Wi-Fi shadows, on
 * Device's fixed location and on stored preferences. It also checks that values the device does
 * not give read as "unknown" while a missing Android ID is an error.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.beldenix.eppclient.exception.DeviceRuntimeException;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Device device = new Device();
    /**
     * Initialised after device, because field initialisers run in declaration order and this one
     * needs device.app.
     */
    private final WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void reportsWhatTheDeviceAndTheEnrollmentHold() {
        TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setLine1Number("+15550100");
        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setMacAddress("3c:5a:b4:01:02:03");
        shadowOf(wifi).setConnectionInfo(connection);
        // Both forms of getLastKnownLocation, with false and with true, return this fixed
        // location.
        device.fixLocation(46.77, 23.59);
        PreferencesUtils.storePreference("pref_employee_id", "E-7");
        new Settings(device.app).setUserName("Jane");

        DeviceInfo info = new DeviceInfo(device.app);
        assertEquals("a1b2c3d4e5f60718", info.getDeviceId());
        assertEquals("356938035643809", info.getImeiNumber());
        assertEquals("+15550100", info.getPhoneNumber());
        // After DeviceInfo reads the line number, Settings holds the same value.
        assertEquals("+15550100", new Settings(device.app).getPhoneNumber());
        assertEquals("Carrier One", info.getNetworkOperator());
        assertEquals("E-7", info.getEmployeeId());
        assertEquals("3c:5a:b4:01:02:03", info.getWifiMacAddress());
        assertEquals(46.77, info.getLastKnownLocation(false).getLatitude(), 0);
        assertEquals(23.59, info.getLastKnownLocation(true).getLongitude(), 0);
        assertEquals("Jane", info.getUserName());
        assertEquals("1211", info.getAppVersion());
        // These static getters are read straight from Build and from the os.version system
        // property, without a context.
        assertEquals(Build.BRAND, DeviceInfo.getCarrier());
        assertEquals(Build.MODEL, DeviceInfo.getModelNumber());
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.getOsVersion());
        assertEquals(System.getProperty("os.version"), DeviceInfo.getKernelVersion());
    }

    @Test
    public void whatTheDeviceDoesNotGiveIsUnknownButTheDeviceIdIsRequired() {
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(noMac);
        DeviceInfo info = new DeviceInfo(device.app);
        assertEquals("unknown", info.getImeiNumber());
        assertEquals("unknown", info.getPhoneNumber());
        assertEquals("unknown", info.getNetworkOperator());
        assertEquals("unknown", info.getWifiMacAddress());
        assertEquals("unknown", info.getUserName());
        // The employee id defaults to an empty string, unlike the other fields, which default to
        // "unknown".
        assertEquals("", info.getEmployeeId());
        // No location was fixed, so there is none to report.
        assertNull(info.getLastKnownLocation(true));

        // ANDROID_ID is cleared after info was built and getDeviceId still fails, so the id is
        // read on each call and not at construction.
        Secure.putString(device.app.getContentResolver(), Secure.ANDROID_ID, null);
        assertThrows(DeviceRuntimeException.class, () -> info.getDeviceId());
        assertThrows(NullPointerException.class, () -> new DeviceInfo(null));
    }
}
