/*
 * Collects, for one beacon in one visit, its list of Timing entries and the ids of its tags.
 * Callers add timings through the list that getTimings returns and record the tags through
 * setTags. The whole object is then written out with the visit.
 */
package com.welbezo.model.analytics;

import com.welbezo.model.Tag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The proximity timings of one beacon (uuid, major, minor) during one visit of a region, with the
 * ids of the beacon's tags. It is saved inside TimingsMetrics visit files, so it must stay
 * Serializable.
 */
public class BeaconTimings implements Serializable {

    /**
     * The value is fixed so that visits written earlier still read back; changing it makes stored
     * visits fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 44L;

    private int major;
    private int minor;
    private String uuid;
    /**
     * Every element type, Timing included, has to be Serializable, or writing the visit fails with
     * NotSerializableException.
     */
    private ArrayList<Timing> timings = new ArrayList<>();
    private ArrayList<Integer> tags;

    public BeaconTimings(int major, int minor, String uuid) {
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * This returns the live list, so timings the caller adds are saved with this object.
     */
    public ArrayList<Timing> getTimings() {
        return timings;
    }

    /**
     * The ids of the beacon's tags, or null when none were set.
     */
    public List<Integer> getTags() {
        return tags;
    }

    /**
     * Replaces any earlier ids; tags must not be null, and an empty list gives an empty id list
     * rather than null.
     */
    public void setTags(ArrayList<Tag> tags) {
        this.tags = new ArrayList<>();
        for (Tag tag : tags) {
            this.tags.add(tag.id);
        }
    }
}
