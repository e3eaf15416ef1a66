package com.welbezo.service;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.db.model.RCoupon;
import com.welbezo.db.model.RTag;
import com.welbezo.db.model.RTrigger;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.Tag;
import com.welbezo.model.analytics.CouponMetrics;
import com.welbezo.model.server.CouponMetricsResponse;
import com.welbezo.model.server.EventLogResponse;
import com.welbezo.model.web.WelbeZo;
import com.welbezo.rest.ContentApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.model.ContentResponse;
import com.welbezo.rest.model.Coupon;
import com.welbezo.rest.model.CouponsForBeacon;
import com.welbezo.rest.model.Trigger;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.db.EventEntity;
import com.welbezo.service.db.EventsDb;
import com.welbezo.utilities.Utilities;
import com.syvibex.IBeacon;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContentManager {
	private static final String TAG = "ContentManager";
	private SyviBex mOnyxService;
	private WelbeZoWebService mOnyxWebService;
	private BleManager mBleManager;
	private WelbeZoApiManager mWelbeZoApiManager;
	private ContentApiManager mContentApiManager;
	private HashMap<Long,Coupon> mContentsHash;
	private HashMap<Integer,Trigger> mTriggersHash;
	private Gson gson;
	private ContentManagerPersistance mContentManagerPersistance;
	private static ContentManager sInstance;
	private HashMap<Integer, Tag> mTagsFilter = new HashMap<Integer, Tag>();
	private AccountManager mAccountManager;
	private AnalyticsManager mAnalyticsManager;
	private EventsDb mEventsDb;
	
	private boolean mIsContentRequestGoing = false;
	private ArrayList<WelbeZo> mRequestBeaconQueue = new ArrayList<WelbeZo>();

	private final int ENTITY_BEACON = 1;
	private final int ENTITY_TAG = 0;

	private final int TYPE_ENTRY = 0;
	private final int TYPE_EXIT = 1;
	private final int TYPE_FAR_NEAR = 2;
	private final int TYPE_DWELL_TIME = 6;
	private final int TYPE_DWELL_TIME_FAR = 7;
	private final int TYPE_DWELL_TIME_NEAR = 8;
	private final int TYPE_DWELL_TIME_IMMEDIATE = 9;
    private final int TYPE_NEAR_IMMEDIATE = 3;
    private final int TYPE_IMMEDIATE_NEAR = 4;
    private final int TYPE_NEAR_FAR = 5;
	
	private final int PROXIMITY_FAR = 3;	
	private final int PROXIMITY_NEAR = 2;
	private final int PROXIMITY_IMMEDIATE = 1;
	private final int PROXIMITY_UNKNOWN = 0;

	private Realm realm;
	private RealmConfiguration realmConfiguration;
	
	private ContentManager(
			SyviBex syviBex,
			WelbeZoWebService onyxWebService, 
			BleManager bleManager,
			WelbeZoApiManager welbeZoApiManager) {
		mOnyxService = syviBex;
		mOnyxWebService = onyxWebService;
		mBleManager = bleManager;
		mWelbeZoApiManager = welbeZoApiManager;
		mContentApiManager = mWelbeZoApiManager.getContentApiManager();
		mEventsDb = new EventsDb(mOnyxService.getApplicationContext());
		gson = new Gson();
		mContentManagerPersistance = new ContentManagerPersistance(mOnyxService.getApplicationContext());
		// These maps are loaded once here and are not refreshed by addContents or addTriggers,
		// which write only to Realm.
		mContentsHash = mContentManagerPersistance.loadCouponsHashMap();
		mTriggersHash = mContentManagerPersistance.loadTriggersHashMap();
		
		//Log each time the sdk is initialized
		mLogContent = OnyxLogger.getLogger("Content",mOnyxService.getApplicationContext());
		mLogSDKFlow = OnyxLogger.getLogger("SDKFlow",mOnyxService.getApplicationContext());
		mLogSDKFlow.info("Content Manager initialized. Loaded triggers are "+gson.toJson(mTriggersHash)+" .And content is "+gson.toJson(mContentsHash));

		mLogException = OnyxLogger.getLogger("Exception",mOnyxService.getApplicationContext());

		//Realm DB
		realmConfiguration = new RealmConfiguration.Builder(syviBex).name("library.realm").setModules(new RLibraryModule()).build();
		realm = Realm.getInstance(realmConfiguration);
	}

	/*
	 * Main singleton method which creates the main instance of ContentManager
	 */
	public static ContentManager getInstance(SyviBex syviBex, WelbeZoWebService welbeZoWebService, BleManager bleManager, WelbeZoApiManager welbeZoApiManager){
		// The arguments are only used on the first call; later calls return the existing instance
		// unchanged.
		if (sInstance == null) {
			sInstance = new ContentManager(syviBex,welbeZoWebService,bleManager,welbeZoApiManager);
		}

		return sInstance;
	}

	public void setAccountManager(AccountManager accountManager){
		mAccountManager = accountManager;
	}

	public void setAnalyticsManager(AnalyticsManager analyticsManager){
		mAnalyticsManager = analyticsManager;
	}

	/**
	 * save in ContentManager the tags filter selected by the user from app.
	 */
	public void setTagsFilter(ArrayList<Tag> tagsList) {
		try{
			realm.beginTransaction();
			// Tags left out of the new selection stop being filters.
			for (RTag rTag : realm.where(RTag.class).findAll()) {
				rTag.setIsFilter(false);
			}
			for (Tag tagFilter : tagsList) {
				RealmResults<RTag> rTagResult = realm.where(RTag.class).equalTo("id", tagFilter.id).findAll();
				if (rTagResult.size() > 0){
					RTag rTag = rTagResult.get(0);
					rTag.setIsFilter(true);
				}
			}
			realm.commitTransaction();
		}
		catch(Exception e){
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			mLogException.trace(e);	
		}		
	}

    /**
     * Add or update new triggers
     */
    public void addTriggers(ArrayList<Trigger> triggers){
		try{
			realm.beginTransaction();
			ArrayList <RTrigger> triggersToCreateOrUpdate = new ArrayList <>();
	        for(Trigger trigger : triggers){
          		RTrigger rTrigger = new RTrigger(trigger);
				triggersToCreateOrUpdate.add(rTrigger);
	        }
	        // copyToRealmOrUpdate overwrites stored triggers that have the same primary key and
	        // inserts the rest, all in one commit.
	        realm.copyToRealmOrUpdate(triggersToCreateOrUpdate);
	        realm.commitTransaction();
		}
		catch(Exception e){
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			mLogException.trace(e);	
		}        
    }
    /**
     * Add or update new content
     */
    public void addContents(ArrayList<Coupon> coupons){
		mLogContent.debug("Add this new coupons "+gson.toJson(coupons));
		try{
			realm.beginTransaction();
			Date now = new Date();
			for (Coupon coupon : coupons) {
				RealmResults<RCoupon> rCouponsResult = realm.where(RCoupon.class).equalTo("id",coupon.couponId).findAll();
				if (rCouponsResult.size() > 0){
					RCoupon currentRCoupon = rCouponsResult.get(0);
					//replace coupon in case has expired and server sends it again
					if (currentRCoupon.getExpires().compareTo(now) < 0){
						RCoupon newRCoupon = new RCoupon(coupon);
			    		realm.copyToRealmOrUpdate(newRCoupon);
					}
					else{
						//Update current coupon
						currentRCoupon.setName(coupon.name);
						currentRCoupon.setType(coupon.type);
						currentRCoupon.setTypeText(coupon.typeText);
						// Optional text fields are stored as "" instead of null. Name, type and
						// typeText are copied as they come.
						currentRCoupon.setImage(coupon.image == null ? "" : coupon.image);
						currentRCoupon.setImageThumb(coupon.imageThumb == null ? "" : coupon.imageThumb);
						currentRCoupon.setDescription(coupon.description == null ? "" : coupon.description);
						currentRCoupon.setMessage(coupon.message == null ? "" : coupon.message);
						currentRCoupon.setCouponURL(coupon.couponURL == null ? "" : coupon.couponURL);					
					}
				}
				else{
					RCoupon newRCoupon = new RCoupon(coupon);
			    	realm.copyToRealm(newRCoupon);
				}
			}
			//delete expired coupons
			final RealmResults<RCoupon> expiredCoupons = realm.where(RCoupon.class).lessThan("expires", now).findAll();
			expiredCoupons.clear();
			realm.commitTransaction();
		}
		catch(Exception e){
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			mLogException.trace(e);	
		}
    }
    /**
     * Delete the content and move the valid until of the rule that linked the content to the beacon
     */
    public void deleteContents(long couponId,int inactiveTime){		
        long SECOND_IN_MILLIS = 1000;
		try{
	    	realm.beginTransaction();
	        RCoupon deleteCoupon = realm.where(RCoupon.class).equalTo("id",couponId).findFirst();
	        if (deleteCoupon != null){
	    		Date now = new Date();
		        long currentTimeMillis = now.getTime();
	        	//Move the Delivery date of the content (inactiveTime is given in seconds)
	    		Date nextDeliveryDate = new Date(inactiveTime*SECOND_IN_MILLIS + currentTimeMillis);
	    		deleteCoupon.setNextDeliveryDate(nextDeliveryDate);
	    		deleteCoupon.setDelivered(false);
	        }
	        realm.commitTransaction();
		}
		catch(Exception e){
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			mLogException.trace(e);	
		}
    }
    
    private Logger  mLogContent;
	private Logger  mLogSDKFlow;
	private Logger  mLogException;
	private Callback<ContentResponse> contentForBeaconsListener = new Callback<ContentResponse>() {
		@Override
		public void success(ContentResponse response, Response responseRaw) {
			mLogContent.info("Content received from CMS is "+(response != null ? response.beacons.size() : 0));
			// The in-flight flag is cleared before the response is stored, so a fetch made during
			// processing can start a new request.
			mIsContentRequestGoing = false;
			
            if (response != null) {
                for (CouponsForBeacon contentForBeacon : response.beacons) {
                	addContents(contentForBeacon.content);//Save all the content
                	addTriggers(contentForBeacon.triggers);//Save all the triggers
                	mLogContent.info("Triggers are: "+contentForBeacon.triggers.size());
                	//Save the actions to be executed by the beacon
        			IBeaconInfo beaconInfo = Utilities.getBeaconInfo(contentForBeacon.beacon.major, contentForBeacon.beacon.minor, mOnyxService.getBeaconMap());
                    // Beacons not present in the service's beacon map are skipped, and their
                    // server settings are not applied.
                    if (beaconInfo != null){
                    	beaconInfo.setDelay(contentForBeacon.beacon.delay);
                    	beaconInfo.setRange(contentForBeacon.beacon.range);
                    	beaconInfo.setTags(contentForBeacon.beacon.tagsObj);
                    	mAnalyticsManager.setTagsForBeaconTimings(contentForBeacon.beacon.major, contentForBeacon.beacon.minor,
                    			contentForBeacon.beacon.tagsObj, beaconInfo.getRegion().getUniqueId());
                    	beaconInfo.setRealtime(contentForBeacon.beacon.realtime);
                    	beaconInfo.setMajor(contentForBeacon.beacon.major);
                    	beaconInfo.setMinor(contentForBeacon.beacon.minor);
                    	beaconInfo.setGetInfo(contentForBeacon.beacon.getInfo);
                    	if (beaconInfo.getGetInfo()){
                    	}
                    }
                }
                
            }
		}

		@Override
		public void failure(RetrofitError error) {
			mIsContentRequestGoing = false;
			
			mLogContent.error("Content request failed");
		}
	};

    public void onBeaconDetected(IBeacon beacon,IBeaconInfo beaconInfo) {
    	try{
        	//We are looking for triggers which run for a specific beacon
        	//0 ENTRANCE
            //6 TOTAL TIME NEAR (D)
        	//We look for ENTITY_BEACON Entry and dwell time triggers and ENTITY_TAG Total Time Trigger
        	//Entry trigger means any kind of way that the beacon has been first seen

        	final RealmResults<RTrigger> rTriggers = realm.where(RTrigger.class).beginGroup()
        			.equalTo("triggerEntity", ENTITY_BEACON)
        			.equalTo("beacon.major", beaconInfo.getMajor())
        			.equalTo("beacon.minor", beaconInfo.getMinor())
        			.equalTo("beacon.uuid", beaconInfo.getRegion().getUniqueId().toLowerCase())
        			.beginGroup()
        			.equalTo("triggerType", TYPE_DWELL_TIME_FAR).or()
        			.equalTo("triggerType", TYPE_DWELL_TIME_NEAR).or()
        			.equalTo("triggerType", TYPE_DWELL_TIME_IMMEDIATE).or()
        			.equalTo("triggerType", TYPE_DWELL_TIME).or()
        			.equalTo("triggerType", TYPE_ENTRY)
        			.endGroup()
        			.endGroup()
        			.or()
        			.beginGroup()
					.equalTo("triggerEntity", ENTITY_TAG)
        			.equalTo("triggerType", TYPE_DWELL_TIME)
        			.endGroup()
        			.findAll();								
        	boolean deliverContent = false;
			// Each matching trigger is checked and dispatched on its own, so one detection can
			// deliver several coupons.
			for (RTrigger rTrigger : rTriggers) {
	            deliverContent = checkIfTriggerShouldDeliverContent(rTrigger);
	            if (deliverContent){
	            	//Only in case we should deliver content then we create the Trigger object
	            	Trigger trigger = new Trigger(rTrigger);
	            	if (trigger.getTriggerEntity() == ENTITY_BEACON){        	
	            		if (trigger.getTriggerType() == TYPE_DWELL_TIME_FAR){
	            			farDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);	
	            		}
	            		else if (trigger.getTriggerType() == TYPE_ENTRY){
	            			entryTriggerForBeacon(trigger, beacon, beaconInfo);
	            		}
	            		else if (trigger.getTriggerType() == TYPE_DWELL_TIME_NEAR){
	            			nearDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);	
	            		}
	            		else if (trigger.getTriggerType() == TYPE_DWELL_TIME_IMMEDIATE){
	            			immediateDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);	
	            		}
	            		else if (trigger.getTriggerType() == TYPE_DWELL_TIME){
	            			totalDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);	
	            		}
	            	}  
	            	else if (trigger.getTriggerEntity() == ENTITY_TAG && trigger.getTriggerType() == TYPE_DWELL_TIME){       		
	            		totalDwellTimeTriggerForTag(trigger, beacon, beaconInfo);
	            	}
	            }
        	}        
        }
		catch (Exception e){
			mLogException.trace(e);
		}      
	}
    
    private boolean checkIfTriggerShouldDeliverContent(RTrigger trigger){
    		// Stays false if the query throws, so an error suppresses delivery.
    		boolean deliverContent = false;
            //Ensure the trigger tag is a filter or there is no filter selected in order to deliver the content 
            //Get the trigger tag info to check whether there is a filter for it
    		try{
	            // Content passes when the trigger's tag is flagged as a filter, or when no tag is
	            // flagged at all. A non-filter tag is blocked once any filter exists.
	            RTag filterTag = realm.where(RTag.class).equalTo("id", trigger.getTagId()).equalTo("isFilter", true).findFirst();
	            if (filterTag != null){
	            	//The trigger tag id is a filter
	            	deliverContent = true;
	            }
	            else{
	            	//The trigger tag is not a filter so let's look for at least one filter to be selected 
	            	RealmResults<RTag> filterTags = realm.where(RTag.class).equalTo("isFilter", true).findAll();
	            	if (filterTags.size() == 0){
	            		//Trigger tag is not a filter but there are no available filters so it allows to deliver the content
	            		deliverContent = true;
	            	}
	            }
    		}
    		catch(Exception e){
    			mLogException.trace(e);	
    		}
    		
		return deliverContent;
    	
    }
    public void onBeaconChangedProximity(IBeacon beacon, IBeaconInfo beaconInfo){
    	try{
	        int beaconTrigger = -1;
	        //0 ENTRANCE
	        //1 EXIT
	        //2 FAR-NEAR (D)
	        //3 NEAR-IMMEDIATE (D)
	        //4 IMMEDIATE-NEAR (D)
	        //5 NEAR-FAR (D)
	        if(beaconInfo.getLastProximity() == PROXIMITY_IMMEDIATE && beaconInfo.getCurrentProximity() == PROXIMITY_NEAR){
	            beaconTrigger = TYPE_IMMEDIATE_NEAR;
	        }else if(beaconInfo.getLastProximity() == PROXIMITY_NEAR && beaconInfo.getCurrentProximity() == PROXIMITY_IMMEDIATE){
	            beaconTrigger = TYPE_NEAR_IMMEDIATE;
	        }else if(beaconInfo.getLastProximity() == PROXIMITY_NEAR && beaconInfo.getCurrentProximity() == PROXIMITY_FAR){
	            beaconTrigger = TYPE_NEAR_FAR;
	        }else if(beaconInfo.getLastProximity() == PROXIMITY_FAR && beaconInfo.getCurrentProximity() == PROXIMITY_NEAR){
	            beaconTrigger = TYPE_FAR_NEAR;
	        }else if(beaconInfo.getCurrentProximity() == PROXIMITY_UNKNOWN && beaconInfo.getLastProximity() > PROXIMITY_UNKNOWN){
	            beaconTrigger = TYPE_EXIT;
	        }        
	        //We are looking for triggers which run for a specific beacon
	        final RTrigger rTrigger = realm.where(RTrigger.class)
	        .equalTo("triggerEntity", ENTITY_BEACON)
	        .equalTo("beacon.major", beaconInfo.getMajor())
			.equalTo("beacon.minor", beaconInfo.getMinor())
			.equalTo("beacon.uuid", beaconInfo.getRegion().getUniqueId().toLowerCase())
			.equalTo("triggerType", beaconTrigger)
			.findFirst();
	        
	        if (rTrigger != null){
	            boolean deliverContent = checkIfTriggerShouldDeliverContent(rTrigger);
	            if (deliverContent){
	            	//Only in case we should deliver content then we create the Trigger object
	            	Trigger trigger = new Trigger(rTrigger);
	            	if (trigger.getTriggerType() == TYPE_EXIT){
	            		exitTriggerForBeacon(trigger,beacon, beaconInfo, false);
	            	}
	            	else if (trigger.getTriggerType() == TYPE_FAR_NEAR){
	            		farNearTriggerForBeacon(trigger, beacon, beaconInfo);	
	            	}
	            	else if (trigger.getTriggerType() == TYPE_NEAR_IMMEDIATE){
	            		nearImmediateTriggerForBeacon(trigger, beacon, beaconInfo);	
	            	}
	            	else if (trigger.getTriggerType() == TYPE_IMMEDIATE_NEAR){
	            		immediateNearTriggerForBeacon(trigger, beacon, beaconInfo);	
	            	}
	            	else if (trigger.getTriggerType() == TYPE_NEAR_FAR){
	            		nearFarTriggerForBeacon(trigger, beacon, beaconInfo);	
	            	}	            	
	            }
	        }
        }
        catch (Exception e) {
			mLogException.trace(e);
		}
	}
    public void onBeaconUnseen(IBeacon beacon,IBeaconInfo beaconInfo){
    	try{
	        // This beacon's exit triggers, as onBeaconChangedProximity matches them, through the tag filter.
	        final RealmResults<RTrigger> rTriggers = realm.where(RTrigger.class)
	                .equalTo("triggerEntity", ENTITY_BEACON)
	                .equalTo("beacon.major", beaconInfo.getMajor())
	                .equalTo("beacon.minor", beaconInfo.getMinor())
	                .equalTo("beacon.uuid", beaconInfo.getRegion().getUniqueId().toLowerCase())
	                .equalTo("triggerType", TYPE_EXIT).findAll();
	        for (RTrigger rTrigger : rTriggers) {
	        	if (checkIfTriggerShouldDeliverContent(rTrigger)) {
	        		Trigger trigger = new Trigger(rTrigger);
	        		exitTriggerForBeacon(trigger,beacon, beaconInfo, true);
	        	}
			}
    	}
    	catch (Exception e){
    		mLogException.trace(e);
    	}  
    }

	public void entryTriggerForTag(int tag){
    	try{
            //We are looking for triggers which run for a specific tag or all tags located in ENTITY_TAG Entity
        	final RealmResults<RTrigger> rTriggerResults = realm.where(RTrigger.class)
    				.equalTo("triggerEntity", ENTITY_TAG)
    				.beginGroup()
    					.equalTo("triggerType", TYPE_ENTRY)
    					.beginGroup()
    						.equalTo("tagId", tag)//Tag filter selected by user
    						.or()
    						.equalTo("tagId", 0)//All tags selected by user
    					.endGroup()
    				.endGroup()
    				.findAll();
            for (RTrigger rTrigger : rTriggerResults) {
            	Trigger trigger = new Trigger(rTrigger);
                displayContent(trigger,null);
			}
    	}
    	catch (Exception e){
    		mLogException.trace(e);
    	}
	}
	
	public void exitTriggerForTag(int tag){
		mLogContent.debug("Execute exit trigger for tag");
    	try{
            //We are looking for triggers which run for a specific tag or all tags located in ENTITY_TAG Entity
        	final RealmResults<RTrigger> rTriggerResults = realm.where(RTrigger.class)
    				.equalTo("triggerEntity", ENTITY_TAG)
    				.beginGroup()
    					.equalTo("triggerType", TYPE_EXIT)
    					.beginGroup()
    						.equalTo("tagId", tag)//Tag filter selected by user
    						.or()
    						.equalTo("tagId", 0)//All tags selected by user
    					.endGroup()
    				.endGroup()
    				.findAll();
            for (RTrigger rTrigger : rTriggerResults) {
            	Trigger trigger = new Trigger(rTrigger);
                displayContent(trigger,null);
			}
    	}
    	catch (Exception e){
    		mLogException.trace(e);
    	}
	}

    private void totalDwellTimeTriggerForTag(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

        try{
        	    		
			// With tagId 0, content is shown at most once per call: the loop stops at the first
			// tag whose dwell time reaches the trigger value. An empty tag list shows nothing.
			if (trigger.getTagId() == 0){
				//Trigger is set for all the tags. 
				//Deliver the content once, as soon as any tag has met the condition
				ArrayList<Tag> tags = mAccountManager.getTagsList();
	            for (Tag tag : tags) {	                 
	                int totalDwellTimePerTag = mAnalyticsManager.computeTotalDwellTimeForTag(tag.id);
	                if (totalDwellTimePerTag >= trigger.getTriggerValue()){
	                    displayContent(trigger, null);
	                    break;
	                }
	            }				
			}
			else{
				int totalDwellTimePerTag = mAnalyticsManager.computeTotalDwellTimeForTag(trigger.getTagId());
                if (totalDwellTimePerTag >= trigger.getTriggerValue()){
                    displayContent(trigger, null);
                }
			}          
		}
		catch (Exception e){
			mLogException.trace(e);
		}
	}
    
    private void entryTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
        	displayContent(trigger,beacon);
		}
		catch (Exception e){
			mLogException.trace(e);
		}
	}
    
    private void exitTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo, boolean unseen) {
        try{
        	displayContent(trigger,beacon);
	}
	catch (Exception e){
		mLogException.trace(e);
	}
    }

    private void farNearTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
        	displayContent(trigger,beacon);
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    private void nearImmediateTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
        	displayContent(trigger,beacon);
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    private void immediateNearTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
        	displayContent(trigger,beacon);
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    private void nearFarTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
            displayContent(trigger,beacon);
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    private void totalDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
            //Check its today dwell time vs trigger value
            mAnalyticsManager.computeTotalDwellTimeForBeacon(beacon, beaconInfo.getRegion());
            if (mAnalyticsManager.computeTotalDwellTimeForBeacon(beacon, beaconInfo.getRegion()) >= trigger.getTriggerValue()){
                displayContent(trigger,beacon);
            }
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    private void farDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
            //Check its today period far dwell time vs trigger value
            int farDwellTime = mAnalyticsManager.computeFarDwellTimeForBeacon(beacon, beaconInfo.getRegion());
            if (farDwellTime >= trigger.getTriggerValue()){
            	displayContent(trigger,beacon);
            }
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }

    private void nearDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
            //Check its today period near dwell time vs trigger value
            int nearDwellTime = mAnalyticsManager.computeNearDwellTimeForBeacon(beacon, beaconInfo.getRegion());
            if (nearDwellTime >= trigger.getTriggerValue()){
            	displayContent(trigger,beacon);
            }
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    
    private void immediateDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
        try{
            //Check its today period immediate dwell time vs trigger value
            int immediateDwellTime = mAnalyticsManager.computeImmediateDwellTimeForBeacon(beacon, beaconInfo.getRegion());
            if (immediateDwellTime >= trigger.getTriggerValue()){
            	displayContent(trigger,beacon);
            }
		}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    
    /**
     * Check Validity of content (could not be expired)
     */
    private void checkCouponsValidity(){
    	try{
	    	Date now = new Date();
	    	realm.beginTransaction();
		    //delete coupons which have expired
			final RealmResults<RCoupon> expiredCoupons = realm.where(RCoupon.class).lessThan("expires", now).findAll();		
			expiredCoupons.clear();
			realm.commitTransaction();
    	}
		catch (Exception e){
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			mLogException.trace(e);
		}
    }
    
    /**
     * Display contents to user
     */
    private void displayContent(Trigger trigger,IBeacon beacon){	
    	try{
	        //We check the expires date of coupons
			checkCouponsValidity();
			
			// checkCouponsValidity opens and commits its own write transaction, so it has to run
			// before this beginTransaction. Calling it after this line would start a transaction
			// inside an open one, which Realm rejects.
			realm.beginTransaction();
			RCoupon rCoupon = realm.where(RCoupon.class).equalTo("id", trigger.getCouponId().longValue()).findFirst();
			if (rCoupon == null){
				//RCoupon does not exist since it has been deleted (expired) 
				mLogContent.error("Coupon to display is invalid (null)");
			}
			else{ 	
				//Deliver the coupon
				Date now = new Date();
				boolean deliverCoupon = false;
				//if coupon is not delivered then the sdk has not delivered it before
				//if coupon date is already below the current date then we allow to send it
				if (rCoupon.isDelivered() == false && rCoupon.getNextDeliveryDate().compareTo(now) < 0){
					deliverCoupon = true;
				}
		    		
				if (deliverCoupon){
    				//Save coupon as delivered to not show it again
            		rCoupon.setDelivered(true);
            		//Send coupon to the apps
                    //Save coupons to display
                    ArrayList<Coupon> coupons = new ArrayList<Coupon>();					
                    Coupon coupon = new Coupon(rCoupon);
                    coupons.add(coupon);
                    
                    //Call Analytics before broadcast content
                    processContentEvent(trigger.getCouponId(),"coupon_event_type_sent",trigger.getId(),null,null);
                    broadcastContents(coupons, beacon);
                    
                    mLogContent.debug("Display coupon list size is : "+coupons.size()+" beacons: "+gson.toJson(beacon));
			     }
			}

			realm.commitTransaction();    	
    	}
		catch (Exception e){
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			mLogException.trace(e);
		}
    }
    
    private void broadcastContents(ArrayList<Coupon> coupons,IBeacon beacon){
    	//Send broadcast to apps based on the beacon that had activated 
        Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
        // Add extras to the bundle
        intent.putExtra("tags_type", "coupon_type");
        intent.putParcelableArrayListExtra("extra_coupons", coupons);
        intent.putExtra("extra_beacon",beacon);
        // Send broadcast
        mOnyxService.sendBroadcast(intent);
    }
    
    
   
    /**
     * CouponEvents (call metrics api)
     */
    public void processContentEvent(long contentId,String contentEvent,int triggerId,IBeacon beacon, IBeaconInfo beaconInfo){
    	try{
	        String couponEventName; //end content
	        // Any unrecognised event name is counted as "sent".
	        if(contentEvent.equals("coupon_event_type_opened")){
	            couponEventName = "opened"; 
	        }else if(contentEvent.equals("coupon_event_type_tapped")){
	            couponEventName = "tapped";
	        }else if(contentEvent.equals("coupon_event_type_sent")){
	            couponEventName = "sent";
	        }else{
	            couponEventName = "sent";
	        }
	        CouponMetrics couponMetrics;
	        //beacon may be null while sending analytics
	        if (beacon != null){
	        	couponMetrics = new CouponMetrics(contentId, couponEventName, beacon.getMajor(), beacon.getMinor(),beaconInfo.getRegion().getUniqueId());	
				mLogContent.trace("ContentManager process, event "+couponEventName+" | for beacon "+beacon.getMajor()+"/"+beacon.getMinor()+" from region "+beaconInfo.getRegion().getUniqueId());			
	        }
	        else{
	        	couponMetrics = new CouponMetrics(contentId, couponEventName);
		        // The trigger id is attached only to beacon-less "sent" events.
		        if(couponEventName.equals("sent")){
		            couponMetrics.setTriggerid(triggerId);
		        }
				mLogContent.trace("ContentManager process, event "+couponEventName);
	        }
	        
	        saveContentMetricsInCMS(couponMetrics);        
    	}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    
    //CouponMetrics events are sent each time a trigger is made or action done by the user in the coupon
    private void saveContentMetricsInCMS(final CouponMetrics couponMetrics){

    	try{
		    	final HashMap<String, CouponMetrics> couponMetricsWrapper = new HashMap<String, CouponMetrics>();
		    	couponMetricsWrapper.put("couponMetrics", couponMetrics);
		    	//Create the listener that will handle the response of the metrics endpoint
		    	final com.android.volley.Response.Listener<CouponMetricsResponse> couponMetricsListener = new com.android.volley.Response.Listener<CouponMetricsResponse>() {
					@Override
					public void onResponse(CouponMetricsResponse response) {
						if(response.couponMetrics.result){
		                    //Coupon metrics successfully sent                                  
		                    Coupon couponSent = mContentsHash.get(couponMetrics.getCouponId());
		                    if (couponSent != null){
		                        mLogContent.info("Coupon metrics successfully sent for coupon "+mContentsHash.get(Long.valueOf(couponMetrics.getCouponId())).name);
		                    }
		                }
					}
		        };
		        
		        com.android.volley.Response.ErrorListener metricsErrorListener = new com.android.volley.Response.ErrorListener() {
					private boolean retried;
					/**
					 * This code will run if got error response from the metrics request
					 */
			        @Override
			        public void onErrorResponse(VolleyError error) {		        	
			            // On a first 401 the same payload is posted again with the final flag set and
			            // this same listener. Every other error, a second 401 included, stores the
			            // metric locally for saveLocalContentMetricsInCMS.
			            if(!retried && error.networkResponse != null && error.networkResponse.statusCode == 401){
			                // HTTP Status Code: 401 Unauthorized 
			            	//Re-send the request once in case it has received a 401 error
			            	retried = true;
			            	mOnyxWebService.postCouponMetrics(gson.toJson(couponMetricsWrapper),couponMetricsListener,this,true);
			            }
			            else{
			                mEventsDb.createEvent(couponMetricsWrapper.get("couponMetrics"));
			            }
			            //under any error response, the service should know about them
			            mOnyxService.onErrorResponse(error);
			        }
			    };
		        //Send the metrics request to the CMS (metrics endpoint)
		        mOnyxWebService.postCouponMetrics(gson.toJson(couponMetricsWrapper),couponMetricsListener,metricsErrorListener,false);
    	}
		catch (Exception e){
			mLogException.trace(e);
		}    	
    }
    
    //sends the metrics saved locally after a failed request
    public void saveLocalContentMetricsInCMS(){

    	try{
			    ArrayList<EventEntity> events = mEventsDb.getAllEvents();
			    final HashMap<String, ArrayList<EventEntity>> eventsLog = new HashMap<String, ArrayList<EventEntity>>();
			    eventsLog.put("eventLog", events);
			    
			    // Nothing is posted when there are no stored events.
			    if( events != null && events.size() > 0){
			    	final com.android.volley.Response.Listener<EventLogResponse> eventsLogListener = new com.android.volley.Response.Listener<EventLogResponse>() {
						@Override
						public void onResponse(EventLogResponse response) {
							if(response.eventLog.result){
					            //Coupon metrics successfully sent                                  
								mLogContent.trace("Coupon metrics log successfully sent");
					            // let's delete events locally since these have been already sent to CMS
					            for(EventEntity event : eventsLog.get("eventLog")){
					                mEventsDb.deleteEvent(event.getDbid());
					            }
					            mLogContent.trace("Events deleted");
							}
							
						}
			        };
			        
			        com.android.volley.Response.ErrorListener metricsErrorListener = new com.android.volley.Response.ErrorListener() {
						private boolean retried;
						/**
						 * This code will run if got error response from the metrics request
						 */
				        @Override
				        public void onErrorResponse(VolleyError error) {		        	
				            // Unlike the single-metric path, a non-401 failure stores nothing new,
				            // because the events are already in the local db.
				            if(!retried && error.networkResponse != null && error.networkResponse.statusCode == 401){
				                // HTTP Status Code: 401 Unauthorized 
				            	//Re-send the request once in case it has received a 401 error
				            	retried = true;
				            	mOnyxWebService.postEventsLog(gson.toJson(eventsLog),eventsLogListener,this,true);
				            }
				            //under any error response, the service should know about them
				            mOnyxService.onErrorResponse(error);
				        }
				    };
			        //Send the metrics request to the CMS (metrics endpoint)
			        mOnyxWebService.postEventsLog(gson.toJson(eventsLog),eventsLogListener,metricsErrorListener,false);
			    }
    	}
		catch (Exception e){
			mLogException.trace(e);
		}    	
    }
    
    public void fetchCoupons(ArrayList<WelbeZo> beacons){
    	try{
	      //We check if there is already a content request going on
	        if (mIsContentRequestGoing){
	        	//Store any new beacons or previous ones that we hadn't notify because one request was going on
	        	for(WelbeZo beacon : beacons){
	        		// This deduplicates by WelbeZo.equals, so the same beacon reported several
	        		// times while a request is running is queued once.
	        		if (!mRequestBeaconQueue.contains(beacon)){
	        			mRequestBeaconQueue.add(beacon);
	        		}
	        	}
	        	mLogContent.trace("Content request is on-going. Current request queue is "+(mRequestBeaconQueue.size() > 10 ? " more than 10 beacons " : gson.toJson(mRequestBeaconQueue)));
	        }
	        else if (beacons != null && beacons.size() != 0){
	        	//Include beacons from the mRequestBeaconQueue (beacons that we had not notify due to request already on-going)
	        	ArrayList<WelbeZo> beaconsList = new ArrayList<WelbeZo>();
	        	// Queued beacons go first, then new ones not already present. The queue is only
	        	// sent with a later call that brings a non-empty list; the callbacks do not send
	        	// it.
	        	beaconsList.addAll(mRequestBeaconQueue);
	        	for (WelbeZo beacon : beacons){
	        		if (!beaconsList.contains(beacon)){
	        			beaconsList.add(beacon);
	        		}
	        	}
	        	mLogContent.trace("Request content for the following beacons "+(beaconsList.size() > 10 ? " more than 10 beacons" : gson.toJson(beaconsList)));
	        	// The queue is cleared before the request starts, so beacons arriving from now on
	        	// wait for the next request.
	        	mRequestBeaconQueue.clear();
	        	mIsContentRequestGoing = true;		       		        	
	            mWelbeZoApiManager.executeRequest(mContentApiManager.getContentForBeaconsRequest(beaconsList, contentForBeaconsListener));
	        }
    	}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
    
    public void fetchCoupons(List<IBeacon> beacons){
    	try{
	    	// Only UUID, major and minor are copied, which are the fields fetchCoupons uses for
	    	// deduplication.
	    	ArrayList<WelbeZo> beaconsList = new ArrayList<WelbeZo>();
			for(IBeacon beacon : beacons){
				WelbeZo welbeZo = new WelbeZo();
				welbeZo.uuid = beacon.getProximityUuid();
				welbeZo.major = beacon.getMajor();
				welbeZo.minor = beacon.getMinor();
				beaconsList.add(welbeZo);
			}
			fetchCoupons(beaconsList);
    	}
		catch (Exception e){
			mLogException.trace(e);
		}
    }
}
