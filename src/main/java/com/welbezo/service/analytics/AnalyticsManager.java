/*
 * Collects beacon proximity timings per region in a map keyed by the region's unique id, derives
 * dwell times from them, and posts realtime readings and visit timings to a web service. The
 * constructor starts a Timer that runs PersistTimings at once and then every 60 seconds on the
 * same map; that task saves each region's TimingsMetrics and resends stored .visit files through
 * sendStoredVisitData. sendVisitData posts a region's current metrics and then replaces them with
 * an empty TimingsMetrics. A file named id + ".visit" is deleted only when a response reports
 * success. Each post is resent once after a first HTTP 401, with the last argument true.
 */
package com.welbezo.service.analytics;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.Tag;
import com.welbezo.model.analytics.BeaconTimings;
import com.welbezo.model.analytics.RealtimeData;
import com.welbezo.model.analytics.RealtimeTiming;
import com.welbezo.model.analytics.Timing;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.model.server.TimingsResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Code to manage analytics data, compute dwell timings, and send analytics to Onyx
 */
public class AnalyticsManager {

    /**
     * Period in milliseconds (60 × 1000 = 60,000) passed to Timer.schedule; the first run has no
     * delay.
     */
    private static final int PERSIST_VISIT_INTERVAL = 60 * 1000;//60 seconds

    /**
     * Proximity codes; the far, near and immediate values pick the proximity that
     * TimingsMetrics.computeDwellTimeForBeaconInProximity is asked about.
     */
    private static final int PROXIMITY_UNKNOWN = 0;
    private static final int PROXIMITY_IMMEDIATE = 1;
    private static final int PROXIMITY_NEAR = 2;
    private static final int PROXIMITY_FAR = 3;

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static AnalyticsManager sInstance;

    private WelbeZoWebService mOnyxWebService;//Used for webservices
    private SyviBex mOnyxService;//Used to get context
    private AccountManager mAccountManager;//Used to keep only the beacons of this account
    private PersistTimings persistTimings;// timed task
    private Gson gson = new Gson();
    private Logger mLogAnalytics, mLogSDKFlow, mLogException;

    //Timings stored by region unique id
    private HashMap<String, TimingsMetrics> timingsByRegion = new HashMap<String, TimingsMetrics>();

    /**
     * Private, so instances come only from getInstance; it needs a SyviBex that already has an
     * application context.
     */
    private AnalyticsManager(SyviBex syviBex, WelbeZoWebService onyxWebService,
                             AccountManager accountManager) {
        mOnyxService = syviBex;
        mOnyxWebService = onyxWebService;
        mAccountManager = accountManager;

        //Add timed task for visits
        persistTimings = new PersistTimings(timingsByRegion, this, mOnyxService.getApplicationContext());
        // The Timer is not kept in a field; only the scheduled task holds the map and this
        // manager.
        Timer visitTimer = new Timer();
        visitTimer.schedule(persistTimings, 0, PERSIST_VISIT_INTERVAL);
        mLogAnalytics = OnyxLogger.getLogger("Analytics", syviBex.getApplicationContext());
        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", syviBex.getApplicationContext());
        mLogSDKFlow.info("Analytics manager initialized");
        mLogException = OnyxLogger.getLogger("Exception", syviBex.getApplicationContext());
    }

    /**
     * Singleton to obtain instance
     * Needs a SyviBex to store timings
     * and WelbeZoWebService to make WS calls
     */
    public static AnalyticsManager getInstance(SyviBex syviBex, WelbeZoWebService onyxWebService,
                                               AccountManager accountManager) {

        // Once an instance exists, later arguments are ignored, so the first caller's service, web
        // service and account manager are used for good.
        if (sInstance == null) {
            sInstance = new AnalyticsManager(syviBex, onyxWebService, accountManager);
        }
        return sInstance;
    }

