package com.welbezo.service;

import android.util.Log;

import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.RegionActivity;
import com.welbezo.model.Tag;
import com.welbezo.model.TagActivity;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class for managing regions by checking their activity and also
 * sending notifications to the {@link RegionsListener}
 */
public class RegionsMonitor {

    private final static String TAG = "RegionsMonitor";
    private static final int PROCESSING_TIME = 2;
    private static final int NO_OF_SCANS_TRESHOLD = 7;
    private final static int SCAN_INTERVAL_PER_REGION = 200;
    private static RegionsMonitor sInstance;
    private SyviBex mSyviBex;
    private RegionsListener mRegionsListener;
    private ArrayList<RegionActivity> registeredRegions = new ArrayList<RegionActivity>();
    private HashMap<Tag, TagActivity> tagActivityHash = new HashMap<Tag, TagActivity>();
    private Logger mLogSDKFlow;
    /**
     * Seconds a beacon stays in a tag's hash without being seen again; 5 until registerRegions
     * recomputes it.
     */
    private int EXPIRE_INTERVAL = 5;

    private RegionsMonitor(RegionsListener mRegionsListener,
                           SyviBex syviBex) {

        this.mRegionsListener = mRegionsListener;
        this.mSyviBex = syviBex;

        // Logging configuration
        this.mLogSDKFlow = OnyxLogger.getLogger("SDKFlow",
                mSyviBex.getApplicationContext());
        mLogSDKFlow.info("Regions monitor initialized");
    }

    /**
     * Arguments only matter on the first call; later calls return the existing instance with its
     * original listener and service.
     */
    public static RegionsMonitor getInstance(RegionsListener mRegionsListener,
                                             SyviBex syviBex) {
        if (RegionsMonitor.sInstance == null) {
            RegionsMonitor.sInstance = new RegionsMonitor(
                    mRegionsListener, syviBex);
            return RegionsMonitor.sInstance;
        } else
            return RegionsMonitor.sInstance;
    }

    /**
     * Regions are matched by unique ID, and ones already registered are skipped. Nothing in this
     * class removes a region.
     */
    public void registerRegions(ArrayList<RegionActivity> regionsActivity) {
        ArrayList<RegionActivity> listNewRegions = new ArrayList<RegionActivity>();
        /**
         * Check if new regions to be registered are different than current
         * registered regions
         */
        for (RegionActivity regionActivity : regionsActivity) {
            Boolean found = false;
            for (RegionActivity registeredRegion : registeredRegions) {
                if (regionActivity.getRegion().getUniqueId()
                        .equals(registeredRegion.getRegion().getUniqueId()))
                    found = true;
            }
            if (!found)
                listNewRegions.add(regionActivity);
        }
        /** Add them to our running regions list **/
        registeredRegions.addAll(listNewRegions);

        // Integer division, so it grows in steps: 3 regions give 600 / 1000 = 0, plus 2 = 2 s; 10
        // regions give 2 + 2 = 4 s.
        EXPIRE_INTERVAL = ((registeredRegions.size()
                * RegionsMonitor.SCAN_INTERVAL_PER_REGION) / 1000)
                + RegionsMonitor.PROCESSING_TIME;
    }

    /**
     * Check beacons scanned to find if they are part of a tag activity or not.
     * If it is and Tag is not in Tag Activity List yet then update it there and
     * notify listener. If a Tag already exists there then just update iBeacons
     * list
     */
    public void updateRegionActivity(Region region, List<IBeacon> beacons) {

        // Only a registered region with a matching ID counts this scan, but beacons from any
        // region still feed tag tracking below.
        for (RegionActivity regionActivity : registeredRegions) {

            if (regionActivity.getRegion().getUniqueId()
                    .equals(region.getUniqueId())) {

                // Each time an update occurs increase no of scans for that
                // region
                regionActivity.incrementNoOfScans();

                /**
                 * Add the beacons scanned in this update to the region's
                 * no. of beacons
                 **/
                int noOfBeacons = regionActivity.getNoOfBeacons();
                // Beacons add up across scans until checkRegionActivity resets the activity.
                regionActivity.setNoOfBeacons(noOfBeacons + beacons.size());

            }

        }
        /**
         * Get beaconMap to check which tags a new scanned beacon is a part of
         * and if it is update our tags activity
         */
        Map<IBeacon, IBeaconInfo> beaconMap = mSyviBex.getBeaconMap();
        for (IBeacon beacon : beacons) {

            IBeaconInfo beaconInfo = beaconMap.get(beacon);
            if (beaconInfo != null) {
                ArrayList<Tag> tags = beaconInfo.getTags();
                if (tags != null) {
                    for (Tag tag : tags) {
                        if (tagActivityHash.containsKey(tag)) {

                            TagActivity tagActivity = tagActivityHash.get(tag);
                            tagActivity.updateBeaconsHash(beacon, region);

                        } else {

                            TagActivity tagActivity = new TagActivity(tag);
                            tagActivity.updateBeaconsHash(beacon, region);
                            tagActivityHash.put(tag, tagActivity);
                            // Fires only when the tag is not tracked yet, so a tag that is already
                            // present never gets a second enter.
                            mRegionsListener.onEnterTag(tag);
                        }
                    }
                }
            }
        }

        // Both checks run after the counters are updated so that they see this scan's beacons.
        checkRegionActivity();
        checkTagActivity();

    }

