/*
 * Runs the beacon SDK as a started Android service. Each start intent carries a numbered command,
 * and the matching case builds the collaborating managers on first use (serviceSetup) before
 * acting. Ranged beacon batches come in from the scanner, either as the registered RangeListener
 * or through the broadcast receiver, and go through onBeaconsRangedInRegion. That method keeps a
 * map from beacon to IBeaconInfo and drives content, analytics, location and BLE-health counters
 * from it. serviceSetup must run before any manager is touched, and initialize does account work
 * once unless forced by a network connection or Bluetooth turning on.
 */
package com.welbezo.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.interfaces.NetworkStateListener;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.Tag;
import com.welbezo.model.web.BeaconUUID;
import com.welbezo.receivers.NetworkStateReceiver;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.api.OnyxServerException;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.bluetooth.BleStackHealth;
import com.welbezo.service.bluetooth.BleStackHealthListener;
import com.welbezo.service.location.LocationManager;
import com.welbezo.service.logs.LogsManager;
import com.welbezo.utilities.Utilities;
import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.RangeListener;
import com.syvibex.utils.IBeaconUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The service passes itself as the range listener, Volley error listener, network listener and BLE
 * health listener. Returning START_STICKY lets the system restart it with a null intent, which
 * onStartCommand handles separately.
 */
public class SyviBex extends Service implements RangeListener, Response.ErrorListener, NetworkStateListener, BleStackHealthListener {

	/**
	 * This and the other manager fields below stay null until serviceSetup runs; onCreate does not
	 * set them.
	 */
	private IBeaconManager mIBeaconManager;

	private RegionsMonitor mRegionsMonitor;

	private WelbeZoManagerImpl mWelbeZoManager;

	private WelbeZoWebService mOnyxWebService;

	private WelbeZoApiManager mWelbeZoApiManager;

	private AnalyticsManager mAnalyticsManager;

	private BleManager mBleManager;

	private LocationManager mLocationManager;

	private AccountManager mAccountManager;

	private ContentManager mContentManager;

	private LogsManager mLogsManager;

	private BleStackHealth mBleStackHealth;

	private NetworkStateReceiver mNetworkStateReceiver;

	/**
	 * Used only to render beacons and UUID lists into log lines.
	 */
	private Gson gson = new Gson();

	// Used to track if the SDK is initialized (account info)
	private boolean isSDKInitialized = false;

	// Used to track the state of the network
	private boolean isNetworkConnected = false;

	// Map containing the beacons found nearby and their associated information
	private Map<IBeacon, IBeaconInfo> mBeaconMap = new HashMap<IBeacon, IBeaconInfo>();

	// Used for determining when it's time to check if existing beacons were seen
	// recently
	private long lastBeaconsCheck = new Date().getTime();

	// Time between checks if existing beacons were seen recently
	private final int BEACONS_CHECK_INTERVAL = 30;

	// Time interval until a beacon without activity is deleted from map
	private final int BEACON_UNSEEN_PERIOD = 10;

	/**
	 * Handed to RegionsMonitor in serviceSetup. Only a region exit sends visit data; a region
	 * entry is just logged.
	 */
	private RegionsListener regionsListener = new RegionsListener() {

		@Override
		public void onExitRegion(Region region) {

			mLogBeaconsActivity.info("Exit region " + region.getUniqueId());
			mAnalyticsManager.sendVisitData(region);
		}

		@Override
		public void onEnterRegion(Region region) {

			mLogBeaconsActivity.info("Enter region " + region.getUniqueId());
		}

		@Override
		public void onEnterTag(Tag tag) {

			mLogBeaconsActivity.info("Enter tag zone " + tag);
			// Tag zones trigger content by tag id alone; the Tag object itself is not passed on.
			mContentManager.entryTriggerForTag(tag.id);
		}

		@Override
		public void onExitTag(Tag tag) {

			mLogBeaconsActivity.info("Exit tag zone " + tag);
			mContentManager.exitTriggerForTag(tag.id);
		}
	};

