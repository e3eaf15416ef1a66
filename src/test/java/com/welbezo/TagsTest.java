/*
 * Checks how the SDK gives the account's tags to the app and how it stores the app's chosen coupon
 * filter in its Realm database. Tags are requested through WelbeZoManager, fetched by a service
 * that device.runServices runs, and delivered as a broadcast on "<package>.content" with the list
 * under "extra_tags". A chosen filter is stored as an isFilter flag on RTag rows in library.realm,
 * which the test reads back directly. A second test removes the tag list from the server's account
 * data, then checks that beacons are still stored and what the next account request sends.
 */
package com.welbezo;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RTag;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.model.Tag;

import host.Device;
import sdkserver.SdkServerStandIn;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The account's tags as the app asks for them, and the tags it picks as the coupons' filter.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    private final Device device = new Device();
    private SdkServerStandIn sdkServer;

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    @Test
    public void appGetsTheAccountTagsAndPicksItsFilter() throws Exception {
        sdkServer = device.startSdkWithAccount();
        List<String> tags = new ArrayList<>();
        // Only broadcasts whose tags_type is "tag_type" are counted. The receiver is not exported,
        // so it hears only this app's broadcasts.
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("tag_type".equals(intent.getStringExtra("tags_type"))) {
                    for (Tag tag : intent.<Tag>getParcelableArrayListExtra("extra_tags")) {
                        tags.add(tag.id + " " + tag.name);
                    }
                }
            }
        }, new IntentFilter(device.app.getPackageName() + ".content"), Context.RECEIVER_NOT_EXPORTED);
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(device.app);
        manager.getTags();
        device.runServices();
        // The account's three tags arrive in id order.
        assertEquals("[1 entrance, 2 checkout, 3 cafe]", tags.toString());

        // Only the id is set on the picked Tag, so the stored filter goes by id.
        Tag cafe = new Tag();
        cafe.id = 3;
        ArrayList<Tag> filter = new ArrayList<>();
        filter.add(cafe);
        manager.setTagsFilterForCoupons(filter);
        device.runServices();
        // Opens the SDK's own database by name and module to read what the service wrote.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder(device.app).name("library.realm")
                .setModules(new RLibraryModule()).build());
        List<Integer> filters = new ArrayList<>();
        for (RTag tag : realm.where(RTag.class).equalTo("isFilter", true).findAll()) {
            filters.add(tag.getId());
        }
        assertEquals("[3]", filters.toString());

        // A new pick replaces the filter: the cafe tag, left out of it, filters no more.
        Tag entrance = new Tag();
        entrance.id = 1;
        // The same list is reused with its single entry swapped, so the second call replaces the
        // filter rather than adding to it.
        filter.set(0, entrance);
        manager.setTagsFilterForCoupons(filter);
        device.runServices();
        filters.clear();
        for (RTag tag : realm.where(RTag.class).equalTo("isFilter", true).findAll()) {
            filters.add(tag.getId());
        }
        assertEquals("[1]", filters.toString());
    }

    @Test
    public void accountWithoutTagListKeepsItsBeaconsAndIsFetchedWholeAgain() throws Exception {
        // The account data is served with its "tags" member removed.
        sdkServer = device.replaceSdkServer(device.prepareBeaconScanning(), data -> data.getAsJsonObject("account").remove("tags"));
        device.runSdkStart();
        device.awaitSdkRequest(sdkServer, "account", 5000);
        device.waitFor(1000);
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder(device.app).name("library.realm")
                .setModules(new RLibraryModule()).build());
        // All three beacons are stored even though the account had no tag list.
        assertEquals(3, realm.where(RBeacon.class).findAll().size());

        // A mobile connectivity broadcast brings a second account request. Both requests send Etag
        // "NO_ETAG", so the account is asked for whole again.
        device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
        device.awaitBodies(sdkServer, "account", 2);
        assertEquals(List.of("NO_ETAG", "NO_ETAG"), sdkServer.requests().stream()
                .filter(r -> r.path().equals("account")).map(r -> r.headers().get("Etag")).collect(Collectors.toList()));
    }
}
