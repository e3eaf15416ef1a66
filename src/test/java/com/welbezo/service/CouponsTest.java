/*
 * Runs WelbeZoManager coupon delivery end to end. Beacons are handed to SyviBex as ranged batches
 * or heard scan records. The SDK fetches their contents from a local test server, and a
 * BroadcastReceiver records each coupon broadcast as "couponId@major/minor". The tests then check
 * which triggers fired, in which order, the "sent" coupon metrics the server received, and the
 * delivered flag in Realm. startSdk must run before ranging, because coupons are only enabled once
 * the account has loaded. serveDataWith must come before startSdk, so the SDK fetches the edited
 * data.
 */
package com.welbezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvibex.IBeacon;
import com.syvibex.IBeaconFactory;
import com.syvibex.Region;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.db.model.RCoupon;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.model.Tag;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.db.EventEntity;
import com.welbezo.service.db.EventsDb;

import host.Device;
import host.ScanRecords;
import sdkserver.SdkServerStandIn;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Coupons from a ranged beacon: the SDK fetches the beacon's contents from its server, and its
 * trigger engine hands the coupon to the app, marks it delivered and reports it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
    /**
     * UUIDs of the two regions in the server data file; ranged beacons use major 100 under STORES
     * and major 200 under CAFES.
     */
    private static final String STORES = "7d0a3b2e-51c4-4e8a-9f36-1b2c3d4e5f60";
    private static final String CAFES = "a4f1c2d3-6e7b-4c8d-9a0b-112233445566";
    /**
     * Path of the data file the server serves, resolved against the working directory.
     */
    private static final String DATA = "stubs/sdkserver/sdk-data.json";
    private final Device device = new Device();
    /** The coupon broadcasts the app got, each as "couponId@major/minor" (no beacon: "@-"). */
    private final List<String> coupons = new ArrayList<>();
    private SdkServerStandIn sdkServer;
    private WelbeZoManager manager;

    @Before
    public void appListensForCoupons() throws Exception {
        sdkServer = device.prepareBeaconScanning();
        manager = WelbeZoApplication.getWelbeZoManager(device.app);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only coupon broadcasts on the ".content" action are recorded; other tags_type
                // values sent on the same action are ignored.
                if ("coupon_type".equals(intent.getStringExtra("tags_type"))) {
                    IBeacon beacon = intent.getParcelableExtra("extra_beacon");
                    for (Coupon coupon : intent.<Coupon>getParcelableArrayListExtra("extra_coupons")) {
                        // A broadcast without a beacon, such as one from a tag trigger, is
                        // recorded with "-".
                        coupons.add(coupon.couponId + "@" + (beacon == null ? "-" : beacon.getMajor() + "/" + beacon.getMinor()));
                    }
                }
            }
        }, new IntentFilter(device.app.getPackageName() + ".content"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    private void startSdk() throws Exception {
        device.runSdkStart();
        // Coupons are enabled only after the account request and a further second, so the SDK has
        // its account data before triggers are checked.
        sdkServer.awaitRequest("account", 5000);
        device.waitFor(1000);
        manager.setCouponEnabled(true);
    }

    /** The scanner hands SyviBex a ranged batch of the stores' beacons (minor, rssi pairs) this often. */
    private void range(int times, int... minorAndRssi) {
        rangeIn(STORES, 100, times, minorAndRssi);
    }

    /** As range, for the beacons of one major in the region of a UUID. */
    private void rangeIn(String uuid, int major, int times, int... minorAndRssi) {
        SyviBex sdk = (SyviBex) device.running(SyviBex.class).get();
        for (int i = 0; i < times; i++) {
            List<IBeacon> batch = new ArrayList<>();
            for (int b = 0; b < minorAndRssi.length; b += 2) {
                // Builds an iBeacon record per minor, with measured power -59 and the given RSSI.
                // The UUID goes in without dashes, and no Bluetooth device is attached.
                batch.add(IBeaconFactory.fromScanData(ScanRecords.iBeacon(uuid.replace("-", ""), major, minorAndRssi[b], -59),
                        minorAndRssi[b + 1], null));
            }
            // The region's id and uuid are the same string. Each repeat is one ranging cycle, so
            // times counts cycles.
            sdk.onBeaconsRangedInRegion(batch, new Region(uuid, uuid, null, null));
        }
        // Lets posted work finish before the test asserts on broadcasts.
        device.idle();
    }

    /** The SDK's server serves the data file with its first match of a pattern replaced; the file served. */
    private Path serveDataWith(String pattern, String replacement) throws Exception {
        // The old server is stopped before the new one binds the same base URL.
        sdkServer.stop();
        Path data = Files.createTempFile("sdk-data", ".json");
        // replaceFirst treats pattern as a regular expression, and only its first match in the
        // file is changed.
        Files.writeString(data, Files.readString(Paths.get(DATA)).replaceFirst(pattern, replacement));
        sdkServer = new SdkServerStandIn(System.getProperty("welbezo.baseUrl"), data.toString());
        return data;
    }

    /** The beacons' contents reached the SDK. */
    private void contentsArrive() throws Exception {
        assertNotNull(sdkServer.awaitRequest("beacons/contents", 5000));
        device.waitFor(1000);
    }

    private void command(Runnable call) throws Exception {
        call.run();
        // The manager's call only takes effect once the services run, so each command is followed
        // by runServices and a short wait.
        device.runServices();
        device.waitFor(250);
    }

    private List<String> sentMetrics() {
        List<String> sent = new ArrayList<>();
        for (SdkServerStandIn.Request request : sdkServer.requests()) {
            // Only metrics bodies are parsed; other paths may carry bodies that are not JSON
            // objects.
            JsonObject body = request.path().equals("metrics") ? JsonParser.parseString(request.body()).getAsJsonObject() : null;
            if (body != null && body.has("couponMetrics") && body.getAsJsonObject("couponMetrics").get("couponaction").getAsString().equals("sent")) {
                // Ids print as JSON elements, so numeric ids give keys such as "501/9001".
                sent.add(body.getAsJsonObject("couponMetrics").get("couponid") + "/" + body.getAsJsonObject("couponMetrics").get("triggerid"));
            }
        }
        return sent;
    }

    @Test
    public void rangedBeaconBringsItsEntryCouponToTheApp() throws Exception {
        startSdk();
        // The first sighting only makes the SDK ask the server for this beacon's contents; there
        // are no triggers to match yet.
        device.hear("00:11:22:33:44:55", -60, ScanRecords.iBeacon(STORES.replace("-", ""), 100, 1, -59));
        device.waitFor(3000);
        JsonObject asked = JsonParser.parseString(sdkServer.awaitRequest("beacons/contents", 5000).body())
                .getAsJsonObject().getAsJsonArray("beacons").get(0).getAsJsonObject();
        assertEquals(STORES + " 100/1", asked.get("uuid").getAsString() + " " + asked.get("major") + "/" + asked.get("minor"));
        device.waitFor(500);
        // A second sighting after the contents arrived fires the entry trigger.
        device.hear("00:11:22:33:44:55", -60, ScanRecords.iBeacon(STORES.replace("-", ""), 100, 1, -59));
        device.waitFor(3000);
        assertTrue(coupons.toString(), coupons.contains("501@100/1"));
        device.waitFor(1000);
        assertTrue(sentMetrics().contains("501/9001"));
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder(device.app).name("library.realm")
                .setModules(new RLibraryModule()).build());
        // Opens the SDK's store with its own configuration to check that delivery was recorded.
        assertTrue(realm.where(RCoupon.class).equalTo("id", 501L).findFirst().isDelivered());
    }

    @Test
    public void triggersMatchTheirBeaconTheirTransitionAndTheTagFilter() throws Exception {
        startSdk();
        // Minor 2 is near and minor 1 is far; the first batch only fetches contents.
        range(1, 2, -60, 1, -80);
        contentsArrive();
        // Seen again: the tags entered (entry on all tags) and beacon 1's entry trigger; none for 2.
        range(1, 2, -60, 1, -80);
        assertEquals(Arrays.asList("503@-", "501@100/1"), coupons);
        // Far to near takes eleven readings; the coupon, given back just before, comes by that trigger.
        range(10, 2, -60, 1, -60);
        command(() -> manager.deleteCoupon(501, 0));
        range(1, 2, -60, 1, -60);
        // Beacon 2 leaves (no distance any more): its exit trigger.
        range(11, 2, 0, 1, -60);
        // Trace: a tag entry (503), beacon 1's entry (501), beacon 1 turning near on the eleventh
        // reading (501 again, now that it was given back), and beacon 2's exit (502).
        assertEquals(Arrays.asList("503@-", "501@100/1", "501@100/1", "502@100/2"), coupons);
        // A tag filter that the entry trigger's tag is not in holds the coupon back.
        Tag cafe = new Tag();
        cafe.id = 3;
        // Sets the filter to tag 3 alone; the test expects this to exclude beacon 1's entry
        // trigger.
        command(() -> manager.setTagsFilterForCoupons(new ArrayList<>(Arrays.asList(cafe))));
        command(() -> manager.deleteCoupon(501, 0));
        range(1, 1, -60);
        // Nothing new arrives after the filter is set, even though 501 was given back again.
        assertEquals(4, coupons.size());
        device.waitFor(500);
        // Compared as sets, because the order in which sent metrics reach the server is not
        // asserted.
        assertEquals(new HashSet<>(Arrays.asList("503/9006", "501/9001", "501/9002", "502/9003")), new HashSet<>(sentMetrics()));
    }

    @Test
    public void unseenBeaconBringsOnlyItsOwnExitCoupon() throws Exception {
        startSdk();
        range(1, 1, -60, 2, -60);
        contentsArrive();
        // Beacon 1 (no exit trigger) is not heard for over ten seconds; beacon 2 (exit trigger for 502) still is.
        device.waitFor(10500);
        range(1, 2, -60);
        ((SyviBex) device.running(SyviBex.class).get()).checkForUnseenBeacons();
        device.idle();
        // Only beacon 1 went unseen, and it has no exit trigger, so 502 must not be delivered for
        // it.
        assertFalse(coupons.toString(), coupons.contains("502@100/1"));
    }

    @Test
    public void tagDwellTriggerDeliversItsCouponOnceTheTagsBeaconsStayedLongEnough() throws Exception {
        // 503's dwell trigger on tag 3 (the cafe counter's) asks for 5 s here.
        Path data = serveDataWith("\"triggerValue\": 120", "\"triggerValue\": 5");
        startSdk();
        rangeIn(CAFES, 200, 1, 7, -60);
        contentsArrive();
        // Seen again: the tag's entry trigger brings 503; it is given back to wait for the dwell.
        rangeIn(CAFES, 200, 1, 7, -60);
        command(() -> manager.deleteCoupon(503, 0));
        // Dwell time counts up to the last change of distance: far and near by turns.
        for (int second = 0; second < 5; second++) {
            device.waitFor(1000);
            // Even seconds range far (-80) and odd seconds near (-60), so the distance changes on
            // every reading.
            rangeIn(CAFES, 200, 1, 7, second % 2 == 0 ? -80 : -60);
        }
        assertEquals(Arrays.asList("503@-", "503@-"), coupons);
        device.waitFor(500);
        // The order matters here: the entry trigger's metric (9006) comes before the dwell
        // trigger's (9005).
        assertEquals(Arrays.asList("503/9006", "503/9005"), sentMetrics());
        Files.delete(data);
    }

    @Test
    public void expiredCouponIsNeverShownAndADeletedOneWaitsItsTime() throws Exception {
        // The first coupon in the data file, 501, expired long ago.
        Path data = serveDataWith("2099-12-31T23:59:59", "2001-01-01T00:00:00");
        startSdk();
        range(1, 1, -60, 2, -60);
        contentsArrive();
        range(1, 1, -60, 2, -60);
        // Gives 502 back with 3600 as the second argument; the test expects it not to come back
        // within the exit that follows.
        command(() -> manager.deleteCoupon(502, 3600));
        // Eleven readings with beacon 2 at RSSI 0 make it leave, which would fire 502's exit
        // trigger.
        range(11, 1, -60, 2, 0);
        // 501 expired and 502 is still waiting, so only the tag coupon arrived.
        assertEquals(Arrays.asList("503@-"), coupons);
        Files.delete(data);
    }

    @Test
    public void refusedCouponMetricIsKeptAndResentAsEventLog() throws Exception {
        startSdk();
        EventsDb events = new EventsDb(device.app);
        sdkServer.refuse("metrics");
        // The opened metric fails to send and is kept in EventsDb as content 501 with event code
        // 2.
        command(() -> manager.markAsOpened(501));
        device.waitFor(1000);
        List<EventEntity> kept = events.getAllEvents();
        assertEquals("501 2", kept.get(0).getContentid() + " " + kept.get(0).getEvent());
        // The server is back (it has forgotten its tokens: a fresh one is fetched on the 401).
        sdkServer.stop();
        // A new server on the same base URL, serving the unedited data.
        sdkServer = new SdkServerStandIn(System.getProperty("welbezo.baseUrl"), DATA);
        // Switching to background mode sends the kept events.
        command(() -> manager.setForegroundMode(false));
        device.waitFor(1500);
        assertTrue(events.getAllEvents().isEmpty());
        assertNotNull(sdkServer.awaitRequest("oauth/client", 0));
        List<SdkServerStandIn.Request> sent = sdkServer.requests();
        JsonObject event = JsonParser.parseString(sent.get(sent.size() - 1).body())
                .getAsJsonObject().getAsJsonArray("eventLog").get(0).getAsJsonObject();
        // The resent event keeps the database id it was stored with.
        assertEquals(kept.get(0).getDbid() + " 501 2", event.get("dbid").getAsLong() + " " + event.get("contentid") + " " + event.get("event"));
    }
}
