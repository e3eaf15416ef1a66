/*
 * Tracks one region's inside or outside state for monitoring. markInside is called for each
 * sighting of a beacon of the region and reports the entry. isNewlyOutside is polled to report the
 * exit once sightings stop, and both methods change the shared isInside and lastSeenTime.
 */
package com.syvibex;

import com.syvibex.dto.RegionDTO;

/**
 * Whether the device is inside a monitored region and when a beacon of it was last seen. The
 * device leaves the region once no beacon of it has been seen for
 * RegionDTO.INSIDE_EXPIRATION_MILLIS.
 */
public class MonitorState {
    private boolean isInside;
    private long lastSeenTime;

    public MonitorState(boolean isInside, long lastSeenTime) {
        this.isInside = isInside;
        this.lastSeenTime = lastSeenTime;
    }

    /**
     * A beacon of the region was seen now; true when that brings the device inside.
     */
    public boolean markInside() {
        // The time is refreshed even when the device is already inside, which pushes the exit back
        // on every sighting.
        lastSeenTime = System.currentTimeMillis();
        if (isInside) {
            return false;
        }
        isInside = true;
        return true;
    }

    /**
     * True when the device was inside but has seen no beacon of the region for longer than the
     * expiration; it is outside from then on.
     */
    public boolean isNewlyOutside() {
        // The test is strictly greater: with a last sighting at t, the exit is reported on the
        // first poll after t + INSIDE_EXPIRATION_MILLIS, and only once, since isInside then turns
        // false.
        if (isInside && System.currentTimeMillis() - lastSeenTime > RegionDTO.INSIDE_EXPIRATION_MILLIS) {
            isInside = false;
            return true;
        }
        return false;
    }

    public boolean isInside() {
        return isInside;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }
}
