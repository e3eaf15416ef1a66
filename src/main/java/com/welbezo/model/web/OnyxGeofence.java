/*
 * Describes a circular geofence by id, name, centre coordinates and integer radius.
 */
package com.welbezo.model.web;

public class OnyxGeofence {
    public String name;
    public double lat;
    public double lng;
    public int radius;
    public int id;
}
