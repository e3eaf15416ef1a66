/*
 * Receives region entry, exit and int state callbacks; INSIDE and OUTSIDE are defined alongside.
 */
package com.syvibex.client;

import com.syvibex.Region;

public interface MonitorListener {
    public static final int INSIDE = 1;
    public static final int OUTSIDE = 0;
    
    void onEnterRegion(Region region);
    void onExitRegion(Region region);
    void onDetermineStateForRegion(int state, Region region);
}
