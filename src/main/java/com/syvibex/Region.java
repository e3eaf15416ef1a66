/*
 * Describes a beacon filter that can cross process boundaries. matchesIBeacon tests beacons
 * against the optional UUID, major and minor, while equality and hashing rest on the unique id
 * alone. The Parcelable members write the region and rebuild it field by field.
 */
package com.syvibex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A set of iBeacons to range or monitor: those with the proximity UUID, major and minor given, a
 * null field matching any value. A region is known by its unique id alone.
 */
public class Region implements Parcelable {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /**
     * True when the beacon has this region's UUID (in any letter case), major and minor, wherever
     * they are given.
     */
    public boolean matchesIBeacon(IBeacon beacon) {
        // The region's Integer fields are compared with the beacon's values; a region with only
        // major 1 set matches beacons 1/5 and 1/9 alike.
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        // Two regions with the same id but different filters are equal, so a set holds only one of
        // them.
        return o instanceof Region && (uniqueId == null ? ((Region) o).uniqueId == null : uniqueId.equals(((Region) o).uniqueId));
    }

    @Override
    public int hashCode() {
        // Built from the id only, in line with equals; a null id hashes to 0.
        return uniqueId == null ? 0 : uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "Region[" + uniqueId + ": " + proximityUuid + " " + major + "/" + minor + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the read order in createFromParcel; changing one without the
        // other swaps fields.
        out.writeString(uniqueId);
        out.writeString(proximityUuid);
        // writeValue is used rather than writeInt so that a null major or minor comes back as
        // null.
        out.writeValue(major);
        out.writeValue(minor);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        public Region createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads follow the write
            // order.
            return new Region(in.readString(), in.readString(), (Integer) in.readValue(Integer.class.getClassLoader()),
                    (Integer) in.readValue(Integer.class.getClassLoader()));
        }

        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