	/**
	 * Read and written only through the accessors below; nothing in this class registers the
	 * receiver itself or sets this flag.
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Unpacks a beacon list and region from broadcast extras and feeds the same pipeline as the
	 * direct RangeListener callback.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLogBeaconsActivity.trace("Beacons received in SDK in BroadcastReceiver");
			ArrayList<IBeacon> beacons = intent.getParcelableArrayListExtra("extra_ibeacons");
			Region region = intent.getParcelableExtra("extra_region");
			// A missing beacon list is dropped, but a missing region still reaches
			// onBeaconsRangedInRegion as null.
			if (beacons != null) {
				onBeaconsRangedInRegion(beacons, region);
			}
		}
	};

	private Logger mLogBeaconsActivity;

	private Logger mLogSDKFlow;

	private SyviBexPersistance mSyviBexPersistance;

	/**
	 * Sets up only the loggers and persistence. serviceSetup later reads the authentication mode
	 * from mSyviBexPersistance, so it must exist before any command is handled.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		mLogBeaconsActivity = OnyxLogger.getLogger("BeaconActivity", this);
		mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", this);
		mSyviBexPersistance = new SyviBexPersistance(this);
		mLogSDKFlow.info("SyviBex -> SDK Service initialized (onCreate)");
		Utilities.logDeviceInfo(mLogSDKFlow, this);
	}

	/**
	 * Started-only service; binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	/**
	 * Returns the live map field itself, so lookups and changes by callers act on the same entries
	 * this service updates and evicts.
	 */
	public Map<IBeacon, IBeaconInfo> getBeaconMap() {

		return mBeaconMap;
	}

	public boolean isBeaconReceiverRegistered() {
		return isReceiverRegistered;
	}

	public void setBeaconReceiver(boolean isReceiverRegistered) {
		this.isReceiverRegistered = isReceiverRegistered;
	}

	public BroadcastReceiver getBeaconReceiver() {
		return receiver;
	}