    /**
     * Position 0 means outside and 1 means inside. Enter is reported only on a 0 to 1 change. Exit
     * needs zero beacons and a scan count above 7, and is reported only on a 1 to 0 change.
     */
    public void checkRegionActivity() {

        for (int i = 0; i < registeredRegions.size(); i++) {
            if (registeredRegions.get(i).getNoOfBeacons() > 0) {
                if (registeredRegions.get(i).getPosition() == RegionActivity.OUTSIDE) {
                    mRegionsListener.onEnterRegion(registeredRegions.get(i)
                            .getRegion());
                }
                // Activity is reset on every sighting, not only on entry.
                registeredRegions.get(i).resetActivity();
                registeredRegions.get(i).setPosition(RegionActivity.INSIDE);
            } else if (registeredRegions.get(i).getNoOfBeacons() == 0
                    && registeredRegions.get(i).getNoOfScans() > RegionsMonitor.NO_OF_SCANS_TRESHOLD) {
                if (registeredRegions.get(i).getPosition() == RegionActivity.INSIDE) {
                    mRegionsListener.onExitRegion(registeredRegions.get(i).getRegion());
                }
                registeredRegions.get(i).setPosition(RegionActivity.OUTSIDE);
                registeredRegions.get(i).resetActivity();
            }
        }

    }

    /**
     * Drops beacons not seen within EXPIRE_INTERVAL and reports a tag as exited when its last
     * beacon expires.
     */
    public void checkTagActivity() {

        try {
            // for each tag activity check hash of ibeacons scanned and their
            // last update time
            Iterator<Map.Entry<Tag, TagActivity>> it = tagActivityHash.entrySet()
                    .iterator();

            ArrayList<Tag> tagActivityToDelete = new ArrayList<Tag>();
            while (it.hasNext()) {

                Map.Entry<Tag, TagActivity> pair = it.next();

                Tag tag = pair.getKey();
                TagActivity tagActivity = pair.getValue();
                HashMap<IBeacon, Calendar> beaconsHash = tagActivity
                        .getBeaconsHash();

                Iterator<Map.Entry<IBeacon, Calendar>> beaconsIterator = beaconsHash
                        .entrySet().iterator();

                int oldNoOfBeacons = beaconsHash.size();

                while (beaconsIterator.hasNext()) {

                    Map.Entry<IBeacon, Calendar> beaconsPair = beaconsIterator
                            .next();

                    Calendar date = beaconsPair.getValue();
                    // The timestamp is cloned because add() mutates it; changing the stored time
                    // in place would push the expiry forward. Example: seen at t with a 4 s
                    // interval, it is dropped on the first check after t + 4 s.
                    Calendar newDate = (Calendar) date.clone();
                    newDate.add(Calendar.SECOND, this.EXPIRE_INTERVAL);

                    Calendar now = Calendar.getInstance();
                    if (now.after(newDate)) {

                        beaconsIterator.remove();
                    }
                }

                int currentNoOfBeacons = beaconsHash.size();

                // if no. of beacons in a tag has decreased and now its 0,
                // then this is a state where a tag has just exited
                if (oldNoOfBeacons > 0) {
                    if (currentNoOfBeacons == 0) {
                        this.mRegionsListener.onExitTag(tag);
                        tagActivityToDelete.add(tag);
                    }
                }

            }

            // Removal waits until iteration ends, because removing from tagActivityHash
            // mid-iteration would throw ConcurrentModificationException.
            for (Tag tagKey : tagActivityToDelete) {

                tagActivityHash.remove(tagKey);
            }

        } catch (ConcurrentModificationException ex) {
            // On this exception the pass is abandoned, and any remaining expirations and deletions
            // wait for the next check.
            Log.v(TAG,
                    "Concurrent modification exception occured");
        }
    }

}
