/*
 * Singleton front end that turns each public call into a command for the SyviBex service: it
 * builds an explicit Intent naming SyviBex, puts an action code under EXTRA_ACTION plus that
 * command's extras, and hands it to startService on the application context. Coupon and API modes
 * are not sent; they are kept in the default shared preferences, and the foreground flag lives
 * only in this object. isBluetoothAvailable and enableBluetooth use the Android Bluetooth APIs
 * directly instead.
 */
package com.welbezo.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welbezo.WelbeZoManager;
import com.welbezo.model.Tag;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.syvibex.IBeacon;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class acts as a front, providing a public interface to be used and communicate with
 * the Onyx Beacon Service.
 *
 */
public class WelbeZoManagerImpl implements
		WelbeZoManager {

	/**
	 * Most commands are sent to SyviBex as intents carrying an EXTRA_ACTION code. The
	 * extra key strings used here have to match the ones the service reads.
	 */
	public static final String TAG = "WelbeZoManagerImpl";

	/**
	 * Preference keys; each setter writes with apply() and the matching getter reads back with a
	 * default of false, so a mode never set counts as off.
	 */
	public static final String KEY_COUPON_ENABLED = "coupon_mode";
	public static final String KEY_API_ENABLED = "api_mode";
    public static final String KEY_TAG_ENABLED = "tag_mode";

    // action "types"
	public static final int IN_FOREGROUND = 1;
	/**
	 * Values are distinct, including 15, which BACKGROUND_BETWEEN_SCAN_PERIOD also serves as an
	 * action code; a new code must avoid all of them.
	 */
	public static final int IN_BACKGROUND = 4;
	public static final int USER_PROFILE = 5;
	public static final int LOGS = 6;
	public static final int COUPON_EVENT = 7;
	public static final int DELETE_COUPON = 8;
	public static final int BEACON_BUZZ = 9;
    public static final int BEACON_BUZZ_EXT = 20;
    public static final int START_SCAN = 10;
    public static final int STOP_SCAN = 11;
	public static final int LOCATION_TRACKING = 12;
    public static final int RESTART_LOCATION_TRACKING = 13;
    public static final int PUSH_DEVICE_TOKEN = 16;
    public static final int GEOFENCING = 17;
    public static final int SET_AUTHENTICATION_PIN = 19;
    public static final int INIT = 21;
    public static final int PIN_LOG_OUT = 22;
    public static final int TAGS_FILTER = 23;
    public static final int GET_TAGS = 24;

    // service extras
    public static final String EXTRA_ACTION = "extra_action";

    // background between scan period
    public static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 15;

    /**
     * Created by the first getInstance call and then reused; the context passed on later calls is
     * ignored.
     */
    private static WelbeZoManagerImpl sInstance;
    private SharedPreferences mPreferences;
    private Context mContext;

	/**
	 * Held only in memory, so it starts false for every new instance.
	 */
	private boolean mIsInForeground = false;

    private Logger mLogException = Logger.getLogger(WelbeZoManagerImpl.class);

	private WelbeZoManagerImpl(Context context) {
        // The application context is kept so this long-lived singleton does not hold on to a
        // caller's activity; it is also the target of every startService call.
        mContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns a WelbeZoManagerImpl instance
	 * @param context The context pertaining to the caller.
	 */
	public static WelbeZoManagerImpl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WelbeZoManagerImpl(context);
		}
		return sInstance;
	}

	@Override
    public void initSDK(AuthenticationMode authMode)
    {
        try {
            // Carries the chosen AuthenticationMode under authentication_mode with action INIT;
            // any exception is only traced, so the caller learns nothing of a failure.
            Intent intent = new Intent(mContext, SyviBex.class);
            intent.putExtra(EXTRA_ACTION, INIT);
            intent.putExtra("authentication_mode", authMode);
            mContext.startService(intent);
        } catch (Exception e) {
            mLogException.trace(e);
        }
    }

    /**
     * Sends IN_FOREGROUND with service_scanner_rebind set to false and returns true once
     * startService returns, false if it threw; setForegroundMode stores this result as the new
     * mode.
     */
    protected boolean init()
	{
        try {
            Intent intent = new Intent(mContext, SyviBex.class);
            intent.putExtra(EXTRA_ACTION, IN_FOREGROUND);
            intent.putExtra("service_scanner_rebind", false);
            mContext.startService(intent);
            return true;
        } catch (Exception e) {
            mLogException.trace(e);
            return false;
        }
	}

	@Override
	public boolean isBluetoothAvailable() {

        // Stays false unless the device has the BLE feature, an adapter exists and it is enabled;
        // an exception is traced and also yields false.
        boolean isBleAvailable = false;
        try {
            // Use this check to determine whether BLE is supported on the device.  Then you can
            // selectively disable BLE-related features.
            if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
                // BluetoothAdapter through BluetoothManager.
                final BluetoothManager mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

                // Checks if Bluetooth is supported on the device and enabled.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                {
                    isBleAvailable = true;
                }
            }
        } catch (Exception e) {
            mLogException.trace(e);
        }

        return isBleAvailable;
	}

	@Override
	public void enableBluetooth() {
        try {
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The new-task flag is required because mContext is the application context, not an
            // activity; the request only asks the user, so Bluetooth may still be off afterwards.
            bluetoothIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(bluetoothIntent);
        } catch (Exception e) {
            mLogException.trace(e);
        }
	}

	@Override
	public void logOut() {
        try {
            Intent intent = new Intent(mContext, SyviBex.class);
            intent.putExtra(EXTRA_ACTION, PIN_LOG_OUT);
            mContext.startService(intent);
        } catch (Exception e) {
            mLogException.trace(e);
        }
	}

	@Override
	public void setCouponEnabled(boolean enabledMode) {
		// apply() updates the in-memory preferences at once and writes to disk later, so
		// isCouponEnabled sees the new value right away.
		mPreferences.edit().putBoolean(KEY_COUPON_ENABLED, enabledMode).apply();
	}

    @Override
    public void getTags() {
        try {
            Intent intent = new Intent(mContext, SyviBex.class);
            intent.putExtra(EXTRA_ACTION, GET_TAGS);
            mContext.startService(intent);
        } catch (Exception e) {
            mLogException.trace(e);
        }
    }

	@Override
	public void stopScan() {
        // This and every later command method have no try block, so an exception from startService
        // reaches the caller, unlike in initSDK, logOut and getTags.
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, STOP_SCAN);
        mContext.startService(intent);
	}

	@Override
	public void startScan() {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, START_SCAN);
        mContext.startService(intent);
	}

	@Override
	public void setAPIContentEnabled(boolean enabledMode) {
		// Same storage pattern as setCouponEnabled, read back by isAPIEnabled.
		mPreferences.edit().putBoolean(KEY_API_ENABLED, enabledMode).apply();
	}

	@Override
	public void sendGenericUserProfile(String profileInfo) {
        Log.v(TAG, "FCB send intent");
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, USER_PROFILE);
        // The profile text is passed on unchanged under profile_info.
        intent.putExtra("profile_info", profileInfo);
        mContext.startService(intent);
	}

	@Override
	public boolean isCouponEnabled() {
		return mPreferences.getBoolean(KEY_COUPON_ENABLED, false);
	}

	@Override
	public boolean isAPIEnabled() {
		return mPreferences.getBoolean(KEY_API_ENABLED, false);
	}

	@Override
	public void setForegroundMode(boolean enabledMode) {
		// Only a change of mode sends anything: off to on sends IN_FOREGROUND through init, on to
		// off sends IN_BACKGROUND, and asking for the current mode again sends nothing.
		if (!mIsInForeground && enabledMode) {
			enabledMode = init();
		}
		else if (mIsInForeground && !enabledMode) {
            Intent intent = new Intent(mContext, SyviBex.class);
            intent.putExtra(EXTRA_ACTION, IN_BACKGROUND);
            mContext.startService(intent);
		}
		// A failed init() leaves the mode off, so a later setForegroundMode(true) sends it again.
		mIsInForeground = enabledMode;
	}

	@Override
	public boolean isInForeground() {
		return mIsInForeground;
	}

	@Override
	public void markAsTapped(long couponId) {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, COUPON_EVENT);
        intent.putExtra("coupon_id", couponId);
        // Tapped and opened events share COUPON_EVENT and differ only in the coupon_event_name
        // string.
        intent.putExtra("coupon_event_name", "coupon_event_type_tapped");
        mContext.startService(intent);
	}

	@Override
	public void markAsOpened(long couponId) {
        Log.v(TAG, "CE ManagerImpl send intent - coupon " + couponId + " event " 
        		+ "coupon_event_type_opened");
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, COUPON_EVENT);
        intent.putExtra("coupon_id", couponId);
        intent.putExtra("coupon_event_name", "coupon_event_type_opened");
        mContext.startService(intent);
	}

	@Override
	public void buzz(IBeacon beacon) {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, BEACON_BUZZ);
        // The service gets the beacon's Bluetooth address, not the object, so beacon must be
        // non-null.
        intent.putExtra("beacon_address", beacon.getBluetoothAddress());
        mContext.startService(intent);
	}

    @Override
    public void buzz(IBeacon beacon, byte[] buzzPattern)
    {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, BEACON_BUZZ_EXT);
        intent.putExtra("beacon_address", beacon.getBluetoothAddress());
        // Same as the plain buzz but with action BEACON_BUZZ_EXT and the caller's byte pattern
        // under buzz_pattern, passed on unchecked.
        intent.putExtra("buzz_pattern", buzzPattern);
        mContext.startService(intent);
    }

    @Override
	public void sendLogs(String senderName) {
        Log.v(TAG, "LGS ManagerImpl Intent sent - > Logs");
		// Both the Android log and standard output record the request before the intent is sent.
		System.out.println("LGS Send logs. Send intent");
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, LOGS);
        intent.putExtra("logs_sender_name", senderName);
        mContext.startService(intent);
	}

	@Override
	public void deleteCoupon(long couponId, int inactiveTime) {
        Log.v(TAG, "LGS ManagerImpl Intent delete coupon");
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, DELETE_COUPON);
        intent.putExtra("coupon_id", couponId);
        // inactive_time travels as an int next to the long coupon id; this class does not
        // interpret it.
        intent.putExtra("inactive_time", inactiveTime);
        mContext.startService(intent);
	}

	@Override
	public void setLocationTrackingEnabled(Boolean enableLocTrackFlag) {
        Log.v(TAG, "LOC Set location tracking enabled " + enableLocTrackFlag);
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, LOCATION_TRACKING);
        // The flag is a Boolean object, so Java resolves this to the Serializable overload of
        // putExtra rather than the boolean one, and a null flag is passed on as null.
        intent.putExtra("location_tracking_flag", enableLocTrackFlag);
        mContext.startService(intent);
	}

    @Override
    public void restartLocationTracking() {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, RESTART_LOCATION_TRACKING);
        mContext.startService(intent);
    }

    @Override
	public void setBackgroundBetweenScanPeriod(long newBackgroundBetwScanPeriod) {
        Intent intent = new Intent(mContext, SyviBex.class);
        // The period constant doubles as this command's action code, and the new period goes as a
        // long under background_between_scan_period.
        intent.putExtra(EXTRA_ACTION, BACKGROUND_BETWEEN_SCAN_PERIOD);
        intent.putExtra("background_between_scan_period", newBackgroundBetwScanPeriod);
        mContext.startService(intent);
	}

	@Override
	public void sendDeviceToken(String GCMDeviceId, String bluemixDeviceId) {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, PUSH_DEVICE_TOKEN);
        // Both ids go out together in one PUSH_DEVICE_TOKEN intent; nothing here checks either for
        // null.
        intent.putExtra("gcm_id", GCMDeviceId);
        intent.putExtra("bluemix_device_id", bluemixDeviceId);
        mContext.startService(intent);
	}

	@Override
	public void enableGeofencing(boolean enableGeofencing) {
		System.out.println("GEO Enable geofencing");
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, GEOFENCING);
        // The primitive boolean flag uses the boolean overload, unlike setLocationTrackingEnabled.
        intent.putExtra("geofencing_enable", enableGeofencing);
        mContext.startService(intent);
	}

    @Override
    public void setAuthExtraData(String authenticationExtraData)
    {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, SET_AUTHENTICATION_PIN);
        // The caller's string goes under authentication_extra_data with action
        // SET_AUTHENTICATION_PIN.
        intent.putExtra("authentication_extra_data", authenticationExtraData);
        mContext.startService(intent);
    }

    @Override
    public void setTagsFilterForCoupons(ArrayList<Tag> tagFilter)
    {
        Intent intent = new Intent(mContext, SyviBex.class);
        intent.putExtra(EXTRA_ACTION, TAGS_FILTER);
        // ArrayList is Serializable, so the tag list goes through the Serializable overload of
        // putExtra under tags_list.
        intent.putExtra("tags_list", tagFilter);
        mContext.startService(intent);
    }
}
