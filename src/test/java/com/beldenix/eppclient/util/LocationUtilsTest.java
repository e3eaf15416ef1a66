/*
 * Checks that LocationUtils.scanLocation asks for a single location fix, sends it to the EPP
 * server as a LocationUpdate request, and then drops its listener. Each test has a fresh Device,
 * and its LocationManager shadow is held in locations. Through that shadow a test enables
 * providers and simulates fixes directly. When no provider is named, the choice goes to an enabled
 * provider that preferences allow, and otherwise to the passive provider.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import eppserver.EppServerStandIn;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {
    private final Device device = new Device();
    /**
     * The shadow comes from the same app context that scanLocation receives, so its listeners and
     * enabled flags are the ones the code under test sees.
     */
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE));

    /**
     * Only provider, latitude, longitude and a current-time stamp are set on the fix.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theNextFixOfTheProviderIsReportedOnceWithAndWithoutANamedProvider() throws Exception {
        EppServerStandIn server = device.startEppServer();
        try {
            LocationUtils.scanLocation(device.app, LocationManager.GPS_PROVIDER);
            locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.77, 23.59));
            device.idle();
            JsonObject update = server.awaitRequest("LocationUpdate", 5000);
            assertEquals(46.77, update.getAsJsonObject("parameters").get("latitude").getAsDouble(), 0);
            // An empty listener list shows that the single-fix request was removed once the first
            // fix was reported.
            assertTrue(locations.getLocationUpdateListeners().isEmpty());

            // Network is enabled before the unnamed scan so that there is a provider for it to
            // pick, and the fix then comes from network.
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            LocationUtils.scanLocation(device.app, null);
            locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 44.43, 26.10));
            device.idle();
            // Waits at most 50 x 100 ms = 5 s for a second request. If it never arrives, get(1)
            // throws and the test fails.
            for (int i = 0; i < 50 && server.requests().size() < 2; i++) {
                Thread.sleep(100);
            }
            JsonObject second = server.requests().get(1).getAsJsonObject("parameters");
            assertEquals("network", second.get("provider").getAsString());
            assertEquals(44.43, second.get("latitude").getAsDouble(), 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutANamedProviderAnAllowedEnabledOneIsChosenElsePassive() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Network location is disallowed in preferences, so GPS is picked although both providers
        // are enabled.
        PreferencesUtils.storePreference("pref_allow_network_location", false);
        LocationUtils.scanLocation(device.app, null);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // With GPS off and network still disallowed, no allowed provider is left, so the passive
        // provider gets the listener.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationUtils.scanLocation(device.app, null);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());
    }
}
