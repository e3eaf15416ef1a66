/*
 * Timer task holding a list of region activities and a listener that reports region and tag entry
 * and exit; the list is kept by reference.
 */
package com.welbezo.service;

import com.welbezo.model.RegionActivity;

import java.util.ArrayList;
import java.util.TimerTask;

class RegionsChecker extends TimerTask {

    private ArrayList<RegionActivity> mRegions;
    private RegionsListener mRegionsListener;

    public RegionsChecker(ArrayList<RegionActivity> mRegions,
                          RegionsListener mRegionsListener) {
        super();
        this.mRegions = mRegions;
        this.mRegionsListener = mRegionsListener;
    }

    @Override
    public void run() {

    }
}
