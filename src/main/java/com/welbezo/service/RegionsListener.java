package com.welbezo.service;

import com.welbezo.model.Tag;
import com.syvibex.Region;

/**
 * Listener that will help through its callback functions to indicate regions
 * activity
 */
public interface RegionsListener {
    void onEnterRegion(Region region);

    void onExitRegion(Region region);

    /**
     * RegionsMonitor calls this when a scanned beacon maps to an untracked tag.
     */
    void onEnterTag(Tag tag);

    void onExitTag(Tag tag);

}
