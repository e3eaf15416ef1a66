/*
 * Holds one shared instance that owns a GoogleApiClient, fused location updates and geofence
 * registration, and reports newly seen beacons with the device position to a web service. Enabling
 * geofencing or tracking connects the client, and onConnected then requests updates every 2000 ms.
 * onLocationChanged keeps the tracking fix and, while geofencing is on, registers a 50 km exit
 * fence around the fix plus enter fences fetched from the server. Transitions return through
 * geofenceEventsReceiver, where leaving the large fence restarts updates so the fences follow the
 * device. Failed beacon uploads are stored in BeaconsDb for a later resend.
 */
package com.welbezo.service.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbezo.activity.LocationActivity;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.server.BeaconsLocationResponse;
import com.welbezo.model.web.GeoLocation;
import com.welbezo.model.web.GeofenceInfo;
import com.welbezo.model.web.GeofenceInfoResponse;
import com.welbezo.model.web.NearbyGeofencesResponse;
import com.welbezo.model.web.WelbeZo;
import com.welbezo.model.web.OnyxGeofence;
import com.welbezo.service.SyviBex;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.db.BeaconsDb;
import com.welbezo.utilities.Utilities;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements the client connection callbacks, the fused LocationListener and the ResultCallback
 * passed to addGeofences, so every Play services result for this class arrives at this one object.
 */
