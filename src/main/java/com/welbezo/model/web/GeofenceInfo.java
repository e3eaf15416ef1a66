/*
 * Pairs a geofence id string with a DeviceState.
 */
package com.welbezo.model.web;

public class GeofenceInfo {
    public String id;
    public DeviceState device_info;
}
