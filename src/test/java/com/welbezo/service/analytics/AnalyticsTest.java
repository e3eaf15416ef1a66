/*
 * Checks visit analytics by feeding SyviBex one ranged batch per scan cycle for the checkout
 * beacon (100/2). The tests read the realtime proximity reports and the visits posted as metrics
 * bodies that start with "timings". The persistTimings TimerTask is pulled out of AnalyticsManager
 * and run by hand in place of its once-a-minute schedule. A visit the server misses is kept in a
 * ".visit" file and sent on a later run. Empty batches mark the region as left.
 */
package com.welbezo.service.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvibex.IBeacon;
import com.syvibex.IBeaconFactory;
import com.syvibex.Region;
import com.welbezo.WelbeZoApplication;
import com.welbezo.service.SyviBex;

import host.Device;
import host.ScanRecords;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Visit analytics: the timings of the account's beacons while their region is ranged, a realtime
 * beacon's proximity changes, the visit posted when the region is left, and the visits kept on the
 * device until the server has them.
 * The scanner ranges in 4 s cycles by the wall clock; these tests hand SyviBex the ranged beacons
 * as the scanner's client does, one batch a cycle, so that twenty cycles take no time.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final String STORES = "7d0a3b2e-51c4-4e8a-9f36-1b2c3d4e5f60";
    private final Device device = new Device();
    /**
     * Region id and uuid are the same string, as in the scanner's callbacks.
     */
    private final Region stores = new Region(STORES, STORES, null, null);
    private SdkServerStandIn sdkServer;
    private SyviBex sdk;

    @Before
    public void startTheSdk() throws Exception {
        sdkServer = device.startSdkWithAccount();
        sdk = (SyviBex) device.running(SyviBex.class).get();
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    /** One scan cycle ranges the checkout beacon (100/2) at this RSSI, or nothing (null). */
    private void cycle(Integer rssi) {
        List<IBeacon> ranged = new ArrayList<>();
        if (rssi != null) {
            // The remote device address ties every cycle's reading to the same physical beacon.
            ranged.add(IBeaconFactory.fromScanData(ScanRecords.iBeacon(STORES.replace("-", ""), 100, 2, -59), rssi,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
        }
        // An empty list still counts as a cycle in which the region saw no beacons.
        sdk.onBeaconsRangedInRegion(ranged, stores);
    }

    /** The visits posted so far. */
    private List<JsonObject> visits() {
        List<JsonObject> visits = new ArrayList<>();
        for (SdkServerStandIn.Request request : sdkServer.requests()) {
            // Visit posts are told apart from other metrics bodies by their leading "timings"
            // array.
            if (request.path().equals("metrics") && request.body().startsWith("{\"timings\":[")) {
                visits.add(JsonParser.parseString(request.body()).getAsJsonObject());
            }
        }
        return visits;
    }

    @Test
    public void realtimeBeaconIsReportedAndLeavingItsRegionPostsTheVisit() throws Exception {
        WelbeZoApplication.getWelbeZoManager(device.app).setCouponEnabled(true);
        // The first sighting fetches the beacon's contents; the test waits for that request before
        // moving the beacon.
        cycle(-60);
        device.awaitSdkRequest(sdkServer, "beacons/contents", 5000);
        device.waitFor(500);
        // Eleven readings at -85 change the beacon's proximity, which is sent as a realtime
        // report.
        for (int i = 0; i < 11; i++) {
            cycle(-85);
        }
        JsonObject realtime = JsonParser.parseString(device.awaitSdkRequest(sdkServer, "realtime", 5000).body()).getAsJsonObject();
        JsonObject timing = realtime.getAsJsonObject("timings");
        assertEquals(3, timing.get("proximity").getAsInt());
        assertEquals(2, timing.get("minor").getAsInt());
        assertEquals(STORES, timing.get("uuid").getAsString());

        // Eight empty cycles make the SDK treat the region as left and post the visit.
        for (int i = 0; i < 8; i++) {
            cycle(null);
        }
        device.waitFor(1000);
        assertEquals(1, visits().size());
        JsonObject visit = visits().get(0);
        // The visit has the same id as the realtime report sent during it.
        assertEquals(realtime.get("id"), visit.get("id"));
        JsonObject beacon = visit.getAsJsonArray("timings").get(0).getAsJsonObject();
        assertEquals(100, beacon.get("major").getAsInt());
        JsonArray proximities = beacon.getAsJsonArray("timings");
        // The visit's proximity list records the first proximity and then the one the realtime
        // report announced.
        assertEquals(2, proximities.get(0).getAsJsonObject().get("proximity").getAsInt());
        assertEquals(3, proximities.get(1).getAsJsonObject().get("proximity").getAsInt());
    }

    @Test
    public void visitTheServerMissedIsKeptAndSentByTheNextPersistence() throws Exception {
        // The task the SDK's Timer runs each minute by the wall clock; a test runs it when a minute has passed.
        TimerTask persistence = ReflectionHelpers.getField(AnalyticsManager.getInstance(null, null, null), "persistTimings");
        cycle(-60);
        // While the region is still ranged, persisting posts no visit.
        persistence.run();
        device.waitFor(1000);
        assertTrue(visits().isEmpty());
        // With the server down, the post made on leaving the region fails.
        sdkServer.stop(); // out of reach when the region is left
        for (int i = 0; i < 8; i++) {
            cycle(null);
        }
        device.waitFor(1000);
        sdkServer = new SdkServerStandIn(System.getProperty("welbezo.baseUrl"), "stubs/sdkserver/sdk-data.json");
        // This run finds the visit that was kept and posts it to the new server.
        persistence.run();
        device.awaitSdkRequest(sdkServer, "metrics", 5000);
        device.waitFor(500);
        assertEquals(1, visits().size());
        assertEquals(2, visits().get(0).getAsJsonArray("timings").get(0).getAsJsonObject().get("minor").getAsInt());
        // A second run posts nothing more, so the kept visit is not sent twice.
        persistence.run();
        device.waitFor(1000);
        assertEquals(1, visits().size());
    }

    @Test
    public void realtimeAndVisitsTheServerKeepsRefusingAsUnauthorizedAreResentOnce() throws Exception {
        TimerTask persistence = ReflectionHelpers.getField(AnalyticsManager.getInstance(null, null, null), "persistTimings");
        WelbeZoApplication.getWelbeZoManager(device.app).setCouponEnabled(true);
        cycle(-60);
        device.awaitSdkRequest(sdkServer, "beacons/contents", 5000);
        device.waitFor(500);
        // This run happens while the region is still ranged, so it posts nothing.
        persistence.run();
        // The session has ended: the server issues only tokens already expired, so it answers 401 each time.
        sdkServer = device.replaceSdkServer(sdkServer, data -> data.addProperty("tokenExpiresIn", -1));
        for (int i = 0; i < 11; i++) {
            cycle(-85);
        }
        for (int i = 0; i < 8; i++) {
            cycle(null);
        }
        persistence.run();
        device.waitFor(3000);
        // Volley's own retry makes two requests of each attempt; the visit is posted when the
        // region is left and again from the file the persistence kept.
        assertEquals(4, sdkServer.requests().stream().filter(r -> r.path().equals("realtime")).count());
        // Trace: two posts (on leaving and from the kept file) times two attempts times two Volley
        // tries gives eight.
        assertEquals(8, visits().size());
    }

    @Test
    public void keepingTheVisitOnTheDeviceLeavesNoFileOpen() throws Exception {
        TimerTask persistence = ReflectionHelpers.getField(AnalyticsManager.getInstance(null, null, null), "persistTimings");
        cycle(-60);
        persistence.run();
        // Lists this process's open file descriptors through /proc. Any descriptor still pointing
        // at a ".visit" file would mean the file was left open.
        try (java.util.stream.Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(".visit");
                } catch (IOException e) {
                    return false;
                }
            }).count());
        }
    }
}