public class LocationManager implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
com.google.android.gms.location.LocationListener  ,ResultCallback<Status>{
    private final static String TAG = "LocationManager";


    private static LocationManager sInstance = null;

    private Context mContext;


    private GoogleApiClient mGoogleApiClient;


    private LocationRequest mLocationRequest;


    /**
     * Stays null until the first fix arrives while tracking is enabled; until then lastSeenBeacons
     * reports beacons with an empty GeoLocation.
     */
    private Location mCurrentLocation;


    /**
     * Holds this object so that the anonymous receiver, in which "this" means the receiver, can
     * pass the manager to requestLocationUpdates.
     */
    private LocationListener mLocationListener;
    private boolean mResolvingError = false;

    /**
     * Measured in metres, because it is compared with Location.distanceTo.
     */
    private float AREA_TRESHOLD = 50;

    /**
     * Maps each region to the beacons already reported for it. A beacon found by IBeacon.equals in
     * its region's list is not sent again until clearRegionData or clearAllData removes the list.
     */
    private HashMap<Region , ArrayList<IBeacon>> beaconsMap = new HashMap<>();
    private Logger mLogSDKFlow;
    private Logger mLogLocation;


    private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    private boolean mLocationTrackingEnabled = false;
    /**
     * True once the large fence has been registered for the current connection. onConnected and an
     * exit from the large fence reset it, so the next fix registers the fences again.
     */
    private boolean mGeofencingSetup = false;
    private boolean mGeofencingEnabled = false;
    /**
     * Set in onConnected and cleared in disconnectGoogleApiClient. The receiver reads it to choose
     * between requesting updates on the open client and reconnecting.
     */
    private boolean mPlayServicesConnected = false;

    private SyviBex mSyviBex;
    private WelbeZoWebService mWelbeZoWebService;
    private BeaconsDb mBeaconsDb;

    private Gson gson = new Gson();
    private String BEACONS_LOCATION_INFORMATION_SENT = "Location data sent to Onyx CMS";

    /**
     * The receiver compares exit IDs with this string to recognise the large fence among the
     * triggering geofences.
     */
    private String LARGE_GEOFENCE_ID = "large_geofence";
    /**
     * Radius in metres, so the fence spans 50 km around the fix it was built from.
     */
    private int LARGE_GEOFENCE_RADIUS = 50000;



    /**
     * The first call builds the instance; later calls return it and ignore their arguments.
     */
    public static LocationManager getInstance(Context context, WelbeZoWebService welbeZoWebService, SyviBex syviBex) {

        if (sInstance != null)
            return sInstance;
        else
            sInstance = new LocationManager(context, welbeZoWebService, syviBex);

        return sInstance;
    }


    /**
     * Builds the client but does not connect it. Connecting waits for setGeofencingEnabled,
     * setLocationTrackingEnabled or connectGoogleApiClient.
     */
    private LocationManager(Context context,WelbeZoWebService welbeZoWebService, SyviBex syviBex) {


        mContext = context;
        mLocationListener = this;

        mWelbeZoWebService = welbeZoWebService;
        mSyviBex = syviBex;

        mBeaconsDb = new BeaconsDb(mContext);

        buildGoogleApiClient();

        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow" , syviBex.getApplicationContext());
        mLogSDKFlow.info("Location Manager initialized");

        mLogLocation = OnyxLogger.getLogger("Location" , syviBex.getApplicationContext());

    }


    /**
     * Builds a GoogleApiClient that requests the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Geofencing and tracking share one client, so passing false disconnects it for both features,
     * even when tracking is still on. A null argument throws NullPointerException when it is
     * unboxed.
     */
    public void setGeofencingEnabled(Boolean enable){

        mGeofencingEnabled = enable;

        if(mGeofencingEnabled){

            connectGoogleApiClient();
        }else{
            disconnectGoogleApiClient();
        }
    }

    /**
     * Like setGeofencingEnabled, passing false disconnects the shared client, which also stops the
     * geofencing updates.
     */
    public void setLocationTrackingEnabled(Boolean enabled){

        mLocationTrackingEnabled = enabled;

        if(mLocationTrackingEnabled){

            connectGoogleApiClient();
        }else{
            disconnectGoogleApiClient();
        }

    }



    /**
     * Reports only beacons not yet seen in the region, and does nothing while tracking is
     * disabled. For example, if A and B are stored for the region and the call passes B and C,
     * only C is sent and added.
     */
    public void lastSeenBeacons(List<IBeacon> lastSeenBeacons ,  Region region){
        if(mLocationTrackingEnabled) {
            ArrayList<IBeacon> beacons;

            if(beaconsMap.containsKey(region)){
                beacons = beaconsMap.get(region);
            }else{
                beacons = new ArrayList<>();
            }

            ArrayList<WelbeZo> newBeacons = new ArrayList<>();


            for (IBeacon beacon : lastSeenBeacons){
                if(!beacons.contains(beacon)){

                    // Read for each beacon. When there is no fix yet, the GeoLocation keeps its
                    // default field values.
                    Location currentLocation = getCurrentLocation();

                    GeoLocation beaconLocation = new GeoLocation();

                    if(currentLocation != null){
                        beaconLocation.lat = currentLocation.getLatitude();
                        beaconLocation.lng = currentLocation.getLongitude();
                        beaconLocation.accuracy = currentLocation.getAccuracy();
                        beaconLocation.altitude = currentLocation.getAltitude();
                        beaconLocation.speed = currentLocation.getSpeed();
                        beaconLocation.provider = currentLocation.getProvider();
                    }

                    WelbeZo welbeZo =  new WelbeZo();
                    // The uuid comes from the region's unique ID, not from the beacon itself.
                    welbeZo.uuid = region.getUniqueId();
                    welbeZo.major = beacon.getMajor();
                    welbeZo.minor = beacon.getMinor();
                    welbeZo.rssi = beacon.getRssi();
                    welbeZo.distance = beacon.getAccuracy();
                    welbeZo.proximity = beacon.getProximity();
                    welbeZo.location = beaconLocation;

                    newBeacons.add(welbeZo);
                    beacons.add(beacon);

                }
            }

            // Stores the list back because a region seen for the first time gets a new list that
            // the map does not yet hold.
            beaconsMap.put(region , beacons);
            // Empty batches are not sent, so a call with only known beacons causes no request.
            if(newBeacons.size() > 0){
                sendLocationInformationToServer(newBeacons);
                mLogLocation.info("Number of new nearby beacons found is " + newBeacons.size());
            }

        }
    }


    /**
     * Sets up the location request.
     */
    protected void createLocationRequest(int priority) {
        // A new request is built on every connection and on every restart after an exit, with the
        // interval and the fastest interval both set to 2000 ms.
        mLocationRequest = new LocationRequest();

        // Set the update interval
        mLocationRequest.setInterval(2000L);

        // Use a faster interval ceiling
        mLocationRequest.setFastestInterval(2000L);

        // Set the priority of the request
        mLocationRequest.setPriority(priority);

    }


    public void connectGoogleApiClient() {

            mGoogleApiClient.connect();
    }

    public void disconnectGoogleApiClient() {

        // Clearing the flag makes the exit handler reconnect instead of requesting updates on a
        // closed client.
        mGoogleApiClient.disconnect();
        mPlayServicesConnected = false;

    }

    /**
     * Runs after each successful connect, including reconnects from the exit handler, and starts
     * updates with this object as the listener.
     */
    @Override
    public void onConnected(Bundle bundle) {

        // Recorded so the large-geofence exit handler can request updates without reconnecting.
        // Cleared on disconnect.
        mPlayServicesConnected = true;
        // Disconnecting dropped the geofences, so the next fix sets them up again.
        mGeofencingSetup = false;
        createLocationRequest(mPriority);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }


    /**
     * Create a PendingIntent that triggers an IntentService in your
     * app when a geofence transition occurs.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Every call creates an equal PendingIntent, with the same component and request code 0.
        // removeGeofences with it therefore drops every fence added with it, the large fence and
        // the small ones alike.
        Intent intent = new Intent(mContext, GeofenceTransitionIntentService.class);
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Opens LocationActivity with the code in "ERROR_CODE" only when there is no resolution and
     * the service is disabled, missing or needs an update. Any other failure is only logged.
     * FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mLogLocation.error("Connection to Google Play Services Location service failed " + connectionResult.getErrorCode() + " Has Resolution "
                + connectionResult.hasResolution());
        // Only start the resolution if one is not already in progress

        if (!mResolvingError) {
            // If no resolution is available, show the user the error screen.

            if(!connectionResult.hasResolution() && ( connectionResult.getErrorCode() ==  ConnectionResult.SERVICE_DISABLED || connectionResult.getErrorCode() ==  ConnectionResult.SERVICE_MISSING
                        || connectionResult.getErrorCode() ==  ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)){
                Intent intent = new Intent(mContext, LocationActivity.class);
                intent.putExtra("ERROR_CODE", connectionResult.getErrorCode());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        mLogLocation.info("Location received from Play Service Location is  " + gson.toJson(location)  +" . Geofence status " + mGeofencingEnabled);

        if(mLocationTrackingEnabled) {
            if (mCurrentLocation == null) {
                mCurrentLocation = location;
            } else if (mCurrentLocation.distanceTo(location) > AREA_TRESHOLD) {
                mCurrentLocation = location;
            }
        }

        mLogLocation.info("Location used for tracking is " + gson.toJson(mCurrentLocation) );
        if(mGeofencingEnabled) {
            // Registers the fences once per setup. If tracking is off, it also stops updates after
            // this first fix until an exit from the large fence requests them again.
            if (!mGeofencingSetup && location != null) {
                registerLargeGeofence(location);
                if(!mLocationTrackingEnabled){
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
                mGeofencingSetup = true;
            }
        }
    }


    /**
     * Sends the fix as JSON with "lat" and "lng" keys to queryNearbyGeofences, whose enter fences
     * are added when its response arrives. It then removes every fence tied to the shared
     * PendingIntent and adds one exit-only fence with radius LARGE_GEOFENCE_RADIUS, centred on the
     * fix.
     */
    private void registerLargeGeofence(Location location){

        mLogLocation.info("Register large geofence");
        //register large geofence
        HashMap<String , Double> currentLocation = new HashMap<>();
        currentLocation.put("lat" ,  location.getLatitude() );
        currentLocation.put("lng" ,  location.getLongitude() );

        queryNearbyGeofences(gson.toJson(currentLocation));

        LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                // This is the same pending intent that was used in addGeofences().
                getGeofencePendingIntent()
        );



        // Exit-only and never expiring, so the fence stays until the next removeGeofences, which
        // runs when a new fix registers the fences again.
        Geofence geofence = new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(LARGE_GEOFENCE_ID)

                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        LARGE_GEOFENCE_RADIUS //radius
                )
               .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
               .build();


        ArrayList<Geofence> geofenceList = new ArrayList();

        geofenceList.add(geofence);

        // The result status is passed to onResult, which does nothing with it.
        LocationServices.GeofencingApi.addGeofences(
                mGoogleApiClient,
                // The list of geofences to add.
                geofenceList,
                // A pending intent that that is reused when calling removeGeofences(). This
                // pending intent is used to generate an intent when a matched geofence
                // transition is observed.
                getGeofencePendingIntent()
        ).setResultCallback(this);
    }


    /**
     * Adds each server region in its own addGeofences call, with its numeric id as the request ID,
     * its lat, lng and radius, and the enter transition only.
     */
    private void registerGeofences(ArrayList<OnyxGeofence> geofenceList){

        mLogLocation.info("Register small geofences " +gson.toJson(geofenceList));

        for (OnyxGeofence onyxGeofence : geofenceList) {
            ArrayList<Geofence> geofenceListToRegister = new ArrayList();
            Geofence geofence = new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(String.valueOf(onyxGeofence.id))

                    .setCircularRegion(
                            onyxGeofence.lat,
                            onyxGeofence.lng,
                            onyxGeofence.radius //radius
                    )
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();

            geofenceListToRegister.add(geofence);
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    // The list of geofences to add.
                    geofenceListToRegister,
                    // A pending intent that that is reused when calling removeGeofences(). This
                    // pending intent is used to generate an intent when a matched geofence
                    // transition is observed.
                    getGeofencePendingIntent()
            );
        }
    }


    /**
     * Removing a region's list lets its beacons be reported again the next time they are seen.
     */
    public void clearRegionData(Region region){

        beaconsMap.remove(region);

    }

    public void clearAllData(){

        beaconsMap.clear();

    }

    public Location getCurrentLocation(){

        return mCurrentLocation;
    }


    /**
     * Resends every beacon stored in BeaconsDb through the same path, which deletes them when the
     * server replies with result true.
     */
    public void sendStoredLocationInformation(){

        ArrayList<WelbeZo> storedBeacons = mBeaconsDb.getAllBeacons();

        if(storedBeacons.size() > 0){

            sendLocationInformationToServer(storedBeacons);
        }

    }

    /**
     * When the response has result true, these beacons are deleted from BeaconsDb. A first 401
     * repeats the request with the final flag true and the same listeners. Any other failure, a
     * second 401 or one with no network response included, saves the beacons for
     * sendStoredLocationInformation.
     */
    private void sendLocationInformationToServer( final ArrayList<WelbeZo> newBeacons){


        // The same listener is passed to the first request and to the retry, so a success on
        // either attempt deletes the batch.
        final Response.Listener<BeaconsLocationResponse> beaconsLocationListener = new Response.Listener<BeaconsLocationResponse>() {

            @Override
            public void onResponse(BeaconsLocationResponse response) {

                mLogLocation.info("Location information is sent to CMS");

                // A response with result false neither deletes nor stores the batch.
                if(response.result == true){
                    mBeaconsDb.deleteBeacons(newBeacons);
                }
            }
        };



        mWelbeZoWebService.postBeaconsLocation(gson.toJson(newBeacons), beaconsLocationListener, new Response.ErrorListener() {
                    // The retry passes this same listener object, so the flag is still true when
                    // the second error arrives, and a second 401 stores the beacons instead of
                    // sending a third request.
                    private boolean retried;

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // An error with no network response, for example a timeout or no
                        // connection, has no status code to test, so the batch is stored.
                        if(error.networkResponse != null){
                            if(!retried && error.networkResponse.statusCode == 401){
                                retried = true;

                                mLogLocation.warn("Send location information request received unauthorized");

                                mWelbeZoWebService.postBeaconsLocation(gson.toJson(newBeacons), beaconsLocationListener, this, true);
                            }else{

                                mLogLocation.error("Send location information request failed. Beacons with location information saved in local storage");
                                mBeaconsDb.insertBeacons(newBeacons);
                            }

                        }else{

                            mLogLocation.error("Send location information request failed. Beacons with location information saved in local storage");
                            mBeaconsDb.insertBeacons(newBeacons);
                        }
                    }


                }, false);


    }

    @Override
    public void onResult(Status status) {

    }

    /**
     * Gets its own WelbeZoWebService from getInstance, in a local variable that hides the field of
     * the same name. Every error, including a first 401 that starts a retry, is also passed to
     * mSyviBex.onErrorResponse.
     */
    public void postGeofenceInfo( final String geofenceInfo) {


        final WelbeZoWebService mWelbeZoWebService = WelbeZoWebService.getInstance(mContext);


        final Response.Listener <GeofenceInfoResponse> postGeofenceInfoListener = new Response.Listener<GeofenceInfoResponse>() {

            @Override
            public void onResponse(GeofenceInfoResponse response) {

                // The status is compared with "success"; any other value is only logged as a
                // failure.
                if(response.status.equals("success")){

                    mLogLocation.info("Device data sent to CMS successfully");
                }else{
                    mLogLocation.error("Device data failed to be sent to CMS");
                }

            }
        };

        mWelbeZoWebService.postDeviceInfo(geofenceInfo, postGeofenceInfoListener, new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("geo error " + error);
                if(error.networkResponse != null){
                    if(!retried && error.networkResponse.statusCode == 401){
                        retried = true;

                        mLogLocation.warn("Request to post device data to CMS is unauthorized");

                        // A first 401 repeats the post with the final flag true and the same listeners.
                        mWelbeZoWebService.postDeviceInfo(geofenceInfo, postGeofenceInfoListener, this, true);


                    }
                }
                mSyviBex.onErrorResponse(error);

            }
        } , false);
    }

    /**
     * Expects the location as a JSON string, as built in registerLargeGeofence. A "success"
     * response registers the returned regions as enter fences; other responses are ignored.
     */
    public void  queryNearbyGeofences(final String location){

        final Response.Listener<NearbyGeofencesResponse> queryNearbyGeofencesListener = new Response.Listener<NearbyGeofencesResponse>() {

            @Override
            public void onResponse(NearbyGeofencesResponse response) {

                if(response.status.equals("success")){

                    registerGeofences(response.regions);

                }

            }


        };


        mWelbeZoWebService.postQueryNearbyGeofences(location, queryNearbyGeofencesListener, new Response.ErrorListener() {
                    private boolean retried;

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse != null){
                            if(!retried && error.networkResponse.statusCode == 401){
                                retried = true;

                                // A first 401 repeats the query with the final flag true and the
                                // same listeners. The error still reaches the service below.
                                mWelbeZoWebService.postQueryNearbyGeofences(location, queryNearbyGeofencesListener, this,  true);
                            }
                        }
                    mSyviBex.onErrorResponse(error);
                    }
                }
        , false);

    }


    /**
     * The actions are built from the package name in the same way as in
     * GeofenceTransitionIntentService.sendGeofences. Enter events post geofence info for each ID;
     * exit events act only on the large fence ID.
     */
    private final BroadcastReceiver geofenceEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            System.out.println("GEO Received intent");
            String action = intent.getAction();
            if (action.equals(context.getPackageName()+".geofence.transition.enter")) {

                System.out.println("GEO Catched enter transition");

                List<String> triggeringEnterGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<String>>() {}.getType());
                for(String geofenceId : triggeringEnterGeofences){
                    mLogLocation.debug("GEO ENTER Geofence area " +geofenceId);
                    // Each ID is turned into a GeofenceInfo by Utilities.getGeofenceInfo and
                    // posted as its own request.
                    GeofenceInfo geofenceInfo = Utilities.getGeofenceInfo(geofenceId);
                    postGeofenceInfo(gson.toJson(geofenceInfo));
                }

            }
            else  if (action.equals(context.getPackageName()+".geofence.transition.exit")) {

                System.out.println("GEO Catched exit transition");
                List<String> triggeringExitGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<String>>() {}.getType());
                for(String geofenceId : triggeringExitGeofences){
                    if(geofenceId.equals(LARGE_GEOFENCE_ID)){
                        mLogLocation.debug("GEO Exist LARGE GEOFENCE");
                        // Clearing the flag makes the next fix re-centre the large fence and fetch
                        // new nearby fences.
                        mGeofencingSetup = false;

                        // Reuses the open client when it is connected; otherwise connecting leads
                        // to onConnected, which requests updates itself.
                        if(mPlayServicesConnected){
                            createLocationRequest(mPriority);
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
                        }else{
                            connectGoogleApiClient();
                        }

                    }
                }
            }
            else  if (action.equals(context.getPackageName()+".geofence.transition.dwell")) {
                // GeofenceTransitionIntentService passes null for dwell events, so it never sends
                // this action.
                System.out.println("GEO Catched dwell transition");
                List<Geofence> triggeringDwellGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<Geofence>>() {}.getType());
            }


        }
    };


    /**
     * The receiver acts only after the caller registers it for the three transition actions.
     */
    public BroadcastReceiver getGeofenceEventsReceiver(){
        return geofenceEventsReceiver;
    }


}
