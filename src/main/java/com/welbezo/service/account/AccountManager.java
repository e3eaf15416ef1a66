/*
 * Keeps a local Realm store of beacon UUIDs, tags and beacons in step with account data from the
 * server, and feeds the stored UUIDs to the regions monitor and scanner. getAccountData fetches
 * the account, and its callback applies the UUID, tag and beacon deltas through the setup methods,
 * each in its own transaction. setupUuids then registers every stored UUID for scanning. Tags
 * asked for before setup completes are held by a flag and broadcast when setupTags runs. Detected
 * beacons are matched against stored ones by major, minor and lower-cased UUID. Push ids and user
 * profiles are posted through the web service, which retries once after a 401.
 */
package com.welbezo.service.account;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.WelbeZoManager;
import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RTag;
import com.welbezo.db.model.RUUID;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.RegionActivity;
import com.welbezo.model.Tag;
import com.welbezo.model.server.UserMetricsResponse;
import com.welbezo.model.web.AccountResponse;
import com.welbezo.model.web.BeaconUUID;
import com.welbezo.model.web.BluemixApp;
import com.welbezo.model.web.DeviceTokenResponse;
import com.welbezo.model.web.WelbeZo;
import com.welbezo.rest.AccountApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.service.SyviBex;
import com.welbezo.service.RegionsMonitor;
import com.welbezo.service.api.WelbeZoWebService;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;

public class AccountManager {

    /**
     * Created on the first getInstance call; later calls return this instance and ignore their
     * arguments.
     */
    private static AccountManager sInstance;

    private RegionsMonitor mRegionsMonitor;
    private SyviBex mOnyxService;
    private WelbeZoWebService mOnyxWebService;
    private WelbeZoManager mWelbeZoManager;
    private WelbeZoApiManager mWelbeZoApiManager;
    private AccountApiManager mAccountApiManager;

    /**
     * Delta states sent by the server; a row whose state matches none of these is skipped by every
     * setup method.
     */
    private static final String CREATED = "created";
    private static final String DELETED = "deleted";
    private static final String UPDATED = "updated";

    /**
     * Passed to registerProximityUUDIDs each time UUIDs are registered; it changes only through
     * setRebindScanner.
     */
    private boolean rebindScanner = false;
    /**
     * Becomes true only after getAccountData has applied all three sets; it decides whether
     * retrieveTags broadcasts at once or defers.
     */
    private boolean accountSetup = false;

    private RealmConfiguration realmConfiguration;
    /**
     * The one Realm opened in the constructor and shared by every query and transaction here;
     * Realm ties an instance to the thread that opened it, so all code touching it must run on
     * that thread.
     */
    private Realm realm;

    private Logger mLogSDKFlow;
    private Logger mLogAccount;
    private Logger mLogException;

    /**
     * Set by retrieveTags while the account is not yet set up; while it is true, each setupTags
     * run broadcasts the full tag list.
     */
    private boolean requestTags = false;

    private Gson gson = new Gson();

    /**
     * Opens the "library.realm" store limited to the RLibraryModule schema, takes the account API
     * manager from the given WelbeZoApiManager, and creates the three loggers.
     */
    private AccountManager(RegionsMonitor regionsMonitor, SyviBex onyxService,
                           WelbeZoWebService onyxWebService, WelbeZoManager welbeZoManager,
                           WelbeZoApiManager welbeZoApiManager) {
        mRegionsMonitor = regionsMonitor;
        mOnyxService = onyxService;
        mOnyxWebService = onyxWebService;
        mWelbeZoManager = welbeZoManager;

        mWelbeZoApiManager = welbeZoApiManager;
        mAccountApiManager = mWelbeZoApiManager.getAccountApiManager();

        realmConfiguration = new RealmConfiguration.Builder(onyxService)
                .name("library.realm").setModules(new RLibraryModule()).build();
        realm = Realm.getInstance(realmConfiguration);

        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", mOnyxService);
        mLogAccount = OnyxLogger.getLogger("Account", mOnyxService);

        mLogSDKFlow.info("Account Manager initialized");

        mLogException = OnyxLogger.getLogger("Exception", mOnyxService);
    }

