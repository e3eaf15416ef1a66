/*
 * Immutable snapshot of one beacon reading: proximity, distance, when it was taken, and the
 * beacon's major, minor and uuid. The constructor's argument order differs from the field order,
 * with distance second, so check the order when calling it.
 */
package com.welbezo.model.analytics;

import java.util.Date;

public class RealtimeTiming {

    private int proximity;
    private Date date;
    private int major;
    private int minor;
    private String uuid;
    private double distance;

    public RealtimeTiming(int proximity, double distance, Date date, int major, int minor, String uuid) {
        this.proximity = proximity;
        this.distance = distance;
        this.date = date;
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
    }

    public int getProximity() {
        return proximity;
    }

    public Date getDate() {
        return date;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public double getDistance() {
        return distance;
    }
}
