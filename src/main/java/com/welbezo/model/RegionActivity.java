/*
 * Holds scan bookkeeping for one region: how many beacons were last counted, how many scans have
 * run, and whether the region is OUTSIDE (0) or INSIDE (1).
 */
package com.welbezo.model;

import com.syvibex.Region;

public class RegionActivity {

    public static final int OUTSIDE = 0;
    public static final int INSIDE = 1;
    private int mNoOfBeacons;
    private Region mRegion;
    private int mNoOfScans;
    private int mPosition;

    public RegionActivity(Region region) {
        this.mRegion = region;
        mNoOfBeacons = 0;
        mNoOfScans = 0;
        // A new activity starts OUTSIDE with both counters at zero.
        mPosition = OUTSIDE;
    }

    public int getNoOfBeacons() {
        return mNoOfBeacons;
    }

    public void setNoOfBeacons(int noOfBeacons) {
        this.mNoOfBeacons = noOfBeacons;
    }

    public void incrementNoOfScans() {
        this.mNoOfScans++;
    }

    public int getNoOfScans() {
        return mNoOfScans;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public Region getRegion() {
        return mRegion;
    }

    /**
     * Clears the two counters only; the position and the region are kept.
     */
    public void resetActivity() {
        mNoOfScans = 0;
        mNoOfBeacons = 0;
    }
}
