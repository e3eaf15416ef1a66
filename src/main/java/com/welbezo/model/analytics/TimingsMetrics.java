/*
 * Collects proximity Timings per beacon for one visit, works out dwell times from them, and saves
 * itself to or loads itself from a private app file. addTimingForBeacon fills the BeaconTimings
 * list. The compute methods add up the gaps between consecutive timings. saveData writes the whole
 * object with Java serialization to "<id>.visit", and the caller later passes that name with its
 * extension to loadData. On load, the transient Context and filename come back null.
 */
package com.welbezo.model.analytics;

import android.content.Context;

import com.google.gson.Gson;
import com.welbezo.logging.LogConfig;
import com.welbezo.logging.OnyxLogger;
import com.syvibex.IBeacon;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TimingsMetrics implements Serializable {

    private static final long serialVersionUID = 42L;
    /**
     * Only PROXIMITY_UNKNOWN is checked below: time that starts at an unknown reading is left out
     * of the total dwell.
     */
    private static final transient int PROXIMITY_UNKNOWN = 0;
    private static final transient int PROXIMITY_IMMEDIATE = 1;
    private static final transient int PROXIMITY_NEAR = 2;
    private static final transient int PROXIMITY_FAR = 3;
    private static final transient String FILE_EXTENSION = ".visit";
    /**
     * These loggers are static and are reassigned by each constructor call, so all instances share
     * the ones set up most recently; the static loadData logs through them too.
     */
    private static transient Logger mLogAnalytics;
    private static transient Logger mLogException;

    private static transient Gson gson = new Gson();

    /**
     * One entry per major/minor pair, each holding its ordered list of timings.
     */
    public ArrayList<BeaconTimings> timings;
    private String id;
    private String uuid;
    private transient Context mContext;
    private transient String filenameWithExtension;

    public TimingsMetrics(String pUuid, Context pContext) {
        mContext = pContext;
        timings = new ArrayList<>();
        uuid = pUuid;
        // A random id chosen at construction; it also becomes the saved file name, so each visit
        // gets its own file.
        id = UUID.randomUUID().toString();

        mLogAnalytics = OnyxLogger.getLogger(LogConfig.ANALYTICS_TAG, mContext);
        mLogAnalytics.trace("Timings metrics initialized for region " + uuid + " with identifier " + id );

        mLogException = OnyxLogger.getLogger(LogConfig.EXCEPTION_TAG, mContext);
    }

    /**
     * Beacons are matched on major and minor only. A reading is appended only when its proximity
     * differs from the last one stored, so a run like NEAR, NEAR, FAR is stored as NEAR, FAR and
     * keeps the time of each change. An unmatched beacon gets a new BeaconTimings tagged with this
     * object's uuid, seeded with this timing.
     */
    public void addTimingForBeacon(IBeacon beacon, Timing timing) {
        boolean timingFound = false;
        try {
            for (BeaconTimings bTiming : timings) {
                if (bTiming.getMajor() == beacon.getMajor() && bTiming.getMinor() == beacon.getMinor()) {
                    // This assumes the matched list is not empty; if it is, the exception is
                    // caught and logged and the timing is dropped.
                    Timing lastTiming = bTiming.getTimings().get(bTiming.getTimings().size() - 1);

                    //Don't add timing it's the same proximity as the last one added
                    if (lastTiming.getProximity() != timing.getProximity()) {
                        bTiming.getTimings().add(timing);
                    }
                    timingFound = true;
                }
            }
            if (!timingFound) {
                BeaconTimings bTiming = new BeaconTimings(beacon.getMajor(), beacon.getMinor(), getUuid());
                timings.add(bTiming);
                bTiming.getTimings().add(timing);
            }
        } catch (Exception e) {
            mLogException.trace(e);
        }
    }

    /**
     * Returns the first entry whose major and minor match, or null if there is none.
     */
    public BeaconTimings getBeaconTimingsForBeacon(int major, int minor) {
        BeaconTimings beaconTimings = null;
        try {
            for (BeaconTimings timings : this.timings) {
                if (timings.getMajor() == major && timings.getMinor() == minor) {
                    beaconTimings = timings;
                    break;
                }
            }
        } catch (Exception e) {
            mLogException.trace(e);
        }
        return beaconTimings;
    }

    public ArrayList<BeaconTimings> getBeaconTimings() {
        return timings;
    }

    /**
     * Sums, in milliseconds, each gap from one timing to the next, but only when the earlier
     * timing's proximity is not UNKNOWN, then divides by 1000 to get seconds. Example: NEAR at 0
     * s, UNKNOWN at 30 s, IMMEDIATE at 50 s, FAR at 80 s gives 30 + 30 = 60. The gap 30→50 is
     * skipped, and the last timing adds nothing because no later timing closes it. Any exception
     * returns 0, dropping what was already summed.
     */
    public int computeTotalDwellTimeForBeacon(IBeacon beacon) {
        long time = 0;
        try {
            for (BeaconTimings bTiming : timings) {
                if (bTiming.getMajor() == beacon.getMajor() && bTiming.getMinor() == beacon.getMinor()) {
                    ArrayList<Timing> bTimings = bTiming.getTimings();
                    //don't count for the proximity unknown visits
                    Timing previousTiming;
                    Timing currentTiming;
                    for (int i = 1; i < bTimings.size(); i++) {
                        currentTiming = bTimings.get(i);
                        previousTiming = bTimings.get(i - 1);
                        if (previousTiming.getProximity() != PROXIMITY_UNKNOWN) {
                            time += (currentTiming.getDate().getTime() - previousTiming.getDate().getTime());
                        }
                    }
                }
            }
            // since dates are long, time here is long. so we devide this by 1000
            return (int) (time / 1000);
        } catch (Exception e) {
            mLogException.trace(e);
        }
        return 0;
    }

    /**
     * Same gap sum as computeTotalDwellTimeForBeacon, but over every BeaconTimings whose tag list
     * contains tagId. Entries without tags are skipped, and time from beacons that overlap is
     * added up rather than merged.
     */
    public int computeTotalDwellTimeForTag(int tagId) {
        long time = 0;
        try {
            for (BeaconTimings bTiming : timings) {
                if (bTiming.getTags() != null && bTiming.getTags().contains(tagId)) {
                    ArrayList<Timing> bTimings = bTiming.getTimings();
                    //don't count for the proximity unknown visits
                    Timing previousTiming;
                    Timing currentTiming;
                    for (int i = 1; i < bTimings.size(); i++) {
                        currentTiming = bTimings.get(i);
                        previousTiming = bTimings.get(i - 1);
                        if (previousTiming.getProximity() != PROXIMITY_UNKNOWN) {
                            time += (currentTiming.getDate().getTime() - previousTiming.getDate().getTime());
                        }
                    }
                }
            }
            // since dates are long, time here is long. so we devide this by 1000
            return (int) (time / 1000);
        } catch (Exception e) {
            mLogException.trace(e);
        }
        return 0;
    }

    /**
     * Counts only the gaps whose starting timing has exactly the given proximity. With the example
     * NEAR 0 s, UNKNOWN 30 s, IMMEDIATE 50 s, FAR 80 s, asking for NEAR gives 30 and asking for
     * FAR gives 0. Asking for PROXIMITY_UNKNOWN here does count unknown time.
     */
    public int computeDwellTimeForBeaconInProximity(IBeacon beacon, int proximity) {
        long time = 0;
        try {
            for (BeaconTimings bTiming : timings) {
                if (bTiming.getMajor() == beacon.getMajor() && bTiming.getMinor() == beacon.getMinor()) {
                    ArrayList<Timing> bTimings = bTiming.getTimings();
                    Timing previousTiming;
                    Timing currentTiming;
                    for (int i = 1; i < bTimings.size(); i++) {
                        currentTiming = bTimings.get(i);
                        previousTiming = bTimings.get(i - 1);
                        if (previousTiming.getProximity() == proximity) {
                            time += (currentTiming.getDate().getTime() - previousTiming.getDate().getTime());
                        }
                    }
                }
            }
            // since dates are long, time here is long. so we devide this by 1000
            return (int) (time / 1000);
        } catch (Exception e) {
            mLogException.trace(e);
        }
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Serializes this object into the app's private "<id>.visit" file. On success it returns the
     * id without the extension, so callers must add ".visit" before calling loadData. On any
     * exception it returns the literal "error" instead.
     */
    public String saveData(Context context) {
        try {
            String fileValue = getId();
            String filename = fileValue + FILE_EXTENSION;
            FileOutputStream fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutput out = new ObjectOutputStream(fout);
            out.writeObject(this);
            out.close();
            return fileValue;
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return "error";
    }

    /**
     * Reads one serialized TimingsMetrics back. On any failure (a truncated stream, an out of
     * memory error, or another exception) it deletes the file and returns null, so an unreadable
     * visit file is removed rather than retried.
     */
    public static TimingsMetrics loadData(String filenameWithExtension, Context pContext) {
        try (FileInputStream fis = pContext.openFileInput(filenameWithExtension);
             ObjectInput in = new ObjectInputStream(fis)) {
            TimingsMetrics metrics = (TimingsMetrics) in.readObject();
            mLogAnalytics.trace("Success. Loaded analytics data from file " + filenameWithExtension );
            return metrics;
        } catch (EOFException eFOFException) {
            deleteVisitFile(filenameWithExtension, pContext);
            mLogAnalytics.error("Failed. Analytics load from file " + filenameWithExtension + " failed. It will be deleted.", eFOFException );
            mLogException.trace(eFOFException);
        } catch (OutOfMemoryError e) {
            deleteVisitFile(filenameWithExtension, pContext);
            mLogAnalytics.error("Failed. Analytics load from file " + filenameWithExtension + " failed. It will be deleted.", e );
        } catch (Exception eE) {
            deleteVisitFile(filenameWithExtension, pContext);
            mLogAnalytics.error("Failed. Analytics load from file " + filenameWithExtension + " failed. It will be deleted.", eE );
            mLogException.trace(eE);
        }

        return null;
    }

    private static boolean deleteVisitFile(String filenameWithExtension, Context pContext) {
        return pContext.deleteFile(filenameWithExtension);
    }

    public String getUuid() {
        return uuid;
    }
}
