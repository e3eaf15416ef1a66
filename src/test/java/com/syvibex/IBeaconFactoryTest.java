/*
 * Checks IBeaconFactory.fromScanData, which turns a raw BLE scan record plus an RSSI into an
 * IBeacon, or returns null for a record it does not accept. ScanRecords.iBeacon builds records
 * from a UUID hex string, major, minor and tx power, so each test changes only one input. Accuracy
 * and proximity come from the RSSI weighed against the record's tx power, and equality ignores
 * both.
 */
package com.syvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import host.ScanRecords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scan record parsing and the distance rules the beacon reports rest on. */
@RunWith(RobolectricTestRunner.class)
public class IBeaconFactoryTest {
    private static final String UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";

    @Test
    public void iBeaconRecordGivesItsIdentityAndDistance() {
        // The null third argument gives an empty Bluetooth address. An RSSI equal to the tx power
        // (-59 and -59) gives accuracy 1.011 and proximity 2.
        IBeacon beacon = IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 65535, 258, -59), -59, null);
        // The 32 hex digits come back in lower case, split 8-4-4-4-12 by hyphens.
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.getProximityUuid());
        // 65535 shows that major is read as an unsigned 16-bit value, not as -1. Minor 258 is
        // bytes 0x01 0x02.
        assertEquals(65535, beacon.getMajor());
        assertEquals(258, beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        assertEquals(1.011, beacon.getAccuracy(), 0.001);
        assertEquals(2, beacon.getProximity());
        assertEquals("", beacon.getBluetoothAddress());
    }

    @Test
    public void otherRecordsGiveNoBeacon() {
        byte[] record = ScanRecords.iBeacon(UUID, 1, 2, -59);
        // Setting byte 8 to 0x16 makes the record unrecognised. A bare 4-byte record and a record
        // cut to 20 bytes also give null instead of a beacon.
        record[8] = 0x16;
        assertNull(IBeaconFactory.fromScanData(record, -60, null));
        assertNull(IBeaconFactory.fromScanData(new byte[] {0x02, 0x01, 0x06, 0x00}, -60, null));
        assertNull(IBeaconFactory.fromScanData(java.util.Arrays.copyOf(ScanRecords.iBeacon(UUID, 1, 2, -59), 20), -60, null));
    }

    @Test
    public void proximityFollowsTheDistance() {
        // A stronger RSSI of -40 gives proximity 1 and a weaker -80 gives 3. An RSSI of 127 gives
        // accuracy -1 and proximity 0.
        assertEquals(1, IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 2, -59), -40, null).getProximity());
        assertEquals(3, IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 2, -59), -80, null).getProximity());
        IBeacon unmeasured = IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 2, -59), 127, null);
        assertEquals(-1.0, unmeasured.getAccuracy(), 0);
        assertEquals(0, unmeasured.getProximity());
    }

    @Test
    public void beaconsAreEqualByIdentityAlone() {
        IBeacon near = IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 2, -59), -40, null);
        IBeacon far = IBeaconFactory.fromScanData(ScanRecords.iBeacon(UUID, 1, 2, -59), -90, null);
        // The RSSI differs (-40 and -90), yet equality and hash follow only UUID, major and minor.
        assertEquals(near, far);
        assertEquals(near.hashCode(), far.hashCode());
    }
}
