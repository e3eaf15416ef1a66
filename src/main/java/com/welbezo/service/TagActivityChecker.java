/*
 * Timer task holding a shared map of tag activities and a listener, with an expiry interval in
 * seconds sized from a region count.
 */
package com.welbezo.service;

import com.welbezo.model.Tag;
import com.welbezo.model.TagActivity;

import java.util.HashMap;
import java.util.TimerTask;

class TagActivityChecker extends TimerTask {

    private final static int SCAN_INTERVAL_PER_REGION = 200;
    private final static int PROCESSING_TIME = 2;
    private int mNoOfRegions = 10;
    private HashMap<Tag, TagActivity> mTagActivityHash;
    private RegionsListener mRegionsListener;
    private int EXPIRE_INTERVAL;

    public TagActivityChecker(
            HashMap<Tag, TagActivity> tagActivities,
            RegionsListener regionsListener) {

        super();
        mTagActivityHash = tagActivities;
        mRegionsListener = regionsListener;
        // Uses the count held at this point, the initial 10: (10 * 200) / 1000 + 2 = 4 seconds.
        // Integer division drops fractions, so 3 regions would give 0 + 2 = 2.
        this.EXPIRE_INTERVAL = ((mNoOfRegions * TagActivityChecker.SCAN_INTERVAL_PER_REGION) / 1000)
                + TagActivityChecker.PROCESSING_TIME;
    }

    @Override
    public void run() {
    }

    public void setNoOfRegions(int noOfRegions) {
        this.mNoOfRegions = noOfRegions;
    }

}
