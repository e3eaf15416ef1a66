/*
 * Moves beacon data between the server and the app. Public fields carry a reading (rssi, distance,
 * proximity, location), and the RBeacon constructor rebuilds a beacon from storage. equals and
 * hashCode define identity by uuid, major and minor alone.
 */
package com.welbezo.model.web;

import com.welbezo.db.model.RBeacon;

/**
 * @hide
 * A beacon as the server sends it (account beacons, trigger beacons) and takes it (content and
 * location requests). Two instances are the same beacon when uuid, major and minor match.
 */
public class WelbeZo {

    private int id;
    /**
     * "created", "updated" or "deleted" in account data.
     */
    private String state;
    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public double distance;
    public int proximity;
    public GeoLocation location;
    /**
     * Row id in the local beacons table; -1 until the beacon is read back from it.
     */
    public long dbid = -1;

    public WelbeZo() {}

    /**
     * Copies the stored beacon. A trigger may have none, and then every field keeps its default.
     */
    public WelbeZo(RBeacon rBeacon) {
        if (rBeacon != null) {
            this.id = rBeacon.getId();
            this.uuid = rBeacon.getUuid();
            this.major = rBeacon.getMajor();
            this.minor = rBeacon.getMinor();
        }
    }

    public int getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // WelbeZo.
        if (o == null || getClass() != o.getClass()) return false;

        WelbeZo welbeZo = (WelbeZo) o;

        // id, rssi, distance and location are ignored, so two readings of one beacon at different
        // strengths are equal and a HashSet keeps only one.
        if (major != welbeZo.major) return false;
        if (minor != welbeZo.minor) return false;
        // The comparison is exact and case-sensitive: ABC and abc count as different beacons.
        return uuid != null ? uuid.equals(welbeZo.uuid) : welbeZo.uuid == null;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal beacons hash alike; a null uuid with
        // major 1 and minor 2 gives (0 * 31 + 1) * 31 + 2 = 33.
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }
}
