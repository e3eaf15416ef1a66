/*
 * Runs on a worker thread for each geofence intent that Play services delivers, and decodes it
 * with GeofencingEvent. For enter and exit transitions it turns the triggering geofences into a
 * JSON array of their request IDs and broadcasts that array to its own package. The action is the
 * package name plus ".geofence.transition." plus enter, exit or dwell. LocationManager's
 * geofenceEventsReceiver compares against the same three strings, so both sides must change
 * together. An event with an error code ends before any broadcast.
 */
package com.welbezo.service.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.welbezo.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Receives geofence transitions through the PendingIntent that LocationManager registers. It
 * rebroadcasts the triggering request IDs, to this package only, under an action scoped to it,
 * which LocationManager's receiver listens for.
 */
public class GeofenceTransitionIntentService extends IntentService {

    private Logger mLog = Logger.getLogger("GeofenceTransitionIntentService");
    /**
     * One Gson instance is shared by the log lines and by sendGeofences, which serializes the list
     * of request IDs.
     */
    private Gson gson = new Gson();



    /**
     * Android creates an IntentService from its manifest entry with the public no-argument
     * constructor, so this constructor must stay.
     */
    public GeofenceTransitionIntentService() {
        // Use the class name to name the worker thread.
        super(GeofenceTransitionIntentService.class.getSimpleName());
    }


    public GeofenceTransitionIntentService(String name) {
        super(name);
    }




    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);


        // An event that carries an error has no transition or triggering geofences to act on, so
        // handling stops here.
        if (geofencingEvent.hasError()) {
            getErrorString(this, geofencingEvent.getErrorCode());
            return;
        }
        else{
            System.out.println("GEO Triggering geofences " + geofencingEvent.getTriggeringGeofences() );
        }


        // The value is compared against the three Geofence transition constants below; any other
        // value matches no branch and sends nothing.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        System.out.println("GEO Intent Geofence event " + gson.toJson(geofencingEvent)+" . Geofencing transition "+geofenceTransition);
        mLog.debug("GEO Intent Geofence event " + gson.toJson(geofencingEvent)+" . Geofencing transition "+geofenceTransition);


        // The large geofence that LocationManager registers uses only the exit transition, so its
        // departures arrive through this branch.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            System.out.println("GEO Transition exit");
            List<Geofence> exitTriggeringGeofences = geofencingEvent.getTriggeringGeofences();

            mLog.debug("GEO Intent Exit geofences " + gson.toJson(exitTriggeringGeofences));

            Bundle geofenceExitBundle = new Bundle();
            geofenceExitBundle.putString(Utilities.GEOFENCE_EXIT_EVENT_TAG, gson.toJson(exitTriggeringGeofences));
            sendGeofences("EXIT_TRANSITION" , exitTriggeringGeofences);
        }

        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            System.out.println("GEO Transition enter ");
            List<Geofence> enterTriggeringGeofences = geofencingEvent.getTriggeringGeofences();

            mLog.debug("GEO Intent Enter geofences " + gson.toJson(enterTriggeringGeofences));
            Bundle geofenceEnterBundle = new Bundle();
            geofenceEnterBundle.putString(Utilities.GEOFENCE_ENTER_EVENT_TAG, gson.toJson(enterTriggeringGeofences));
            sendGeofences("ENTER_TRANSITION" , enterTriggeringGeofences);
        }

        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

            System.out.println("GEO Dwell time in geofence " + geofencingEvent.getTriggeringGeofences());

            // Passing null makes sendGeofences skip the whole broadcast, so dwell transitions
            // never reach a receiver.
            sendGeofences("DWELL_TRANSITION" , null);
        }

    }

    /**
     * Maps the three listed GeofenceStatusCodes to their constant names as strings; any other
     * code, for example a generic failure, yields "UNKNOWN_GEOFENCE_ERROR".
     */
    public static String getErrorString(Context ctx,int errorCode) {
        ctx.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            case GeofenceStatusCodes .GEOFENCE_TOO_MANY_GEOFENCES:
                return  "GEOFENCE_TOO_MANY_GEOFENCES";
            case GeofenceStatusCodes .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            default:
                return "UNKNOWN_GEOFENCE_ERROR";
        }
    }


    /**
     * Builds the action from the event name. For example, package "a.b" with "EXIT_TRANSITION"
     * gives "a.b.geofence.transition.exit". An unrecognised event name leaves the action ending in
     * "transition.", which the receiver does not match.
     */
    private void sendGeofences(String transitionEvent , List<Geofence> geofences)
    {
        if(geofences != null) {

            String actionName = getPackageName() + ".geofence.transition.";
            if(transitionEvent.equals("ENTER_TRANSITION")){
                actionName +="enter";
            }else if(transitionEvent.equals("EXIT_TRANSITION")){
                actionName +="exit";
            }else if(transitionEvent.equals("DWELL_TRANSITION")){
                actionName +="dwell";
            }

            // Only request IDs are sent, for example ["large_geofence"], because the receiver
            // reads the extra back as an ArrayList of String.
            ArrayList<String> geoIdList = new ArrayList<>();

            for (Geofence geo : geofences) {
                geoIdList.add(geo.getRequestId());
            }
            Intent intent = new Intent(actionName);
            intent.putExtra(Utilities.GEOFENCE_LIST, gson.toJson(geoIdList));
            // Only this app may receive the user's geofence IDs.
            intent.setPackage(getPackageName());

            sendBroadcast(intent);
        }
    }
}
