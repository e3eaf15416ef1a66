/*
 * Holds a geofence reply: status fields, a Bluetooth flag, one OnyxGeofence region, new-region
 * info and a list of device info keys.
 */
package com.welbezo.model.web;

import java.util.ArrayList;

public class GeofenceInfoResponse {

    public int status_code;
    public String message;
    public String status_text;
    public String status;
    public boolean bluetooth;
    public OnyxGeofence region;
    public String new_regions_info;
    public ArrayList<String> device_info_keys;
}
