/*
 * Checks NetworkUtils against Robolectric's WifiManager shadow. addWifiNetwork turns an SSID, a
 * security type name, a key and two flags into a WifiConfiguration, then adds and enables it.
 * addHotspot stores an access point configuration and, when its last argument is true, also turns
 * Wi-Fi off and tries to start the hotspot. WPA, WEP and NONE map to key management and key
 * fields, and any other name leaves both empty. Configured networks come back in the order they
 * were added, which the index-based checks rely on.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;

import com.beldenix.eppclient.exception.DeviceRuntimeException;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Device device = new Device();
    private final WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void networksOfEachSecurityTypeAreAddedAndJoinedAndAHotspotIsConfigured() {
        // The fourth argument sets hiddenSSID: it is true for Office and false for Lab.
        NetworkUtils.addWifiNetwork("Office", "WPA", "secret", true, true);
        NetworkUtils.addWifiNetwork("Lab", "WEP", "0123456789", false, false);
        NetworkUtils.addWifiNetwork("Lobby", "NONE", null, false, false);
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(3, networks.size());
        WifiConfiguration office = networks.get(0);
        // The SSID and the WPA key are stored wrapped in double quotes, as WifiConfiguration
        // expects for text values.
        assertEquals("\"Office\"", office.SSID);
        assertEquals("\"secret\"", office.preSharedKey);
        assertTrue(office.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
        assertTrue(office.hiddenSSID);
        WifiConfiguration lab = networks.get(1);
        // The WEP key goes into slot 0, also quoted, and shared-key authentication is allowed.
        assertEquals("\"0123456789\"", lab.wepKeys[0]);
        assertTrue(lab.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED));
        assertFalse(lab.hiddenSSID);
        WifiConfiguration lobby = networks.get(2);
        assertTrue(lobby.allowedKeyManagement.get(KeyMgmt.NONE));
        assertNull(lobby.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(lobby.networkId));
        // The pair's second value is the boolean passed to enableNetwork for the last network
        // enabled, and here it is true.
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);

        wifi.setWifiEnabled(true);
        // this device's WifiManager has no setWifiApEnabled, so the hotspot cannot be started
        assertThrows(DeviceRuntimeException.class, () -> NetworkUtils.addHotspot("Team AP", "WPA", "hotspot-pass", true));
        // Wi-Fi was on before the call and is off after the exception, and the access point
        // configuration below was stored as well, so both steps run before the start that throws.
        assertFalse(wifi.isWifiEnabled());
        WifiConfiguration hotspot = wifi.getWifiApConfiguration();
        assertEquals("Team AP", hotspot.SSID);
        assertEquals("hotspot-pass", hotspot.preSharedKey);
        assertTrue(hotspot.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
    }

    @Test
    public void anUnknownSecurityTypeGetsNoSecurityOrKeyAndAFailedAddJoinsNothing() {
        // WPA3 is not one of the handled names, so no key management and no key is set, even
        // though a key was passed.
        NetworkUtils.addWifiNetwork("Guest", "WPA3", "secret", true, false);
        WifiConfiguration guest = wifi.getConfiguredNetworks().get(0);
        assertTrue(guest.allowedKeyManagement.isEmpty());
        assertNull(guest.preSharedKey);
        assertNull(guest.wepKeys[0]);

        // With adding made to fail, no new network is enabled, and the last enabled network stays
        // Guest.
        shadowOf(wifi).setAddNetworkFailure();
        NetworkUtils.addWifiNetwork("Cafe", "NONE", null, true, false);
        assertEquals(guest.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        wifi.setWifiEnabled(true);
        // With the last argument false, Wi-Fi stays on and nothing throws, yet the configuration
        // is still stored.
        NetworkUtils.addHotspot("Later", "NONE", null, false);
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Later", wifi.getWifiApConfiguration().SSID);
    }
}
