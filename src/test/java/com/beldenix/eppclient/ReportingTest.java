/*
 * Covers the reports an enrolled app sends on its own. Location goes out from
 * ReportLocationActivity's repeating alarm and from LocationUpdateIntentService. Detected beacons
 * arrive as content broadcasts, and Wi-Fi state arrives through
 * WifiManagerNotificationIntentService. Each test starts the EPP server, sets the last detection a
 * minute back, triggers one component and then reads the request the server received under the
 * matching name.
 */
package com.beldenix.eppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.beldenix.eppclient.service.LocationUpdateIntentService;
import com.beldenix.eppclient.service.WifiManagerNotificationIntentService;
import com.beldenix.eppclient.util.Constants;
import com.beldenix.eppclient.util.PreferencesUtils;
import com.beldenix.eppclient.util.WelbeZoHelper;
import com.google.gson.JsonObject;
import com.syvibex.IBeacon;
import com.syvibex.IBeaconFactory;

import eppserver.EppServerStandIn;
import host.Device;
import host.ScanRecords;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;

/** What the app reports on its own once enrolled: location scans, detected beacons, Wi-Fi state. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    /**
     * Hex UUID without hyphens, as the scan record builder takes it; reports key it in hyphenated
     * form.
     */
    private static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";
    private final Device device = new Device();
    private EppServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = device.startEppServer();
        Calendar minuteAgo = Calendar.getInstance();
        minuteAgo.add(Calendar.MINUTE, -1);
        WelbeZoHelper.getInstance().setLastDetectionTime(minuteAgo);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void enrolledDeviceScansItsLocationOnTheAlarm() throws Exception {
        // The last known position is set to 46.77/23.59 so the scan's own reading, 47.1/21.9, can
        // be told apart from it.
        device.fixLocation(46.77, 23.59);
        device.open(new Intent(device.app, ReportLocationActivity.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scan = alarms.getNextScheduledAlarm();
        // Opening the activity must schedule a repeating alarm at LOCATION_SCAN_INTERVAL.
        assertEquals(Constants.LOCATION_SCAN_INTERVAL, scan.interval);
        // The alarm is fired by hand; idle runs the main looper, and runServices runs the service
        // the alarm starts, which asks for location updates.
        scan.operation.send();
        device.idle();
        device.runServices();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.1);
        fix.setLongitude(21.9);
        LocationManager locationManager = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        device.idle();
        // The reported latitude is 47.1, not 46.77, so the report must come from the simulated GPS
        // reading.
        JsonObject update = server.awaitRequest("LocationUpdate", 5000).getAsJsonObject("parameters");
        assertEquals("47.1", update.get("latitude").getAsString());
        assertEquals("gps", update.get("provider").getAsString());
        // After one reading the GPS request is removed, so no updates stay registered.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void lastKnownLocationIsReportedWithoutAScan() throws Exception {
        device.fixLocation(46.77, 23.59);
        device.app.startService(new Intent(device.app, LocationUpdateIntentService.class));
        device.runServices();
        // Started directly, without the alarm, the service reports the last known position, here
        // longitude 23.59.
        assertEquals("23.59", server.awaitRequest("LocationUpdate", 0).getAsJsonObject("parameters").get("longitude").getAsString());
    }

    private void broadcastBeacons(IBeacon... beacons) {
        // Same action and extras the scanner broadcasts, so the receiver is exercised without any
        // radio.
        device.broadcast(new Intent("com.beldenix.eppclient.content").putExtra("tags_type", "beacon_type")
                .putParcelableArrayListExtra("extra_ibeacons", new ArrayList<IBeacon>(java.util.Arrays.asList(beacons))));
    }

    @Test
    public void detectedBeaconsAreReportedByUuid() throws Exception {
        PreferencesUtils.storePreference("user_started_ok", true);
        // Both beacons share one UUID, with minors 2 and 3 and signal strengths -65 and -59, so
        // they must land under a single UUID key as two entries.
        broadcastBeacons(IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 2, -59), -65, null),
                IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 3, -59), -59, null));
        device.runServices();
        JsonObject beacons = server.awaitRequest("BeaconsUpdate", 0).getAsJsonObject("parameters").getAsJsonObject("beacons")
                .getAsJsonObject("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        assertEquals(2, beacons.size());
        JsonObject first = beacons.getAsJsonObject("beacon1");
        assertEquals(1, first.get("major").getAsInt());
        assertEquals(-59, first.get("txPower").getAsInt());
        assertNotNull(first.get("accuracy"));
        // After the report, the batch moves to the last detected list and the pending list is
        // emptied.
        assertEquals(2, WelbeZoHelper.getInstance().getLastDetectedBeacons().size());
        assertTrue(WelbeZoHelper.getInstance().getDetectedBeacons().isEmpty());
    }

    @Test
    public void beaconsBeforeEnrollmentOrTooSoonAreDropped() throws Exception {
        IBeacon beacon = IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 2, -59), -65, null);
        // Sent before user_started_ok is set, so this broadcast must be dropped.
        broadcastBeacons(beacon);
        PreferencesUtils.storePreference("user_started_ok", true);
        // Sent straight after the first, it must be dropped as well, so the server receives no
        // request of any kind.
        broadcastBeacons(beacon);
        device.runServices();
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void wifiStateIsReported() throws Exception {
        // State 3 is passed through as given; the test only checks that the id and the state
        // appear somewhere in the parameters' JSON text.
        device.app.startService(new Intent(device.app, WifiManagerNotificationIntentService.class)
                .putExtra("wifiManagerNotificationId", "WifiStateChanged").putExtra("wifiManagerState", 3));
        device.runServices();
        JsonObject parameters = server.awaitRequest("wifiManagerNotification", 0).getAsJsonObject("parameters");
        assertTrue(parameters.toString().contains("WifiStateChanged"));
        assertTrue(parameters.toString().contains("3"));
    }
}
