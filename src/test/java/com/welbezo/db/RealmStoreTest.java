/*
 * Checks the Realm store that AccountManager and ContentManager share, using a Robolectric context
 * and the RLibraryModule schema. Each test opens the "library.realm" file, writes model rows
 * (RUUID, RTag, RBeacon, RTrigger, RCoupon) built from Gson-parsed JSON inside a transaction, then
 * reads them back with RealmQuery. The tests cover upsert against plain copy on a primary key,
 * links from a trigger to its beacon, grouped and/or queries, date comparisons and errors on
 * unknown fields. Every write happens between beginTransaction and commitTransaction, because
 * Realm refuses writes outside a transaction.
 */
package com.welbezo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RCoupon;
import com.welbezo.db.model.RTag;
import com.welbezo.db.model.RTrigger;
import com.welbezo.db.model.RUUID;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.model.Tag;
import com.welbezo.model.web.Account;
import com.welbezo.model.web.BeaconUUID;
import com.welbezo.model.web.WelbeZo;
import com.welbezo.rest.model.Coupon;
import com.welbezo.rest.model.Trigger;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's Realm calls (AccountManager, ContentManager) on the project's mediator and proxies.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmStoreTest {

    /**
     * Integer codes for triggerEntity, copied into the Trigger JSON and used again in the queries,
     * so stored rows and queries use the same values.
     */
    private static final int ENTITY_TAG = 0, ENTITY_BEACON = 1;
    private static final int TYPE_ENTRY = 0, TYPE_EXIT = 1, TYPE_DWELL_TIME = 6;

    private final Gson gson = new Gson();
    /**
     * Each test instance gets its own handle on the shared file, opened when the instance is
     * created, before any test method runs.
     */
    private final Realm realm = open();

    /** As AccountManager and ContentManager open it. */
    private static Realm open() {
        // Uses the same file name and module as the SDK, so the tests read and write the schema
        // the SDK sees.
        return Realm.getInstance(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication())
                .name("library.realm").setModules(new RLibraryModule()).build());
    }

    private RTrigger trigger(int id, int entity, int type, int tagId, String beacon) {
        // Gson parses this hand-built text leniently, so unquoted keys and single quotes are
        // accepted. The coupon id is derived as 100 + id: trigger 1 points at coupon 101, the
        // coupon the first test stores. The beacon argument is pasted in as raw JSON, so passing
        // "null" gives a trigger with no beacon.
        return new RTrigger(gson.fromJson("{id:" + id + ",couponId:" + (100 + id) + ",triggerEntity:" + entity
                + ",triggerType:" + type + ",tagId:" + tagId + ",beacon:" + beacon + "}", Trigger.class));
    }

    /**
     * Collects trigger ids in result order, so the asserts check both which rows matched and their
     * order.
     */
    private List<Integer> ids(RealmResults<RTrigger> triggers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (RTrigger trigger : triggers) {
            ids.add(trigger.getId());
        }
        return ids;
    }

    @Test
    public void accountAndContentAreStoredAndTheSeenBeaconsTriggersFound() {
        Account account = gson.fromJson("{uuids:[{id:1,identifier:'F7826DA6',state:'created'}],"
                + "tags:[{id:3,name:'shoes',state:'created'}],beacons:[{id:7,uuid:'F7826DA6',major:1,minor:2,"
                + "state:'created'},{id:8,uuid:'F7826DA6',major:1,minor:3,state:'created'}]}", Account.class);
        // The account rows go in through one transaction on realm; the content below goes in
        // through a second handle on the same file, the way the two managers each open their own.
        realm.beginTransaction();
        List<RUUID> uuids = new ArrayList<RUUID>();
        for (BeaconUUID uuid : account.uuids) {
            uuids.add(new RUUID(uuid));
        }
        // Upsert on the primary key, so running the same account again replaces rows instead of
        // failing on duplicate ids.
        realm.copyToRealmOrUpdate(uuids);
        for (Tag tag : account.tags) {
            realm.copyToRealmOrUpdate(new RTag(tag));
        }
        List<RBeacon> beacons = new ArrayList<RBeacon>();
        for (WelbeZo beacon : account.beacons) {
            beacons.add(new RBeacon(beacon));
        }
        realm.copyToRealmOrUpdate(beacons);
        realm.commitTransaction();

        Realm content = open();
        content.beginTransaction();
        // A plain copyToRealm: coupon 101 must not be in the file yet, or Realm throws (see the
        // second test).
        content.copyToRealm(new RCoupon(gson.fromJson("{id:101,name:'10% off',expires:'2999-01-01T00:00:00+0000'}", Coupon.class)));
        content.copyToRealmOrUpdate(Arrays.asList(
                trigger(1, ENTITY_BEACON, TYPE_ENTRY, 3, "{id:7,uuid:'F7826DA6',major:1,minor:2}"),
                trigger(2, ENTITY_BEACON, TYPE_EXIT, 3, "{id:7,uuid:'F7826DA6',major:1,minor:2}"),
                trigger(3, ENTITY_BEACON, TYPE_ENTRY, 3, "{id:8,uuid:'F7826DA6',major:1,minor:3}"),
                trigger(4, ENTITY_TAG, TYPE_DWELL_TIME, 3, "null")));
        content.commitTransaction();

        // The account rows written through realm can be read through content, which shows both
        // handles use the same store.
        assertEquals("F7826DA6", content.where(RUUID.class).findFirst().getIdentifier());
        assertEquals("shoes", content.where(RTag.class).equalTo("id", 3).findFirst().getName());
        // Reads as (beacon trigger on 1/2 of that uuid, of type dwell or entry) or (tag trigger of
        // type dwell). Trace: trigger 1 (beacon 7, entry) matches; 2 is an exit; 3 is on minor 3;
        // 4 matches the tag group. The query lowercases the uuid and matching is case-sensitive,
        // so trigger 1 is only found if the stored beacon uuid is in lower case.
        RealmResults<RTrigger> found = content.where(RTrigger.class).beginGroup()
                .equalTo("triggerEntity", ENTITY_BEACON)
                .equalTo("beacon.major", 1)
                .equalTo("beacon.minor", 2)
                .equalTo("beacon.uuid", "F7826DA6".toLowerCase())
                .beginGroup()
                .equalTo("triggerType", TYPE_DWELL_TIME).or()
                .equalTo("triggerType", TYPE_ENTRY)
                .endGroup()
                .endGroup()
                .or()
                .beginGroup()
                .equalTo("triggerEntity", ENTITY_TAG)
                .equalTo("triggerType", TYPE_DWELL_TIME)
                .endGroup()
                .findAll();
        assertEquals(Arrays.asList(1, 4), ids(found));
        // Converting the row back to a Trigger keeps the linked beacon, id 7.
        Trigger trigger = new Trigger(found.get(0));
        assertEquals(7, trigger.getBeacon().getId());
        // The trigger's coupon id (101) finds the coupon stored above.
        RCoupon coupon = content.where(RCoupon.class).equalTo("id", trigger.getCouponId().longValue()).findFirst();
        assertEquals("10% off", new Coupon(coupon).name);
        assertFalse(coupon.isDelivered());
        // A new coupon is not yet delivered and has a next delivery date already in the past, so
        // it counts as due at once.
        assertTrue(coupon.getNextDeliveryDate().compareTo(new Date()) < 0);
    }

    @Test
    public void upsertReplacesTheRowWithTheSameKeyAndAPlainCopyOfAStoredKeyIsRefused() {
        realm.beginTransaction();
        // Both rows use id 3: the second upsert overwrites the first, leaving one row named
        // "boots".
        realm.copyToRealmOrUpdate(new RTag(gson.fromJson("{id:3,name:'shoes'}", Tag.class)));
        realm.copyToRealmOrUpdate(new RTag(gson.fromJson("{id:3,name:'boots'}", Tag.class)));
        assertEquals(1, realm.where(RTag.class).findAll().size());
        assertEquals("boots", realm.where(RTag.class).findFirst().getName());
        // A plain copy of an id that is already stored throws RealmException instead of replacing
        // the row.
        assertThrows(RealmException.class, () -> realm.copyToRealm(new RTag(gson.fromJson("{id:3}", Tag.class))));

        // Removing an element from a RealmResults deletes the row from the store, as the null
        // lookup that follows shows.
        realm.where(RTag.class).equalTo("id", 3).findAll().remove(0);
        assertNull(realm.where(RTag.class).equalTo("id", 3).findFirst());
        realm.commitTransaction();
    }

    @Test
    public void aTriggerUpsertsItsBeaconAndReadsNullOnceTheBeaconIsDeleted() {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new RBeacon(gson.fromJson("{id:7,uuid:'F7826DA6',major:1,minor:2}", WelbeZo.class)));
        // The trigger's nested beacon has id 7, so the upsert overwrites the stored beacon (minor
        // 2 becomes 5) instead of adding a second row.
        realm.copyToRealmOrUpdate(trigger(1, ENTITY_BEACON, TYPE_ENTRY, 3, "{id:7,uuid:'F7826DA6',major:1,minor:5}"));
        assertEquals(1, realm.where(RBeacon.class).findAll().size());
        RTrigger trigger = realm.where(RTrigger.class).equalTo("beacon.minor", 5).findFirst();
        assertEquals(7, trigger.getBeacon().getId());

        // Deleting the beacon row leaves the trigger in place with a broken link.
        realm.where(RBeacon.class).equalTo("id", 7).findAll().remove(0);
        realm.commitTransaction();
        assertNull(trigger.getBeacon());
        // When the link is null, the Trigger conversion returns a beacon object with id 0, not
        // null.
        assertEquals(0, new Trigger(trigger).getBeacon().getId());
        // A query through the link no longer matches once the linked row is gone.
        assertNull(realm.where(RTrigger.class).equalTo("beacon.minor", 5).findFirst());
    }

    @Test
    public void nestedGroupsAndOrSelectTheTagTriggers() {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(Arrays.asList(
                trigger(1, ENTITY_TAG, TYPE_ENTRY, 3, "null"),
                trigger(2, ENTITY_TAG, TYPE_ENTRY, 0, "null"),
                trigger(3, ENTITY_TAG, TYPE_ENTRY, 4, "null"),
                trigger(4, ENTITY_TAG, TYPE_EXIT, 3, "null"),
                trigger(5, ENTITY_BEACON, TYPE_ENTRY, 3, "null")));
        realm.commitTransaction();

        // Fields outside a group are ANDed, so this reads: tag entity and entry type and (tag 3 or
        // tag 0). Trace: 1 and 2 match; 3 has tag 4; 4 is an exit; 5 is a beacon trigger.
        RealmResults<RTrigger> found = realm.where(RTrigger.class)
                .equalTo("triggerEntity", ENTITY_TAG)
                .beginGroup()
                .equalTo("triggerType", TYPE_ENTRY)
                .beginGroup()
                .equalTo("tagId", 3)
                .or()
                .equalTo("tagId", 0)
                .endGroup()
                .endGroup()
                .findAll();
        assertEquals(Arrays.asList(1, 2), ids(found));
    }

    @Test
    public void couponsExpiredBeforeNowAreFoundWithLessThanAndCleared() {
        realm.beginTransaction();
        for (String coupon : new String[] {"{id:1,expires:'2001-01-01T00:00:00+0000'}",
                "{id:2,expires:'2999-01-01T00:00:00+0000'}", "{id:3}"}) {
            // Coupons 1 and 2 have opposite expiry dates; coupon 3 has no "expires" at all.
            realm.copyToRealm(new RCoupon(gson.fromJson(coupon, Coupon.class)));
        }
        // clear() deletes every row lessThan matched. Coupon 3 is deleted along with coupon 1, so
        // its stored expiry compares below now.
        realm.where(RCoupon.class).lessThan("expires", new Date()).findAll().clear();
        realm.commitTransaction();

        RealmResults<RCoupon> left = realm.where(RCoupon.class).findAll();
        assertEquals(1, left.size());
        assertEquals(2, left.get(0).getId());
    }

    @Test
    public void aQueryOnAFieldTheModelDoesNotHaveIsRefused() {
        // A field the model does not have is rejected with IllegalArgumentException when the query
        // is built, both directly and on the far side of a link.
        assertThrows(IllegalArgumentException.class, () -> realm.where(RTag.class).equalTo("filter", true));
        assertThrows(IllegalArgumentException.class, () -> realm.where(RTrigger.class).equalTo("beacon.name", "x"));
    }
}
