package com.welbezo.service.analytics;

import android.content.Context;

import com.welbezo.model.analytics.TimingsMetrics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Runs on the Timer thread started by AnalyticsManager and works on the manager's own region map.
 */
class PersistTimings extends TimerTask {

    private HashMap<String,TimingsMetrics> timingsHash;//a list of timings by region
    private AnalyticsManager analyticsManager;// the analytics manager
    private Context mContext;


    /**
     * Used when the directory can't be created or listed, so the send loop runs zero times.
     */
    private static final String[] NO_FILES = {};

    //Filter to only read .visit files From the file system
    private FilenameFilter visitFilter = new FilenameFilter() {
        File f;
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".visit");
        }
    };

    public PersistTimings(HashMap<String,TimingsMetrics> timingsHash, AnalyticsManager analyticsManager,
                          Context context){
        this.timingsHash =timingsHash;
        this.analyticsManager =analyticsManager;
        mContext = context;
    }


    /**
     * Task run every interval
     * Store existing timings in the phone
     * Look for unsent Visits in the phone and send them (if no user is traversing that region)
     */
    @Override
    public void run() {

        // Saving comes first, so the file of each region in progress is written before the scan
        // below, which must then skip it.
        Iterator<Map.Entry<String, TimingsMetrics>> timingsIterator = timingsHash.entrySet().iterator();

        //Store timings currently running
        while(timingsIterator.hasNext()){
            Map.Entry<String, TimingsMetrics> item = timingsIterator.next();
            TimingsMetrics tm=item.getValue();
            tm.saveData(mContext);

        }

        //Send unsent Visits in phone. Make sure there is not a visit in progress using the same id.
        //Get visit files
        File visitsDirectory = mContext.getFilesDir();
        boolean exists=true;
        if(!visitsDirectory.exists()){
            exists = visitsDirectory.mkdirs();
        }

        String[] visitFiles =  exists ? visitsDirectory.list(visitFilter) : NO_FILES;
        // list gives null when the directory can't be read
        if (visitFiles == null) {
            visitFiles = NO_FILES;
        }
        for (String visitFile : visitFiles) {
            //Check if visit in progress
            boolean visitOver=true;
            Iterator<Map.Entry<String,TimingsMetrics>> ti = timingsHash.entrySet().iterator();
            while(ti.hasNext()){
                // A file counts as in progress when its name contains the id of any current
                // region. This is a plain substring test, so an id that is part of a longer name
                // also matches.
                Map.Entry<String,TimingsMetrics> entry=ti.next();
                //Check if id matches
                if(visitFile.indexOf(entry.getValue().getId())>-1){
                    //Visit still in progress
                    visitOver=false;
                }

            }

            //Just send a visit if there is not one in progress with the same id
            if(visitOver){
                //Read file
                TimingsMetrics timingsMetrics = TimingsMetrics.loadData(visitFile, mContext);
                // A file that can't be loaded is left in place and tried again on the next run.
                if(timingsMetrics!=null){
                    if(timingsMetrics.getBeaconTimings().size()>0) {
                        // sendStoredVisitData deletes the file only after the backend accepts it.
                        analyticsManager.sendStoredVisitData(timingsMetrics);
                    }else{
                        //No visit info. Could be a corrupt file.Delete file.
                        analyticsManager.deleteVisitFile(visitFile);
                    }
                }
            }
        }

    }



}
