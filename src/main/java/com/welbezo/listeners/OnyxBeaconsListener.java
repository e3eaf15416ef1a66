package com.welbezo.listeners;

import com.welbezo.WelbeZoErrorListener;
import com.syvibex.IBeacon;

import java.util.List;

/**
 * Callback for ranging results; errors come through the inherited error listener method.
 */
public interface OnyxBeaconsListener extends WelbeZoErrorListener {

    /**
     * Return beacons inside this region
     *
     * @param beacons List of {@link com.syvibex.IBeacon} which are inside region.
     */
    void didRangeBeaconsInRegion(List<IBeacon> beacons);
}