	/**
	 * Replaces what getBeaconReceiver returns; the replacement need not route into
	 * onBeaconsRangedInRegion.
	 */
	public void setReceiver(BroadcastReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onTrimMemory(int level) {
		mLogSDKFlow.info("Memory level is " + level);
	}

	/**
	 * Every manager used here is set only by serviceSetup, so teardown relies on at least one
	 * command or restart having run it.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		mLogSDKFlow.info("SyviBex -> SDK Service is destroyed");
		mBleManager.unregisterBluetoothReceiver();
		mIBeaconManager.removeRangeListener(this);
		mIBeaconManager.unBind(this);
		// Pairs with the two registerReceiver calls in serviceSetup.
		unregisterReceiver(mNetworkStateReceiver);
		unregisterReceiver(mLocationManager.getGeofenceEventsReceiver());
		// Cancels queued web requests so their callbacks do not fire into a destroyed service.
		mOnyxWebService.cancelAllRequests();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent is the sticky restart path, handled in the else branch below.
		if (null != intent) {
			// Get which command was sent to the service
			if (intent.hasExtra("extra_action")) {
				// An intent without extra_action is ignored entirely, with no setup done.
				int command = intent.getIntExtra("extra_action", 0);
				intent.getParcelableArrayListExtra("extra_ibeacons");
				// Each case logs and swallows any exception, so one failing command never stops
				// the service or affects later commands.
				switch (command) {
				case WelbeZoManagerImpl.IN_FOREGROUND:

					try {

						mLogSDKFlow.info("Service command -> Go in foreground");
						serviceSetup();
						// The rebind flag is handed to the account manager before initialize;
						// initialize does its account work only on its first call.
						boolean rebindScanner = intent.getBooleanExtra("service_scanner_rebind", false);
						mAccountManager.setRebindScanner(rebindScanner);
						initialize(false);
						mIBeaconManager.toForeground(SyviBex.this);
					} catch (Exception e) {
						mLogSDKFlow.error("Command in foreground: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.IN_BACKGROUND:

					try {
						mLogSDKFlow.info("Service command -> Go in background");
						serviceSetup();
						initialize(false);
						// Flushes local content metrics before the scanner switches to background
						// mode, on every background command and not just the first.
						mContentManager.saveLocalContentMetricsInCMS();
						mIBeaconManager.toBackground(SyviBex.this);
					} catch (Exception e) {
						mLogSDKFlow.error("Command in background: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.USER_PROFILE:

					try {
						mLogSDKFlow.info("Service command -> Send user profile");
						serviceSetup();
						String userProfile = intent.getStringExtra("profile_info");
						mAccountManager.sendGenericUserProfile(userProfile);
					} catch (Exception e) {
						mLogSDKFlow.error("Command user profile " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.LOGS:

					try {
						mLogSDKFlow.info("Service command -> Send logs");
						serviceSetup();
						String senderName = intent.getStringExtra("logs_sender_name");
						// Builds "<external storage>/<package name>/" as the folder holding
						// logFile.log.
						String absolutePath = Environment.getExternalStorageDirectory() + File.separator + getPackageName() + "/";
						mLogsManager.sendLogs(absolutePath, "logFile.log", senderName);
					} catch (Exception e) {
						mLogSDKFlow.error("Command logs: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.COUPON_EVENT:

					try {
						mLogSDKFlow.info("Service command -> Register coupon event");
						serviceSetup();
						// The long id is narrowed to int here, while DELETE_COUPON keeps it as
						// long. A missing id stays -1 either way.
						int couponId = (int) intent.getLongExtra("coupon_id", -1);
						String eventName = intent.getStringExtra("coupon_event_name");
						// Picks one beacon from the current map; when the map yields none, both
						// the beacon and its info are passed as null.
						IBeacon nearbyBeacon = Utilities.findNearbyBeacon(getBeaconMap());
						IBeaconInfo beaconInfo = nearbyBeacon == null ? null : mBeaconMap.get(nearbyBeacon);
						mContentManager. processContentEvent(couponId, eventName, -1, nearbyBeacon, beaconInfo);
					} catch (Exception e) {
						mLogSDKFlow.error("Command coupon event: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.DELETE_COUPON:

					try {
						mLogSDKFlow.info("Service command -> Delete coupon");
						serviceSetup();
						long couponId = intent.getLongExtra("coupon_id", -1);
						// A missing inactive_time defaults to 0.
						int deletionTime = intent.getIntExtra("inactive_time", 0);
						mContentManager.deleteContents(couponId, deletionTime);
					} catch (Exception e) {
						mLogSDKFlow.error("Command delete coupon: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.BEACON_BUZZ:

					try {
						mLogSDKFlow.info("Service command -> Beacon buzz");
						serviceSetup();
						String beaconAddress = intent.getStringExtra("beacon_address");
						// Only beacons still in the map can be found; after eviction by
						// checkForUnseenBeacons the lookup yields null, which is logged and then
						// skipped.
						IBeacon beacon = Utilities.findBeaconByAddress(beaconAddress, getBeaconMap());
						mLogSDKFlow.info("Beacon to buzz is " + gson.toJson(beacon));
						if (beacon != null) {
							mBleManager.makeBeaconBuzz(beacon);
						}
					} catch (Exception e) {
						mLogSDKFlow.error("Command beacon buzz: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.START_SCAN:

					try {
						mLogSDKFlow.info("Service command -> Start scan for beacons");
						serviceSetup();
						// Scans started by command never rebind the scanner.
						boolean rebindScanner = false;
						registerProximityUUDIDs(rebindScanner);
					} catch (Exception e) {
						mLogSDKFlow.error("Command start scan: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.STOP_SCAN:

					try {
						mLogSDKFlow.info("Service command -> Stop scan for beacons");
						serviceSetup();
						unregisterProximityUUIDs();
					} catch (Exception e) {
						mLogSDKFlow.error("Command stop scan: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.LOCATION_TRACKING:

					try {
						mLogSDKFlow.info("Service command -> Set location tracking status");
						serviceSetup();
						// A missing extra reads as false, so it turns tracking off rather than
						// leaving it unchanged.
						Boolean locationTrackingEnabled = intent.getBooleanExtra("location_tracking_flag", false);
						mLocationManager.setLocationTrackingEnabled(locationTrackingEnabled);
					} catch (Exception e) {
						mLogSDKFlow.error("Command location tracker: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.RESTART_LOCATION_TRACKING:

					try {
						mLogSDKFlow.info("Service command -> Restart location tracking");
						serviceSetup();
						mLocationManager.clearAllData();
					} catch (Exception e) {
						mLogSDKFlow.error("Command restart location tracking: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.BACKGROUND_BETWEEN_SCAN_PERIOD:

					try {
						mLogSDKFlow.info("Service command -> Set between scans period");
						serviceSetup();
						// Falls back to 5000 when the extra is missing.
						long period = intent.getLongExtra("background_between_scan_period", 5000);
						mIBeaconManager.setBackgroundBetweenScanPeriod(period);
					} catch (Exception e) {
						mLogSDKFlow.error("Command background between scan period: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.PUSH_DEVICE_TOKEN:

					try {
						mLogSDKFlow.info("Service command -> Register device token for push");
						serviceSetup();
						String deviceToken = intent.getStringExtra("gcm_id");
						String bmxDeviceId = intent.getStringExtra("bluemix_device_id");
						mAccountManager.sendPushDeviceId(deviceToken, bmxDeviceId);
					} catch (Exception e) {
						mLogSDKFlow.error("Command push device token: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.GEOFENCING:

					try {
						mLogSDKFlow.info("Service command -> Set geofencing status");
						serviceSetup();
						Boolean enable = intent.getBooleanExtra("geofencing_enable", false);
						mLocationManager.setGeofencingEnabled(enable);
					} catch (Exception e) {
						mLogSDKFlow.error("Command geofencing: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.SET_AUTHENTICATION_PIN:

					try {
						// Stores the extra data first because setupWebServiceCredentials reads it
						// back from persistence, not from the intent.
						serviceSetup();
						String authenticationExtraData = intent.getStringExtra("authentication_extra_data");
						mSyviBexPersistance.storeAuthenticationExtraData(authenticationExtraData);
						setupWebServiceCredentials();
					} catch (Exception e) {
						mLogSDKFlow.error("Command set authentication pin: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.BEACON_BUZZ_EXT:

					try {
						mLogSDKFlow.info("Service command -> Beacon buzz custom");
						serviceSetup();
						String beaconAddress = intent.getStringExtra("beacon_address");
						IBeacon beacon = Utilities.findBeaconByAddress(beaconAddress, getBeaconMap());
						byte[] pattern = intent.getByteArrayExtra("buzz_pattern");
						mLogSDKFlow.info("Beacon to buzz is " + gson.toJson(beacon));
						if (beacon != null) {
							mBleManager.makeBeaconBuzz(beacon, pattern);
						}
					} catch (Exception e) {
						mLogSDKFlow.error("Command beacon buzz extended: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.INIT:

					try {
						mLogSDKFlow.info("Service command -> Initialization");
						// The mode is stored before serviceSetup because setup reads it from
						// persistence. If every manager already exists, setup returns at once and
						// the new mode does not reach the existing web clients.
						AuthenticationMode authenticationMode = (AuthenticationMode) intent.getSerializableExtra("authentication_mode");
						mSyviBexPersistance.storeAuthenticationMode(authenticationMode);
						serviceSetup();
					} catch (Exception e) {
						mLogSDKFlow.error("Command init: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.PIN_LOG_OUT:

					try {
						mLogSDKFlow.info("Service command -> Log out from pin based authentication");
						serviceSetup();
						mOnyxWebService.pinLogOut();
					} catch (Exception e) {
						mLogSDKFlow.error("Command pin log out: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.TAGS_FILTER:

					try {
						mLogSDKFlow.info("Command tags filter");
						serviceSetup();
						// A missing extra passes null to setTagsFilter.
						ArrayList<Tag> tagsList = intent.getParcelableArrayListExtra("tags_list");
						mContentManager.setTagsFilter(tagsList);
					} catch (Exception e) {
						mLogSDKFlow.error("Command tags filter: " + e.getMessage());
					}
					break;
				case WelbeZoManagerImpl.GET_TAGS:

					try {
						mLogSDKFlow.info("Command get tags");
						serviceSetup();
						mAccountManager.retrieveTags();
					} catch (Exception e) {
						mLogSDKFlow.error("Command get tags: " + e.getMessage());
					}
					break;
				default:
					break;
				}
			}
		} else {

			// After a system restart nothing is in memory. Managers are rebuilt, stored PIN
			// credentials reapplied, the account initialized, and the scanner put into background
			// mode.
			serviceSetup();
			setupWebServiceCredentials();
			initialize(false);
			mIBeaconManager.toBackground(SyviBex.this);
		}

		return Service.START_STICKY;
	}

	/**
	 * Only PIN_BASED mode pushes the stored extra data to both web clients; any other mode leaves
	 * them as they are.
	 */
	private void setupWebServiceCredentials() {
		String authenticationExtraData = mSyviBexPersistance.loadAuthenticationExtraData();
		AuthenticationMode authenticationMode = mSyviBexPersistance.loadAuthenticationMode();
		if (authenticationMode == AuthenticationMode.PIN_BASED) {
			mOnyxWebService.setAuthenticationExtraData(authenticationExtraData);
			mWelbeZoApiManager.setAuthExtraData(authenticationExtraData);
		}
	}

	/**
	 * If any one field is null, every manager is fetched and wired again and both receivers are
	 * registered again. Order matters: the web services come first because most managers take them
	 * as constructor arguments.
	 */
	private void serviceSetup() {
		if (mIBeaconManager == null || mOnyxWebService == null || mRegionsMonitor == null
			|| mWelbeZoManager == null || mAnalyticsManager == null || mBleManager == null
			|| mLocationManager == null || mAccountManager == null || mContentManager == null
			|| mLogsManager == null || mNetworkStateReceiver == null || mWelbeZoApiManager == null
			|| mAccountManager == null || mBleStackHealth == null) {
			AuthenticationMode authenticationMode = mSyviBexPersistance.loadAuthenticationMode();
			mLogSDKFlow.info("Setup service. With authenticate mode " + authenticationMode.toString());
			mIBeaconManager = IBeaconApplication.getIBeaconManager(getApplicationContext());
			mWelbeZoApiManager = WelbeZoApiManager.getInstance(this, authenticationMode);
			mOnyxWebService = WelbeZoWebService.getInstance(this);
			mOnyxWebService.setAuthenticationMode(authenticationMode);
			// The anonymous regionsListener is what turns region and tag events into analytics and
			// content triggers.
			mRegionsMonitor = RegionsMonitor.getInstance(regionsListener, this);
			mWelbeZoManager = WelbeZoManagerImpl.getInstance(this);
			mBleManager = BleManager.getInstance(this, mOnyxWebService);
			mBleManager.registerBluetoothReceiver();
			mContentManager = ContentManager.getInstance(this, mOnyxWebService, mBleManager, mWelbeZoApiManager);
			mAccountManager = AccountManager.getInstance(mRegionsMonitor, this, mOnyxWebService, mWelbeZoManager, mWelbeZoApiManager);
			mAnalyticsManager = AnalyticsManager.getInstance(this, mOnyxWebService, mAccountManager);
			mLocationManager = LocationManager.getInstance(this, mOnyxWebService, this);
			mLogsManager = LogsManager.getInstance(this, mOnyxWebService);
			mNetworkStateReceiver = NetworkStateReceiver.getInstance(this);
			mBleStackHealth = BleStackHealth.getInstance(this);
			// The service itself receives the BLE health events handled in onBleStackEvent.
			mBleStackHealth.setBleStackHealthListener(this);
			// Set through setters because ContentManager is created before the account and
			// analytics managers exist.
			mContentManager.setAccountManager(mAccountManager);
			mContentManager.setAnalyticsManager(mAnalyticsManager);
			registerReceiver(mNetworkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			IntentFilter geofenceFilter=new IntentFilter();
			// Actions are prefixed with the package name, e.g. for package com.example.app the
			// enter action is "com.example.app.geofence.transition.enter".
			geofenceFilter.addAction(getPackageName()+".geofence.transition.enter");
			geofenceFilter.addAction(getPackageName()+".geofence.transition.exit");
			geofenceFilter.addAction(getPackageName()+".geofence.transition.dwell");
			registerReceiver(mLocationManager.getGeofenceEventsReceiver(), geofenceFilter );
		}
	}

	/**
	 * isSDKInitialized is set only after all three calls succeed. If one throws, the flag stays
	 * false and the next command or callback retries the whole sequence.
	 */
	private void initialize(boolean forceInit) {
		mLogSDKFlow.info("Initialize SDK flow. Is initialized " + isSDKInitialized);
		if (!isSDKInitialized || forceInit) {
			mAccountManager.initialize();
			mAccountManager.getAccountData();
			mContentManager.saveLocalContentMetricsInCMS();
			isSDKInitialized = true;
		}
	}

	public void registerProximityUUDIDs(boolean rebindScanner) {
		// With Bluetooth off nothing is registered; onBluetoothStateChanged calls this again when
		// the adapter turns on.
		if (mBleManager.isBluetoothTurnedOn()) {
			mLogSDKFlow.info("Register scanner to listen for the following UUIDs " + gson.toJson(mAccountManager.getProximityUUIDList()));
			mIBeaconManager.addRangeListener(this);
			mIBeaconManager.bind(this, rebindScanner);
			try {
				// Every currently ranged region is stopped first, so repeated calls replace the
				// region set with one region per account UUID instead of adding to it.
				for (Region region : mIBeaconManager.getRangedRegions()) {
					mIBeaconManager.stopRangingBeaconsInRegion(region);
				}
				for (BeaconUUID beaconUUDIS : mAccountManager.getProximityUUIDList()) {
					// Each UUID identifier is used for both the first and second Region arguments,
					// with null for the last two.
					Region mEventRegion = new Region(beaconUUDIS.identifier, beaconUUDIS.identifier, null, null);
					mIBeaconManager.startRangingBeaconsInRegion(mEventRegion);
				}
			} catch (Exception e) {
				// Errors are logged, not rethrown; a failure partway leaves only the regions
				// started so far being ranged.
				mLogSDKFlow.error("Exception " + e.getMessage() + " in registerProximityUUDIDs");
			}
		}
	}

	/**
	 * Stops ranging and detaches the listener but does not unbind the scanner; only onDestroy
	 * unbinds.
	 */
	public void unregisterProximityUUIDs() {
		mLogSDKFlow.info("Unregister scanner from the following UUIDs list with size : " + mIBeaconManager.getRangedRegions().size());
		for (Region region : mIBeaconManager.getRangedRegions()) {
			mIBeaconManager.stopRangingBeaconsInRegion(region);
		}
		mIBeaconManager.removeRangeListener(this);
	}

	@Override
	public void onBeaconsRangedInRegion(List<IBeacon> beaconsList, Region region) {

		try {
			// log info about beacons nearby. If none found, then maybe the Bluetooth stack should be restarted
			if (beaconsList.size() == 0) {
				mLogBeaconsActivity.warn("No beacons found nearby. If this continues to happen, probably the bluetooth stack crashed and a restart is needed.");
				mBleStackHealth.incrementEmptyScanCounter();
			} else {
				mBleStackHealth.resetEmptyScanCounter();
			}
			// The full list is printed only below 10 beacons, to keep trace lines bounded.
			mLogBeaconsActivity.trace("No of beacons found nearby is " + beaconsList.size() + " -> " + (beaconsList.size() < 10 ? beaconsList.toString() : " more than 10 beacons "));

			// update region activity
			mRegionsMonitor.updateRegionActivity(region, beaconsList);

			// One timestamp is shared by every beacon in the batch, for last-seen, first-found and
			// throttle times alike.
			long timeFound = new Date().getTime();
			if (beaconsList.size() > 0) {
				// update last beacon timing for region
				mAnalyticsManager.updateBeaconsTimingsForRegion(region, beaconsList);

				// put beacons to for last seen beacons for region location
				mLocationManager.lastSeenBeacons(beaconsList, region);

				// create list of beacons belonging to the current account
				ArrayList<IBeacon> beaconsToBeFetched = new ArrayList<IBeacon>();
				ArrayList<IBeacon> myBeacons = mAccountManager.beaconsFromMyAccount(beaconsList);

				for (IBeacon iBeacon : myBeacons) {
					if (getBeaconMap().get(iBeacon) == null) {
						mLogBeaconsActivity.trace("New beacon found " + iBeacon.getMajor() + "/" + iBeacon.getMinor());
						// First sighting: proximity is recorded only for a valid RSSI, and the
						// beacon is always queued for fetching, whatever its RSSI.
						IBeaconInfo iBeaconInfo = new IBeaconInfo(region, timeFound);
						// verifiy rssi. if error case, rssi == LOLLIPOP_INVALID_RSSI
						if (iBeacon.getRssi() != IBeaconUtils.LOLLIPOP_INVALID_RSSI) {
							iBeaconInfo.setProximity(iBeacon.getProximity());
						}
						iBeaconInfo.setLastSeenTime(timeFound);
						iBeaconInfo.setBeacon(iBeacon);
						getBeaconMap().put(iBeacon, iBeaconInfo);
						// send the information about this beacon for content and analytics purposes
						beaconsToBeFetched.add(iBeacon.clone());

						// verifiy rssi
						if (iBeacon.getRssi() != IBeaconUtils.LOLLIPOP_INVALID_RSSI) {
							// For a new beacon, only a valid RSSI fires a proximity change; an
							// invalid one counts toward the BLE health check instead.
							mContentManager.onBeaconChangedProximity(iBeacon, iBeaconInfo);
						} else {
							mBleStackHealth.incrementInvalidRssiBeaconCounter();
						}

						// Called on every sighting, new or known, after any proximity update.
						mContentManager.onBeaconDetected(iBeacon, iBeaconInfo);
					} else {
						// update beacon activity
						IBeaconInfo iBeaconInfo = getBeaconMap().get(iBeacon);
						iBeaconInfo.setLastSeenTime(timeFound);

						// verify if rssi is valid
						if (iBeacon.getRssi() != IBeaconUtils.LOLLIPOP_INVALID_RSSI) {
							iBeaconInfo.setProximity(iBeacon.getProximity());
						} else {
							mBleStackHealth.incrementInvalidRssiBeaconCounter();
						}

						// send the information about this beacon for content and analytics purposes
						if (timeFound - iBeaconInfo.getLastContentRequestedTime() >= iBeaconInfo.getDelay() * 1000) {
							beaconsToBeFetched.add(iBeacon.clone());
							iBeaconInfo.setLastContentRequestedTime(timeFound);
						}

						// Checked after the proximity update above. Realtime analytics are sent
						// only on a transition, never on a plain sighting.
						if (iBeaconInfo.hasTransitioned()) {

							mContentManager.onBeaconChangedProximity(iBeacon, iBeaconInfo);

							if (iBeaconInfo.isRealtime()) {
								mAnalyticsManager.sendRealTimeDataForBeacon(iBeacon, region);
							}
						}
						mContentManager.onBeaconDetected(iBeacon, iBeaconInfo);
					}
				}

				// fetch coupons for the collected beacons when coupons are enabled
				if (mWelbeZoManager.isCouponEnabled()) {
					mContentManager.fetchCoupons(beaconsToBeFetched);
				}

				// provide details of beacons in the app for working with onyx beacon api
				if (mWelbeZoManager.isAPIEnabled()) {
					Intent beaconsIntent = new Intent(getPackageName() + ".content");
					beaconsIntent.putExtra("tags_type", "beacon_type");
					// The broadcast carries the whole ranged list, not just account beacons. The
					// cast needs an ArrayList, which the broadcast receiver path supplies.
					beaconsIntent.putParcelableArrayListExtra("extra_ibeacons", (ArrayList<IBeacon>) beaconsList);
					sendBroadcast(beaconsIntent);
				}
			}

			// check for beacons that have not been seen for a long time
			cleanUpBeaconsMap();
		} catch (Exception e) {
			// An exception stops the rest of the batch, including the cleanup step, and is only
			// logged.
			mLogSDKFlow.error("Exception in onBeaconsRangedInRegion ", e);
		}
	}

	/**
	 * Checks whether beacons have been seen for a long period of time and
	 * removes them from the map
	 */
	private void cleanUpBeaconsMap() {

		long now = new Date().getTime();
		// Throttles the sweep to more than 30 s apart. A beacon gone after t=0 is unseen past 10
		// s, but the sweep only removes it at the next check after that, up to about 40 s later
		// and only if a batch arrives.
		if (now - lastBeaconsCheck > BEACONS_CHECK_INTERVAL * 1000) {
			checkForUnseenBeacons();
			lastBeaconsCheck = now;
		}
	}

	/**
	 * Removal uses the iterator so the map can shrink while it is being walked. ContentManager is
	 * told about each beacon before its entry is removed.
	 */
	public void checkForUnseenBeacons() {
		Iterator<Map.Entry<IBeacon, IBeaconInfo>> iter = mBeaconMap.entrySet().iterator();
		long now = new Date().getTime();
		while (iter.hasNext()) {
			Map.Entry<IBeacon, IBeaconInfo> entry = iter.next();
			IBeacon tempBeacon = entry.getKey();
			IBeaconInfo beaconInfo = entry.getValue();
			// Strictly greater: a beacon last seen exactly 10000 ms ago is kept until the next
			// sweep.
			if (now - beaconInfo.getLastSeenTime() > BEACON_UNSEEN_PERIOD * 1000) {
				mContentManager.onBeaconUnseen(tempBeacon, beaconInfo);
				iter.remove();
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {

		volleyError.printStackTrace();
		Exception exception = null;
		if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
			// A server body is decoded with the platform default charset and wrapped; without one,
			// the Volley error itself is passed on.
			exception = new OnyxServerException(new String(volleyError.networkResponse.data));
		} else {
			exception = volleyError;
		}
		onError(-5, exception);
	}

	public void onError(int errorCode, Exception exception) {

	}

	@Override
	public void onNetworkConnected() {

		// Stored location data is sent first, then the flag is set, then a forced initialize
		// reloads account data and flushes content metrics again.
		mLogSDKFlow.info("Network connected.");
		mLocationManager.sendStoredLocationInformation();
		isNetworkConnected = true;
		boolean FORCE_INIT = true;
		initialize(FORCE_INIT);
	}

	@Override
	public void onNetworkDisconnected() {

		mLogSDKFlow.warn("Network disconnected.");
		isNetworkConnected = false;
	}

	@Override
	public void onBleStackEvent(int bleStackEvent) {
		// Each event kind is passed back to BleStackHealth's matching trigger method; unknown
		// codes are ignored.
		switch (bleStackEvent) {
		case BleStackHealth.BLE_EVENT_EMPTY_SCANS:
			mLogSDKFlow.error("Many empty scans occured in a short time. Possible due to a bluetooth stack crash. Event triggered.");
			mBleStackHealth.triggerEmptyScansEvent();
			break;

		case BleStackHealth.BLE_EVENT_INVALID_RSSI:
			mLogSDKFlow.error("Many beacons with invalid rssi received in a short time. Event triggered.");
			mBleStackHealth.triggerInvalidRssiEvent();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBluetoothStateChanged(int state) {
		switch (state) {
		// With the network up, a forced initialize reloads account data. Without it, scanning
		// restarts with the UUID list already held.
		case BluetoothAdapter.STATE_ON:
			mLogSDKFlow.info("Bluetooth state changed to ON");
			if (isNetworkConnected()) {
				mLogSDKFlow.info("Re-initialize sdk. Network + Bluetooth ON");
				boolean FORCE_INIT = true;
				initialize(FORCE_INIT);
			} else {
				mLogSDKFlow.info("Start scanner. Bluetooth ON. Network OFF");
				boolean REBIND_SCANNER = false;
				registerProximityUUDIDs(REBIND_SCANNER);
			}
			break;

		// Ranging stops, but the beacon map is kept; its entries are only evicted by later batches
		// after Bluetooth returns.
		case BluetoothAdapter.STATE_OFF:
			mLogSDKFlow.info("Bluetooth state changed to OFF");
			unregisterProximityUUIDs();
			break;

		default:
			break;
		}

	}

	/**
	 * Stays false until the first connected callback, so a Bluetooth ON before any network event
	 * takes the scan-only path.
	 */
	public boolean isNetworkConnected() {
		return isNetworkConnected;
	}
}
