package com.welbezo.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.WelbeZoApplication;

import host.Device;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Geofencing from the SDK's API: the server's regions around the first fix are watched, entering one
 * is posted, and leaving the large geofence around them fetches the regions around the new place.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    /**
     * The central and north stores lie inside one large geofence, since moving between them posts
     * no new check. The Cluj store lies outside it, so moving there is the exit.
     */
    private static final double[] CENTRAL_STORE = {44.4355, 26.1025};
    private static final double[] NORTH_STORE = {44.4800, 26.0800};
    private static final double[] CLUJ_STORE = {46.7712, 23.6236};
    private final Device device = new Device();
    private SdkServerStandIn sdkServer;

    @Before
    public void sdkStartedWithGeofencing() throws Exception {
        sdkServer = device.prepareBeaconScanning();
        device.runSdkStart();
        device.runServices();
        sdkServer.awaitRequest("account", 5000);
        geofencing(true);
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    @Test
    public void enteringARegionIsPostedUntilGeofencingIsOff() throws Exception {
        // This first fix is not a store's position, which shows that the check carries the fix's
        // own coordinates.
        device.moveTo(44.4340, 26.1025);
        JsonObject check = JsonParser.parseString(device.awaitBodies(sdkServer, "locations/regions/check", 1).get(0)).getAsJsonObject();
        assertEquals(44.4340, check.get("lat").getAsDouble(), 1e-9);
        assertEquals(26.1025, check.get("lng").getAsDouble(), 1e-9);
        // The regions in the check's answer reach the app through the main looper, so time must
        // pass before a move can enter one of them.
        device.waitFor(1000);
        moveAndRunTransition(CENTRAL_STORE);
        JsonObject enter = JsonParser.parseString(device.awaitBodies(sdkServer, "locations/regions/enter", 1).get(0)).getAsJsonObject();
        assertEquals("301", enter.get("id").getAsString());
        // bluetooth is true because prepareBeaconScanning left the default adapter enabled.
        assertTrue(enter.getAsJsonObject("device_info").get("bluetooth").getAsBoolean());
        // The entered region's id goes to this app alone.
        List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
        assertEquals(device.app.getPackageName(), sent.get(sent.size() - 1).getPackage());

        geofencing(false);
        device.moveTo(NORTH_STORE[0], NORTH_STORE[1]);
        // With geofencing off, a move to another store starts no service at all, so no transition
        // runs.
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    @Test
    public void leavingTheLargeGeofenceWatchesTheRegionsAroundTheNextFix() throws Exception {
        device.moveTo(CENTRAL_STORE[0], CENTRAL_STORE[1]);
        device.awaitBodies(sdkServer, "locations/regions/check", 1);
        device.waitFor(1000);
        // From the check's fix, the central store enters 301. The north store then enters 302
        // while still inside the large geofence, so no new check is posted.
        moveAndRunTransition(CENTRAL_STORE);
        device.awaitBodies(sdkServer, "locations/regions/enter", 1);
        moveAndRunTransition(NORTH_STORE);
        device.awaitBodies(sdkServer, "locations/regions/enter", 2);
        // The move to Cluj still starts the transition service, this time for leaving the large
        // geofence rather than entering a region.
        moveAndRunTransition(CLUJ_STORE);
        // Leaving the large geofence asks for fixes again: the next one centres a new one.
        device.moveTo(CLUJ_STORE[0], CLUJ_STORE[1]);
        device.awaitBodies(sdkServer, "locations/regions/check", 2);
        device.waitFor(1000);
        moveAndRunTransition(CLUJ_STORE);
        device.awaitBodies(sdkServer, "locations/regions/enter", 3);
        List<String> calls = new ArrayList<>();
        for (SdkServerStandIn.Request request : sdkServer.requests()) {
            if (request.path().startsWith("locations/")) {
                JsonObject body = JsonParser.parseString(request.body()).getAsJsonObject();
                // Each locations request becomes its last path segment plus either its id or its
                // latitude. An enter body has an id and a check body only lat, so the first check
                // becomes "check 44.4355".
                calls.add(request.path().replace("locations/regions/", "") + " " + (body.has("id") ? body.get("id").getAsString() : body.get("lat").getAsString()));
            }
        }
        // The list is in request order, so it also proves the second check came after enter 302
        // and before the Cluj region's enter.
        assertEquals(Arrays.asList("check 44.4355", "enter 301", "enter 302", "check 46.7712", "enter 303"), calls);
    }

    @Test
    public void geofencingTurnedOffAndOnAgainWatchesTheRegionsAroundTheNextFix() throws Exception {
        device.moveTo(CENTRAL_STORE[0], CENTRAL_STORE[1]);
        device.awaitBodies(sdkServer, "locations/regions/check", 1);
        geofencing(false);
        // Turning geofencing off and on drops the old centre, so the next fix, far off at Cluj, is
        // posted as a new check without any geofence exit.
        geofencing(true);
        device.moveTo(CLUJ_STORE[0], CLUJ_STORE[1]);
        List<String> checks = device.awaitBodies(sdkServer, "locations/regions/check", 2);
        assertEquals(46.7712, JsonParser.parseString(checks.get(checks.size() - 1)).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
    }

    private void geofencing(boolean enabled) throws Exception {
        WelbeZoApplication.getWelbeZoManager(device.app).enableGeofencing(enabled);
        // Each enableGeofencing call starts one service, which runs here before the test's next
        // call or move.
        device.runNextService();
    }

    /** The device moves there, and the geofence transition service that the move started runs. */
    private void moveAndRunTransition(double[] place) throws Exception {
        device.moveTo(place[0], place[1]);
        // The move must have started the transition service ahead of any other; another service
        // first in the queue fails this.
        assertEquals(GeofenceTransitionIntentService.class.getName(), device.runNextService().getComponent().getClassName());
    }
}
