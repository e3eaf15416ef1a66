/*
 * Drives the beacon path end to end under Robolectric, from a started SDK to a BeaconsUpdate
 * request on the EPP server. Setup starts the EPP server, marks the user as started and backdates
 * the last detection, then starts the SDK with an account and runs the queued services, so ranging
 * is already in place when each test begins. Tests feed raw scan records to the simulated radio
 * with Device.hear and let the scan window pass with waitFor. They then check one of three things:
 * the regions the provider lists, the content broadcasts, or the request the server received. Both
 * servers are created in setup and stopped after every test.
 */
package com.beldenix.eppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.beldenix.eppclient.util.PreferencesUtils;
import com.beldenix.eppclient.util.WelbeZoHelper;
import com.google.gson.JsonObject;

import eppserver.EppServerStandIn;
import host.Device;
import host.ScanRecords;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/**
 * From the app's start: the SDK gets its account, ranges the account's UUIDs through the scanner,
 * and a beacon the radio hears reaches the EPP server.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanningTest {
    /**
     * Hex UUID without hyphens, the form the scan record builder takes; the server request keys
     * the same UUID in its hyphenated 8-4-4-4-12 form.
     */
    private static final String STORES_UUID = "7d0a3b2e51c44e8a9f361b2c3d4e5f60";
    private final Device device = new Device();
    private EppServerStandIn eppServer;
    private SdkServerStandIn sdkServer;

    @Before
    public void enrolledDeviceStartsTheSdk() throws Exception {
        eppServer = device.startEppServer();
        // The app checks this flag before it reports beacons; ReportingTest shows beacons
        // broadcast before it is set are dropped.
        PreferencesUtils.storePreference("user_started_ok", true);
        Calendar minuteAgo = Calendar.getInstance();
        // Putting the last detection a minute in the past keeps the first heard beacon from being
        // held back as arriving too soon after an earlier one.
        minuteAgo.add(Calendar.MINUTE, -1);
        WelbeZoHelper.getInstance().setLastDetectionTime(minuteAgo);
        // The SDK must start before runServices so the services it queues run here, in setup, and
        // the account is fetched and its UUIDs ranged before any test body.
        sdkServer = device.startSdkWithAccount();
        device.runServices();
    }

    @After
    public void stopServers() {
        eppServer.stop();
        sdkServer.stop();
    }

    @Test
    public void heardBeaconOfTheAccountIsReportedToTheEppServer() throws Exception {
        // A timeout of 0 means the account request must already have arrived during setup; nothing
        // is waited for.
        assertNotNull(sdkServer.awaitRequest("oauth/client", 0));
        // The account's two UUIDs must both be in ranging mode after setup.
        assertEquals(2, rangedRegions());
        // The record carries a measured power of -59 and is heard at -60; the server must receive
        // both values unchanged.
        device.hear("00:11:22:33:44:55", -60, ScanRecords.iBeacon(STORES_UUID, 100, 1, -59));
        // Waiting 3000 ms lets the scan window close so the beacon is handed on; runServices then
        // runs the service that sends BeaconsUpdate.
        device.waitFor(3000);
        device.runServices();
        // Beacons are grouped under their hyphenated UUID and numbered from beacon1.
        JsonObject beacon = eppServer.awaitRequest("BeaconsUpdate", 5000).getAsJsonObject("parameters").getAsJsonObject("beacons")
                .getAsJsonObject("7d0a3b2e-51c4-4e8a-9f36-1b2c3d4e5f60").getAsJsonObject("beacon1");
        assertEquals(100, beacon.get("major").getAsInt());
        assertEquals(1, beacon.get("minor").getAsInt());
        assertEquals(-60, beacon.get("rssi").getAsInt());
        assertEquals(-59, beacon.get("txPower").getAsInt());
        assertEquals(2, beacon.get("proximity").getAsInt());
        assertEquals(1.135, beacon.get("accuracy").getAsDouble(), 0.001);
    }

    @Test
    public void oneScanWindowGivesOneBeaconBroadcast() throws Exception {
        // The receiver is registered before the beacon is heard, so the list collects every
        // content broadcast sent during the window and is read only after it.
        List<Intent> contents = device.receive(device.app.getPackageName() + ".content");
        device.hear("00:11:22:33:44:55", -60, ScanRecords.iBeacon(STORES_UUID, 100, 1, -59));
        device.waitFor(3000);
        int beaconBroadcasts = 0;
        for (Intent content : contents) {
            // Only broadcasts tagged beacon_type are counted; other content broadcasts on the same
            // action do not affect the total.
            beaconBroadcasts += "beacon_type".equals(content.getStringExtra("tags_type")) ? 1 : 0;
        }
        // One beacon heard in one window must give exactly one broadcast, not one per scan result.
        assertEquals(1, beaconBroadcasts);
    }

    private int rangedRegions() {
        // Counts provider rows whose mode is "2", the rows these tests treat as ranged; the cursor
        // is closed before the count is returned.
        Cursor ranged = device.app.getContentResolver().query(Uri.parse("content://com.beldenix.eppclient.provider/regions"),
                null, "mode = ?", new String[] {"2"}, null);
        int count = ranged.getCount();
        ranged.close();
        return count;
    }

    @Test
    public void bluetoothOffStopsRangingAndOnRangesAgain() {
        // The state change is checked straight after the broadcast, so ranging must stop
        // synchronously when the adapter turns off and resume when it turns on.
        device.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(0, rangedRegions());
        device.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(2, rangedRegions());
    }

    @Test
    public void otherRecordsYieldNothing() throws Exception {
        byte[] notIBeacon = ScanRecords.iBeacon(STORES_UUID, 100, 1, -59);
        // One byte of an otherwise valid record is overwritten; the test expects such a record to
        // produce nothing.
        notIBeacon[7] = 0x03;
        device.hear("00:11:22:33:44:55", -60, notIBeacon);
        // Well-formed record whose UUID is not one of the account's, so it must be ignored as
        // well.
        device.hear("00:11:22:33:44:66", -60, ScanRecords.iBeacon("00000000000000000000000000000001", 100, 1, -59));
        device.waitFor(3000);
        // runServices returns the services it ran; an empty result means neither record queued any
        // work.
        assertTrue(device.runServices().isEmpty());
        assertNull(eppServer.awaitRequest("BeaconsUpdate", 0));
    }
}
