package com.welbezo.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvibex.IBeacon;
import com.syvibex.IBeaconFactory;
import com.syvibex.Region;
import com.welbezo.WelbeZoApplication;
import com.welbezo.activity.LocationActivity;
import com.welbezo.service.db.BeaconsDb;

import host.Device;
import host.ScanRecords;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location tracking from the SDK's API: beacons first seen in a region are posted with the device's
 * location, wait in SQLite while the network is down, and Play Services missing opens the error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    /**
     * STORES_UUID is the bare hex form the scan record builder takes. STORES is the same UUID in
     * dashed form, as Region and the posted bodies use it.
     */
    private static final String STORES_UUID = "7d0a3b2e51c44e8a9f361b2c3d4e5f60";
    private static final String STORES = "7d0a3b2e-51c4-4e8a-9f36-1b2c3d4e5f60";
    private static final String LOCATION_UPDATE = "beacons/location-update";
    private final Device device = new Device();
    private SdkServerStandIn sdkServer;

    @Before
    public void sdkStarted() throws Exception {
        sdkServer = device.prepareBeaconScanning();
        device.runSdkStart();
        device.runServices();
        sdkServer.awaitRequest("account", 5000);
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    @Test
    public void heardBeaconIsPostedWithTheLocationUntilTrackingIsOff() throws Exception {
        tracking(true);
        // The fix comes before the beacon is heard so the post has a location to carry.
        device.moveTo(44.4355, 26.1025);
        // Unlike seen, this goes through the radio and the running scan, so the whole path from
        // advertisement to post is covered.
        device.hear("00:11:22:33:44:55", -60, ScanRecords.iBeacon(STORES_UUID, 100, 1, -59));
        JsonObject beacon = JsonParser.parseString(device.awaitBodies(sdkServer, LOCATION_UPDATE, 1).get(0))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(STORES, beacon.get("uuid").getAsString());
        assertEquals(1, beacon.get("minor").getAsInt());
        assertEquals(44.4355, beacon.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
        assertEquals(26.1025, beacon.getAsJsonObject("location").get("lng").getAsDouble(), 1e-9);
        // The provider is gps because moveTo builds its fixes for LocationManager.GPS_PROVIDER.
        assertEquals("gps", beacon.getAsJsonObject("location").get("provider").getAsString());

        tracking(false);
        // Turning tracking off must unregister every location listener, leaving the shadow's list
        // empty.
        assertTrue(shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void beaconIsPostedOnlyTheFirstTimeItIsSeenInARegionUntilTrackingRestarts() throws Exception {
        tracking(true);
        device.moveTo(44.4355, 26.1025);
        // A region with null major and minor spans every beacon of the UUID. The front door
        // region, major 100 and minor 1, is a second region holding the same beacon.
        Region stores = new Region(STORES, STORES, null, null);
        // Trace of the posts. Minor 1 in stores is new, so [1] is posted. Minors 1 and 2 post only
        // [2], since 1 was already seen there. Minor 1 in front door is new to that region, so [1]
        // again. Minor 1 in stores once more posts nothing. After the restart it is new again, so
        // [1]. With tracking off, minor 3 posts nothing.
        seen(stores, 1);
        seen(stores, 1, 2);
        seen(new Region("front door", STORES, 100, 1), 1);
        seen(stores, 1);
        // restartLocationTracking starts a service that must run before the next seen call for the
        // restart to count.
        WelbeZoApplication.getWelbeZoManager(device.app).restartLocationTracking();
        device.runNextService();
        seen(stores, 1);
        tracking(false);
        seen(stores, 3);
        // A second passes so that a post of minor 3 would already be there. awaitBodies returns
        // every matching body, so such a post would give five entries and fail the assertion.
        device.waitFor(1000);
        // Bodies may arrive in any order, so postedMinors sorts them; the list holds one string
        // per post.
        assertEquals(Arrays.asList("[1]", "[1]", "[1]", "[2]"), postedMinors(4));
    }

    @Test
    public void postedLocationMovesOnlyWhenTheDeviceMovesMoreThanFiftyMetres() throws Exception {
        tracking(true);
        // The first two fixes differ by 0.0002 degrees of latitude, about 22 m, so the posted
        // location stays at the first. The third fix is 0.009 degrees from it, about 1 km, so it
        // replaces it.
        device.moveTo(44.4355, 26.1025);
        device.moveTo(44.4357, 26.1025);
        seen(new Region(STORES, STORES, null, null), 1);
        device.moveTo(44.4445, 26.1025);
        seen(new Region(STORES, STORES, null, null), 2);
        // Posts may arrive in any order, so each latitude is keyed by its beacon's minor.
        Map<Integer, Double> latitudes = new HashMap<>();
        for (String post : device.awaitBodies(sdkServer, LOCATION_UPDATE, 2)) {
            JsonObject beacon = JsonParser.parseString(post).getAsJsonArray().get(0).getAsJsonObject();
            latitudes.put(beacon.get("minor").getAsInt(), beacon.getAsJsonObject("location").get("lat").getAsDouble());
        }
        assertEquals(44.4355, latitudes.get(1), 1e-9);
        assertEquals(44.4445, latitudes.get(2), 1e-9);
    }

    @Test
    public void beaconsSeenOfflineWaitInTheDatabaseAndAreSentWhenTheNetworkReturns() throws Exception {
        tracking(true);
        device.moveTo(44.4355, 26.1025);
        Region stores = new Region(STORES, STORES, null, null);
        seen(stores, 1);
        device.awaitBodies(sdkServer, LOCATION_UPDATE, 1);
        sdkServer.stop();
        network(false);
        seen(stores, 2);
        BeaconsDb beaconsDb = new BeaconsDb(device.app);
        // The row may only appear after time passes, so the database is polled every 250 ms for up
        // to 5 s.
        for (int waited = 0; beaconsDb.getAllBeacons().isEmpty() && waited < 5000; waited += 250) {
            device.waitFor(250);
        }
        assertEquals(2, beaconsDb.getAllBeacons().get(0).minor);
        // The stored row keeps the fix that was current when the beacon was seen.
        assertEquals(44.4355, beaconsDb.getAllBeacons().get(0).location.lat, 1e-9);

        sdkServer = new SdkServerStandIn(System.getProperty("welbezo.baseUrl"), "stubs/sdkserver/sdk-data.json");
        network(true);
        for (int waited = 0; !beaconsDb.getAllBeacons().isEmpty() && waited < 5000; waited += 250) {
            device.waitFor(250);
        }
        assertTrue(beaconsDb.getAllBeacons().isEmpty());
        assertEquals("[2]", postedMinors(1).get(0));
    }

    @Test
    public void missingPlayServicesOpensTheErrorScreen() throws Exception {
        // With the location service gone, tracking cannot start, and the error code travels to
        // LocationActivity in its ERROR_CODE extra.
        Shadow.<ShadowContextImpl>extract(device.app.getBaseContext()).removeSystemService(Context.LOCATION_SERVICE);
        tracking(true);
        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(ConnectionResult.SERVICE_MISSING, started.getIntExtra(LocationActivity.ERROR_CODE, 0));
        LocationActivity activity = device.open(started);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("missing"));
        // Dismissing the error dialog must finish the activity; idle runs the work the dismissal
        // posts.
        dialog.dismiss();
        device.idle();
        assertTrue(activity.isFinishing());
    }

    private void tracking(boolean enabled) throws Exception {
        WelbeZoApplication.getWelbeZoManager(device.app).setLocationTrackingEnabled(enabled);
        // setLocationTrackingEnabled starts one service, and running it here puts the change in
        // effect before the test goes on.
        device.runNextService();
    }

    /** The scanner reports the stores beacons of these minors (major 100) in the region, as SyviBex hands them on. */
    private void seen(Region region, int... minors) {
        List<IBeacon> beacons = new ArrayList<>();
        for (int minor : minors) {
            // Each beacon is built from a scan record with major 100 at rssi -60, as the scanner
            // would build it.
            beacons.add(IBeaconFactory.fromScanData(ScanRecords.iBeacon(STORES_UUID, 100, minor, -59), -60, null));
        }
        // The beacons go straight to the shared LocationManager, skipping the scan cycle, so the
        // test picks the region they are reported in.
        com.welbezo.service.location.LocationManager.getInstance(null, null, null).lastSeenBeacons(beacons, region);
    }

    private List<String> postedMinors(int posts) throws InterruptedException {
        List<String> minors = new ArrayList<>();
        for (String body : device.awaitBodies(sdkServer, LOCATION_UPDATE, posts)) {
            List<Integer> post = new ArrayList<>();
            // Each body is a JSON array of beacons, and its minors in post order become one string
            // such as "[1, 2]".
            JsonParser.parseString(body).getAsJsonArray().forEach(beacon -> post.add(beacon.getAsJsonObject().get("minor").getAsInt()));
            minors.add(post.toString());
        }
        Collections.sort(minors);
        return minors;
    }

    /** The Wi-Fi connects or drops, and Android tells the registered receivers. */
    private void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi info is set both as that type's info and as the active network (null when
        // down), so a check of either sees the change.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? wifi : null);
        // EXTRA_NO_CONNECTIVITY is true when the network drops, which is how a receiver tells a
        // loss from a connection.
        device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }
}
