/*
 * Holds a list of OnyxGeofence regions together with the reply's status code and texts.
 */
package com.welbezo.model.web;

import java.util.ArrayList;

public class NearbyGeofencesResponse {
    public String status_text;
    public String message;
    public int status_code;
    public String status;
    public ArrayList<OnyxGeofence> regions;
}
