/*
 * Links one Tag with the beacons seen for it, mapping each beacon to the Calendar time it was last
 * recorded.
 */
package com.welbezo.model;

import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.Calendar;
import java.util.HashMap;

public class TagActivity {

    private Tag mTag;
    private HashMap<IBeacon , Calendar> mBeaconsHash = new HashMap<>();

    public TagActivity (Tag tag) {
        mTag = tag;
    }

    /**
     * Stores the current time for the beacon. The region argument is not read.
     */
    public void updateBeaconsHash(IBeacon beacon , Region region){
        getBeaconsHash().put(beacon, Calendar.getInstance());
    }

    public Tag getTag() {
        return mTag;
    }

    public HashMap<IBeacon, Calendar> getBeaconsHash() {
        return mBeaconsHash;
    }
}