    /**
     * Update or create beacon timings
     * Add new timing data in case the beacon is already in the timings hash
     * Create new beacon timings otherwise
     *
     * @param region
     * @param beaconsFound
     */
    public void updateBeaconsTimingsForRegion(Region region, List<IBeacon> beaconsFound) {

        try {
            TimingsMetrics timingsMetrics = null;

            //Obtain timings Object for region if it exists
            if (timingsByRegion.containsKey(region.getUniqueId())) {
                timingsMetrics = timingsByRegion.get(region.getUniqueId());
            } else {//Create one if it doesn't exists for this region
                // A region seen for the first time gets an empty TimingsMetrics, stored before any
                // beacon is added. So the entry exists even if no beacon passes the account
                // filter.
                timingsMetrics = new TimingsMetrics(
                        region.getUniqueId(), mOnyxService.getApplicationContext());
                timingsByRegion.put(region.getUniqueId(), timingsMetrics);
            }
            //Get timing for each beacon
            Date now = new Date();

            // Only beacons that the account manager returns from the found list are recorded;
            // others in the scan leave no timing.
            ArrayList<IBeacon> myBeacons = mAccountManager.beaconsFromMyAccount(beaconsFound);
            for (IBeacon beacon : myBeacons) {
                // Every beacon from one scan shares the same Date. Example: a scan of three
                // beacons, two from this account, adds two Timings with equal timestamps, one per
                // beacon.
                timingsMetrics.addTimingForBeacon(beacon, new Timing(beacon.getProximity(), now));
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Add tags to a Beacon
     *
     * @param major
     * @param minor
     * @param tags
     */
    public void setTagsForBeaconTimings(int major, int minor, ArrayList<Tag> tags, String regionUUID) {
        try {
            //timingsMetrics and beaconTimings should exist for region-beacon
            TimingsMetrics timingsMetrics = timingsByRegion.get(regionUUID);
            // If the region or the beacon is not tracked yet, the tags are dropped without error.
            if (timingsMetrics != null) {
                BeaconTimings beaconTimings = timingsMetrics.getBeaconTimingsForBeacon(major, minor);
                if (beaconTimings != null) {
                    beaconTimings.setTags(tags);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }


    }

    /**
     * Reset timings for region.
     * Happens for example after timings have been sent to the backend
     */
    public void resetBeaconsTimingsForRegion(Region region) {

        try {
            // The old metrics leave the map; a request or callback that already holds them still
            // refers to the old object.
            timingsByRegion.put(region.getUniqueId(), new TimingsMetrics(
                    region.getUniqueId(), mOnyxService.getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Get timings por region
     *
     * @param region
     * @return
     */
    public TimingsMetrics getTimingsForRegion(Region region) {

        // Gives null for a region that was never updated or reset.
        return timingsByRegion.get(region.getUniqueId());
    }

    /**
     * Analytics methods *******************************************************
     */
    public int computeTotalDwellTimeForBeacon(IBeacon beacon, Region region) {

        try {
            TimingsMetrics timingsMetrics = timingsByRegion.get(region.getUniqueId());
            // For an unknown region the lookup gives null; the NullPointerException is caught and
            // 0 is returned.
            return timingsMetrics.computeTotalDwellTimeForBeacon(beacon);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return 0;
    }

    /**
     * Sums the tag's dwell time over every tracked region.
     */
    public int computeTotalDwellTimeForTag(int tag) {
        int totalTime=0;
        try {

            for(Map.Entry<String,TimingsMetrics> timingsMetricEntry: timingsByRegion.entrySet()){
                // Example: two regions that report 30 and 45 for the tag give 75.
                totalTime += timingsMetricEntry.getValue().computeTotalDwellTimeForTag(tag);

            }

            return totalTime;


        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        // Reached only after an exception, so one failing region turns the whole sum into 0, not a
        // partial total.
        return 0;
    }



    /**
     * Same lookup and null handling as the total dwell time, but only the far proximity is
     * counted.
     */
    public int computeFarDwellTimeForBeacon(IBeacon beacon, Region region) {

        try {
            TimingsMetrics timingsMetrics = timingsByRegion.get(region.getUniqueId());
            return timingsMetrics.computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_FAR);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return 0;
    }

    /**
     * As above, counting the near proximity.
     */
    public int computeNearDwellTimeForBeacon(IBeacon beacon, Region region) {

        try {
            TimingsMetrics timingsMetrics = timingsByRegion.get(region.getUniqueId());
            return timingsMetrics.computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_NEAR);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return 0;
    }

    /**
     * As above, counting the immediate proximity.
     */
    public int computeImmediateDwellTimeForBeacon(IBeacon beacon, Region region) {

        try {
            TimingsMetrics timingsMetrics = timingsByRegion.get(region.getUniqueId());
            return timingsMetrics.computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_IMMEDIATE);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return 0;
    }

    //Analytics methods *******************************************************

    public void sendRealTimeDataForBeacon(IBeacon beacon, Region region) {
        try {
            RealtimeData realtimeData = new RealtimeData();
            // The payload id is the region's TimingsMetrics id. An untracked region throws here,
            // and nothing is sent.
            realtimeData.id = (timingsByRegion.get(region.getUniqueId())).getId();
            // The reading holds proximity, accuracy, the current time, major, minor and the region
            // id.
            RealtimeTiming realtimeTiming = new RealtimeTiming(beacon.getProximity(), beacon.getAccuracy(),
                    new Date(), beacon.getMajor(), beacon.getMinor(), region.getUniqueId());
            realtimeData.timings = realtimeTiming;
            sendRealtimeData(realtimeData);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }


    /**
     * Sends the Realtime timing to the backend
     *
     * @param realtimeData
     */
    public void sendRealtimeData(final RealtimeData realtimeData) {
        try {
            // Kept in a final variable so the 401 resend reuses the same success handling.
            final Response.Listener<TimingsResponse> postRealtimeTimingsListener = new Response.Listener<TimingsResponse>() {
                @Override
                public void onResponse(TimingsResponse response) {
                    if (response.timings.result) {
                        mLogAnalytics.info("Realtime timings sent");
                    } else {
                        mLogAnalytics.error("Realtime timings not sent, msg=" + response.timings.msg);
                    }
                }
            };
            // The first post passes false; only the resend passes true.
            mOnyxWebService.postBeaconRealtimeTimings(realtimeData, postRealtimeTimingsListener,
                    new Response.ErrorListener() {
                        // Each call makes a new error listener, so the single resend is counted
                        // per send and not across sends.
                        private boolean retried;

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            System.out.println("Realtime error " + volleyError.getMessage());
                            //Unauthorized: retry once
                            if (!retried && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                                retried = true;
                                // Passing this makes the same error listener handle the resend's
                                // errors; a second 401 is not resent.
                                mOnyxWebService.postBeaconRealtimeTimings(realtimeData, postRealtimeTimingsListener, this, true);
                            }
                        }
                    }, false);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }


    /**
     * Deletes a Visit stored in file in the device by filename
     *
     * @param filenameWithExtension
     */
    public boolean deleteVisitFile(String filenameWithExtension) {

        // Stays false when the directory is missing or an exception is caught.
        boolean deleted = false;
        try {
            // Must match the directory PersistTimings scans: the private files TimingsMetrics saves.
            File visitsDirectory = mOnyxService.getFilesDir();
            if (visitsDirectory.exists()) {
                File outputFile = new File(visitsDirectory, filenameWithExtension);
                // File.delete gives false if the file does not exist, for example when it was
                // already removed by an earlier success.
                deleted = outputFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return deleted;
    }


    /**
     * Send a Visit using the webservice
     * and reset the timings of the region
     */
    public void sendVisitData(final Region region) {
        try {

            // Taken before the reset below. The callbacks delete the file for the metrics that
            // were sent, not for the fresh object now in the map.
            final TimingsMetrics fTimingsMetricsForRegion = getTimingsForRegion(region);
            final AnalyticsManager manager = this;//To be able to use it inside the callbacks.

            final Response.Listener<TimingsResponse> visitListener = new Response.Listener<TimingsResponse>() {
                @Override
                public void onResponse(TimingsResponse response) {

                    System.out.println("REX Visit data sent. response is " + gson.toJson(response));
                    if (response.timings.result) {
                        // Stored visits are named by the metrics id plus ".visit", as
                        // PersistTimings lists them.
                        manager.deleteVisitFile(fTimingsMetricsForRegion.getId() + ".visit");
                        mLogAnalytics.info("Visit timings sent");
                    } else {
                        // On a refused visit the stored file is kept, so PersistTimings can pick
                        // it up and send it again later.
                        mLogAnalytics.error("Visit timings not sent");
                    }
                }
            };
            //Send Visit
            mOnyxWebService.postBeaconsTimings(
                    fTimingsMetricsForRegion, visitListener, new Response.ErrorListener() {
                        // One flag per call, so each visit send gets at most one resend after a
                        // 401.
                        private boolean retried;

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                            System.out.println("REX Visit data error " + gson.toJson(volleyError));
                            // On the first 401 the same data and listeners are posted again with
                            // the flag set to true; a second 401 is not resent.
                            if (!retried && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                                retried = true;
                                // The resend reuses the captured metrics and the same success
                                // listener, so a later success still deletes the right file.
                                mOnyxWebService.postBeaconsTimings(
                                        fTimingsMetricsForRegion, visitListener, this, true);
                            }
                        }
                    }, false);

            //reset
            resetBeaconsTimingsForRegion(region);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }


    /**
     * Send a previously stored Visit using the webservice
     * The stored file is deleted once the backend accepts it
     */
    public void sendStoredVisitData(final TimingsMetrics timingsMetrics) {
        // Called by PersistTimings with metrics loaded from a .visit file; no region entry is
        // reset here.
        try {
            final AnalyticsManager manager = this;
            final Response.Listener<TimingsResponse> visitListener = new Response.Listener<TimingsResponse>() {
                @Override
                public void onResponse(TimingsResponse response) {
                    if (response.timings.result) {
                        // Deleting on success stops the next timer run from sending this stored
                        // visit again.
                        manager.deleteVisitFile(timingsMetrics.getId() + ".visit");
                        mLogAnalytics.trace("Visit file sent is " + timingsMetrics.getId() + ".visit. Delete file.");
                    } else {
                        // The file stays on a refusal or a network error, so it is sent again on a
                        // later timer run.
                        mLogAnalytics.error("Visit timings not sent.");
                    }
                }
            };
            // Same single 401 resend pattern as the live visit send, starting with false.
            mOnyxWebService.postBeaconsTimings(
                    timingsMetrics, visitListener, new Response.ErrorListener() {
                        private boolean retried;

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Resent once on the first 401; a second 401 is not resent.
                            if (!retried && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                                retried = true;
                                mOnyxWebService.postBeaconsTimings(
                                        timingsMetrics, visitListener, this, true);
                            }
                        }
                    }, false);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }
}
