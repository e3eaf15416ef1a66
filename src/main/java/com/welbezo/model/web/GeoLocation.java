/*
 * Holds a position fix with coordinates, accuracy, provider, altitude and speed; the second
 * constructor copies each value from an RLocation database object, while the empty one leaves
 * zeros and null.
 */
package com.welbezo.model.web;

import com.welbezo.db.model.RLocation;

/**
 * @hide
 */
public class GeoLocation {

    public double lat;
    public double lng;
    public float accuracy;
    public String provider;
    public double altitude;
    public float speed;

    public GeoLocation() {}

    public GeoLocation(RLocation location) {
        this.lat = location.getLat();
        this.lng = location.getLng();
        this.accuracy = location.getAccuracy();
        this.provider = location.getProvider();
        this.altitude = location.getAltitude();
        this.speed = location.getSpeed();
    }
}
