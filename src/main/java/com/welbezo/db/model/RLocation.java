/*
 * Holds one device position in Realm: coordinates, accuracy, altitude, speed and the name of the
 * source that gave it. The only constructor takes no arguments, so callers fill the object through
 * the setters.
 */
package com.welbezo.db.model;

import io.realm.RealmObject;

/**
 * Realm copy of a device location (see GeoLocation). It has no primary key.
 */
public class RLocation extends RealmObject {

    /**
     * With no primary key, every saved RLocation is a separate row; there is no key by which a
     * later save could replace an earlier one.
     */
    private double lat;
    private double lng;
    private float accuracy;
    private String provider;
    private double altitude;
    private float speed;

    /**
     * Realm creates instances through this constructor.
     */
    public RLocation() {
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
