/*
 * Callback receiving the iBeacons ranged within a given region.
 */
package com.syvibex.client;

import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.List;

public interface RangeListener {
    void onBeaconsRangedInRegion(List<IBeacon> iBeacons, Region region);
}
