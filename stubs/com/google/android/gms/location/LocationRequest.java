/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * LocationRequest: the interval becomes the platform request's minimum time between fixes. The
 * fastest interval and the priority are kept but change nothing: the platform then delivers no
 * faster than the interval anyway, and every provider is asked whatever the priority.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;
    long fastestInterval;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * These setters return void here; Play Services' setters return the LocationRequest so that
     * calls can be chained.
     */
    public void setInterval(long millis) {
        interval = millis;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
