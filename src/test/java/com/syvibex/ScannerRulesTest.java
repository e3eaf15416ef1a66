/*
 * Checks the pieces that ranging and monitoring rely on, without running the service: Region
 * matching and parceling, MonitorState transitions, and the regions content provider. A Region
 * field left null matches any value. MonitorState holds whether a region is inside and when it was
 * last marked, and it expires after RegionDTO.INSIDE_EXPIRATION_MILLIS. The provider keys each row
 * by package and region unique id joined with a dot.
 */
package com.syvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.syvibex.dto.RegionDTO;
import com.syvibex.provider.IBeaconContract;

import host.ScanRecords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules ranging and monitoring rest on: region matching, the inside state, the regions provider. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {
    /**
     * Rows under this URI are addressed by ids such as "pkg.r".
     */
    private static final Uri REGIONS = Uri.parse("content://com.beldenix.eppclient.provider/regions");
    private final IBeacon beacon = IBeaconFactory.fromScanData(ScanRecords.iBeacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 1, 2, -59), -60, null);

    @Test
    public void regionMatchesWhatItNamesAndSurvivesAParcel() {
        // UUID matching ignores case: the upper-case region UUID matches the beacon's lower-case
        // one.
        assertTrue(new Region("r", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", null, null).matchesIBeacon(beacon));
        assertTrue(new Region("r", null, 1, 2).matchesIBeacon(beacon));
        // A minor of 3 against the beacon's 2 fails, and so does a UUID that differs only in its
        // last digit.
        assertFalse(new Region("r", beacon.getProximityUuid(), 1, 3).matchesIBeacon(beacon));
        assertFalse(new Region("r", "e2c56db5-dffb-48d2-b060-d0f5a71096e1", null, null).matchesIBeacon(beacon));
        Parcel parcel = Parcel.obtain();
        new Region("r", "u", 7, null).writeToParcel(parcel, 0);
        // The read position must go back to 0 before the data just written can be read.
        parcel.setDataPosition(0);
        Region read = Region.CREATOR.createFromParcel(parcel);
        // A set major and a null minor both survive, so null is kept distinct from 0 across the
        // parcel.
        assertEquals(Integer.valueOf(7), read.getMajor());
        assertNull(read.getMinor());
    }

    @Test
    public void insideStateEntersOnceAndExpires() {
        MonitorState state = new MonitorState(false, 0);
        // markInside returns true only on the change from outside to inside. A second call while
        // inside returns false.
        assertTrue(state.markInside());
        assertFalse(state.markInside());
        assertFalse(state.isNewlyOutside());
        // The last-seen time is set one millisecond past the expiration. isNewlyOutside reports
        // the expiry once, the state is then outside, and a second call returns false.
        MonitorState stale = new MonitorState(true, System.currentTimeMillis() - RegionDTO.INSIDE_EXPIRATION_MILLIS - 1);
        assertTrue(stale.isNewlyOutside());
        assertFalse(stale.isInside());
        assertFalse(stale.isNewlyOutside());
    }

    @Test
    public void providerInsertOfAKnownRegionUpdatesItAndKeepsItsInsideState() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(REGIONS, IBeaconContract.Regions.toContentValues("pkg", IBeaconContract.Regions.MODE_MONITOR, new Region("r", "u", 1, null)));
        ContentValues inside = new ContentValues();
        inside.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, 1);
        // The update uses the selection "_id = ?" with id "pkg.r" and touches exactly one row.
        assertEquals(1, resolver.update(REGIONS, inside, "_id = ?", new String[] {"pkg.r"}));
        // Inserting the same package and id again replaces the region in the same row (major is
        // now null) and keeps the inside flag set.
        resolver.insert(REGIONS, IBeaconContract.Regions.toContentValues("pkg", IBeaconContract.Regions.MODE_MONITOR, new Region("r", "u", null, null)));
        Cursor cursor = resolver.query(REGIONS, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        RegionDTO row = new RegionDTO(cursor);
        assertNull(row.region.getMajor());
        assertTrue(row.monitorState.isInside());
        // Deleting with the id appended to the URI removes that single row.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(REGIONS, "pkg.r"), null, null));
    }
}