    public static AccountManager getInstance(RegionsMonitor regionsMonitor, SyviBex onyxService, WelbeZoWebService onyxWebService,
            WelbeZoManager welbeZoManager, WelbeZoApiManager welbeZoApiManager) {
        if (sInstance == null) {
            sInstance = new AccountManager(regionsMonitor, onyxService, onyxWebService, welbeZoManager, welbeZoApiManager);
        }
        return sInstance;
    }

    /**
     * Registers the UUIDs already stored from an earlier run, so scanning can start before any
     * server data arrives; if the read fails, getProximityUUIDList returns null and
     * registerUuidsForScanner only logs an error.
     */
    public void initialize() {
        try {
            mLogSDKFlow.info("Account Manager -> quick data setup");
            registerUuidsForScanner(getProximityUUIDList());
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Applies server deltas by state. "created" and "updated" rows are collected and upserted in
     * one batch after the loop. "deleted" rows are removed inside the same transaction. Any other
     * state is ignored. Returns false when applying failed.
     */
    private boolean setupUuids(ArrayList<BeaconUUID> uuidArrayList){
        try {
            // A null list is only logged and the method still returns true, so getAccountData
            // counts the UUID step as applied.
            if (uuidArrayList != null) {
                // One transaction holds both the deletions and the batch upsert, so a failure in
                // either is rolled back by the catch block.
                realm.beginTransaction();
                ArrayList<RUUID> uuidsForUpdateOrCreate = new ArrayList<>();
                for (BeaconUUID beaconUUID : uuidArrayList) {
                    if (beaconUUID.state.equals(CREATED) || beaconUUID.state.equals(UPDATED)) {
                        uuidsForUpdateOrCreate.add(new RUUID(beaconUUID));
                    } else if (beaconUUID.state.equals(DELETED)) {
                        RealmResults<RUUID> beaconToDeleteResult =
                                realm.where(RUUID.class).equalTo("id", beaconUUID.id).findAll();
                        if (beaconToDeleteResult.size() > 0) {
                            // Only the first row matching the id is removed.
                            beaconToDeleteResult.remove(0);
                        }
                    }
                }
                realm.copyToRealmOrUpdate(uuidsForUpdateOrCreate);
                realm.commitTransaction();

                // Reads back the whole stored set after commit, so the scanner gets every stored
                // UUID, not just the ones in this delta.
                ArrayList<BeaconUUID> rangeUuids = getProximityUUIDList();
                registerUuidsForScanner(rangeUuids);

            } else {
                mLogSDKFlow.error("Uuids not setup");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds one RegionActivity per UUID from its identifier and hands the list to the regions
     * monitor before asking the service to register proximity UUIDs. If the service's beacon
     * receiver is registered, its flag is cleared and it is unregistered. A null list is only
     * logged, and any exception is logged without being rethrown.
     */
    public void registerUuidsForScanner(ArrayList<BeaconUUID> beaconUUIDs){
        try {
            if (beaconUUIDs != null) {
                ArrayList<RegionActivity> regionActivityList = new ArrayList<>();
                Log.d("REALM", "No of uuids to range is " + beaconUUIDs.size());
                for (BeaconUUID uuid : beaconUUIDs) {
                    regionActivityList.add(new RegionActivity(new Region(uuid.identifier, uuid.identifier,
                            null, null)));
                }
                mRegionsMonitor.registerRegions(regionActivityList);
                mOnyxService.registerProximityUUDIDs(isRebindScanner());
                if (mOnyxService.isBeaconReceiverRegistered()) {
                    mOnyxService.setBeaconReceiver(false);
                    mOnyxService.unregisterReceiver(mOnyxService.getBeaconReceiver());
                }
            } else {
                mLogSDKFlow.error("Uuids not registered");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Created tags are upserted one at a time. Updated tags change only name and state, and only
     * on a row that already exists, so an update for an unknown id creates nothing. Deleted tags
     * lose their first matching row. A null list throws on iteration, which is caught, so the
     * transaction is cancelled and false is returned.
     */
    private boolean setupTags(ArrayList<Tag> tagArrayList){
        try {
            realm.beginTransaction();
            for (Tag tag : tagArrayList) {
                if (tag.state.equals(CREATED)) {
                    RTag rTag = new RTag(tag);
                    realm.copyToRealmOrUpdate(rTag);
                } else if (tag.state.equals(UPDATED)) {
                    RTag rTag = realm.where(RTag.class).equalTo("id", tag.id).findFirst();
                    if (rTag != null) {
                        rTag.setName(tag.name);
                        rTag.setState(tag.state);
                    }
                } else if (tag.state.equals(DELETED)) {
                    RealmResults<RTag> tagToDelete =
                            realm.where(RTag.class).equalTo("id", tag.id).findAll();
                    if (tagToDelete.size() > 0) {
                        tagToDelete.remove(0);
                    }
                }
            }
            // The full tag table is queried before commit and converted after it, so the copy
            // reflects this delta.
            RealmResults<RTag> allRealmTags = realm.where(RTag.class).findAll();
            realm.commitTransaction();
            ArrayList<Tag> allTags = convertRealmTags(allRealmTags);
            Log.d("REALM", "No of tags is " + allTags.size());
            // The flag is not cleared here, so once set, later account refreshes broadcast the
            // tags again.
            if (requestTags) {
                sendTags(allTags);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
        return true;
    }

    /**
     * Before the account is set up, this only sets the flag, and the tags go out from the next
     * setupTags run; afterwards the stored tags are broadcast at once.
     */
    public void retrieveTags(){
        try{
            if(accountSetup){
                sendTags(getTagsList());
            } else {
                requestTags = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Same delta pattern as setupUuids, but a null list throws and is caught, returning false, and
     * the scanner is not refreshed.
     */
    private boolean setupBeacons(ArrayList<WelbeZo> beaconArrayList){
        try {
            realm.beginTransaction();
            ArrayList<RBeacon> beaconsToUpdateOrCreate = new ArrayList<>();
            for (WelbeZo beacon : beaconArrayList) {
                if (beacon.getState().equals(CREATED) || beacon.getState().equals(UPDATED)) {
                    beaconsToUpdateOrCreate.add(new RBeacon(beacon));
                } else if (beacon.getState().equals(DELETED)) {
                    RealmResults<RBeacon> beaconToDeleteResult =
                            realm.where(RBeacon.class).equalTo("id", beacon.getId()).findAll();
                    if (beaconToDeleteResult.size() > 0) {
                        beaconToDeleteResult.remove(0);
                    }
                }
            }
            realm.copyToRealmOrUpdate(beaconsToUpdateOrCreate);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns an empty list for an empty table but null when the read or conversion fails, so
     * callers must handle both.
     */
    public ArrayList<Tag> getTagsList(){
        ArrayList<Tag> tagsList = null;
        try{
            realm.beginTransaction();
            RealmResults<RTag> allRealmTags = realm.where(RTag.class).findAll();
            realm.commitTransaction();
            tagsList = convertRealmTags(allRealmTags);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return tagsList;
    }

    /**
     * Same contract as getTagsList: empty list when nothing is stored, null on failure.
     */
    public ArrayList<BeaconUUID> getProximityUUIDList(){
        ArrayList<BeaconUUID> uuidsList = null;
        try{
            realm.beginTransaction();
            RealmResults<RUUID> allRealmUuids = realm.where(RUUID.class).findAll();
            realm.commitTransaction();
            uuidsList = convertRealmUuids(allRealmUuids);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
        return uuidsList;
    }

    /**
     * Broadcasts within the host package on the action "<package>.content"; "tags_type" set to
     * "tag_type" separates this from the "push_type" broadcast of sendBluemixCredentials. Failures
     * are logged, not thrown.
     */
    private void sendTags(ArrayList<Tag> allTags){
        try{
            mLogSDKFlow.info("Tag retrieval enabled for following tags: " + gson.toJson(allTags));
            Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
            intent.setPackage(mOnyxService.getPackageName());
            intent.putExtra("tags_type", "tag_type");
            intent.putParcelableArrayListExtra("extra_tags", allTags);
            mOnyxService.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Copies each stored RTag into a plain Tag; any failure yields null rather than a partial
     * list.
     */
    private ArrayList<Tag> convertRealmTags(RealmResults<RTag> realmTags){
        ArrayList<Tag> tagsList = null;
        try {
            tagsList = new ArrayList<>();
            for(RTag rTag: realmTags){
                Tag tag = new Tag(rTag);
                tagsList.add(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
            tagsList = null;
        }
        return tagsList;
    }

    /**
     * Same as convertRealmTags for UUID rows: a full list or null.
     */
    private ArrayList<BeaconUUID> convertRealmUuids(RealmResults<RUUID> realmUuids){
        ArrayList<BeaconUUID> uuidsList = null;
        try {
            uuidsList = new ArrayList<>();
            for(RUUID ruuid: realmUuids){
                BeaconUUID beaconUUID = new BeaconUUID(ruuid);
                uuidsList.add(beaconUUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
            uuidsList = null;
        }
        return uuidsList;
    }

    /**
     * A beacon counts as ours when a stored row has the same major and minor and the proximity
     * UUID lower-cased, so stored UUIDs must be lower-case to match. Any exception, such as a
     * beacon with a null proximity UUID, gives false.
     */
    public boolean isMyBeacon(IBeacon beacon){
        boolean beaconResult = false;
        try {
            realm.beginTransaction();
            realm.where(RBeacon.class).findAll();
            RealmResults<RBeacon> beaconResultRealm = realm.where(RBeacon.class).equalTo("major", beacon.getMajor())
                    .equalTo("minor", beacon.getMinor()).equalTo("uuid", beacon.getProximityUuid().toLowerCase()).findAll();
            beaconResult = beaconResultRealm.size() > 0 ? true : false;
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
            beaconResult = false;
        }
        return beaconResult;
    }

    /**
     * Posts the profile with the last argument false; the success listener only logs whether the
     * server reported the result as true and, if not, its message.
     */
    public void sendGenericUserProfile(final String userProfile) {
        try {
            final Response.Listener<UserMetricsResponse> userProfileListener = new Response.Listener<UserMetricsResponse>() {
                @Override
                public void onResponse(UserMetricsResponse response) {
                    if (response.userMetrics.result == true) {
                        mLogAccount.trace("User profile sent ");
                    } else {
                        mLogAccount.trace("User profile not sent, msg='" + response.userMetrics.msg + "'");
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                // Each call builds its own listener, so each profile post gets at most one retry
                // after a 401, independent of other posts.
                private boolean retried;

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On the first 401 the same profile is posted again with the last argument
                    // true, and this listener handles its errors; a second 401 is not retried.
                    // The service's onErrorResponse still sees every error, including the 401.
                    if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        retried = true;
                        mOnyxWebService.postGenericUserProfile(userProfile, userProfileListener, this, true);
                    }
                    mOnyxService.onErrorResponse(error);
                }
            };

            mOnyxWebService.postGenericUserProfile(userProfile, userProfileListener, errorListener, false);
        } catch(Exception e){
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * On a "success" status, Bluemix credentials are broadcast only when gcmDeviceId is non-empty
     * and the response has a bluemix_app; any other status logs the whole response as JSON.
     */
    public void sendPushDeviceId(final String gcmDeviceId, final String bluemixDeviceId) {
        try {
            final Response.Listener<DeviceTokenResponse> pushDeviceIdListener = new Response.Listener<DeviceTokenResponse>() {
                @Override
                public void onResponse(DeviceTokenResponse response) {
                    if (response.status.equals("success")) {
                        if (!gcmDeviceId.equals("") && response.bluemix_app != null) {
                            sendBluemixCredentials(response.bluemix_app);
                        }
                    } else {
                        mLogAccount.error("sendPushDeviceId error " + gson.toJson(response));
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                private boolean retried;

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same single-retry rule as in sendGenericUserProfile: the first 401 reposts
                    // both ids with the last argument true, and every error still reaches the
                    // service.
                    if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        retried = true;
                        mOnyxWebService.postPushDeviceId(gcmDeviceId, bluemixDeviceId, pushDeviceIdListener, this, true);
                    }
                    mOnyxService.onErrorResponse(error);
                }
            };

            mOnyxWebService.postPushDeviceId(gcmDeviceId, bluemixDeviceId, pushDeviceIdListener, errorListener, false);
        } catch(Exception e){
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Uses the same action and package as sendTags, with "tags_type" set to "push_type" so
     * receivers can tell the two kinds apart.
     */
    private void sendBluemixCredentials(BluemixApp bluemix_app){
        try{
            Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
            intent.setPackage(mOnyxService.getPackageName());
            intent.putExtra("tags_type", "push_type");
            intent.putExtra("extra_bluemix", bluemix_app);
            mOnyxService.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Read by registerUuidsForScanner each time UUIDs are registered.
     */
    public boolean isRebindScanner() {
        return rebindScanner;
    }

    public void setRebindScanner(boolean rebindScanner) {
        this.rebindScanner = rebindScanner;
    }

    /**
     * The request comes from the account API manager and is run by WelbeZoApiManager. A body whose
     * status_code is not 200 is ignored, and a transport failure is only logged, so accountSetup
     * and the stored etag stay as they were.
     */
    public void getAccountData(){
        try{
            mWelbeZoApiManager.executeRequest(mAccountApiManager.getAccountDataRequest(
                    new Callback<AccountResponse>() {
                @Override
                public void success(AccountResponse accountData, retrofit.client.Response response) {
                    if (accountData.status_code == 200) {
                        // UUIDs are applied first so scanning is refreshed early. accountSetup
                        // becomes true, and the etag is stored, only when all three sets were
                        // applied, so changes that failed to apply are fetched again.
                        boolean applied = setupUuids(accountData.account.uuids);
                        // Uses &= rather than &&, so tags and beacons are still applied after an
                        // earlier step fails. For example, with UUIDs false, tags true and beacons
                        // true, applied ends false and no etag is saved.
                        applied &= setupTags(accountData.account.tags);
                        applied &= setupBeacons(accountData.account.beacons);

                        if (applied) {
                            accountSetup = true;
                            mAccountApiManager.setAccountDataEtag(accountData.etag);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    mLogSDKFlow.error("Account data error " + error.getMessage());
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
            mLogException.trace(e);
        }
    }

    /**
     * Loads all stored beacons once, then keeps each detected beacon whose major, minor and
     * lower-cased UUID match a stored row, preserving input order; three detected beacons with one
     * stored match return a list of one. There is no try/catch here, so Realm errors or a null
     * proximity UUID reach the caller.
     */
    public ArrayList<IBeacon> beaconsFromMyAccount(List<IBeacon> iBeacons){
        RealmResults<RBeacon> allBeacons = realm.where(RBeacon.class).findAll();
        ArrayList<IBeacon> myBeacons = new ArrayList<>();
        for(IBeacon beacon:iBeacons){
            RBeacon rBeacon = allBeacons.where().equalTo("major", beacon.getMajor()).
                    equalTo("minor", beacon.getMinor()).equalTo("uuid", beacon.getProximityUuid().toLowerCase())
                    .findFirst();
            if(rBeacon != null){
                myBeacons.add(beacon);
            }
        }
        return myBeacons;
    }
}
