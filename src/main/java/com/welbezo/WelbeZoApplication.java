/*
 * Static facade for the SDK: it holds the negative error codes sent to
 * WelbeZoErrorListener.onError and the string keys used for intent extras and other named values.
 * It also offers three helpers. One returns the shared manager, one loads an image into a network
 * view, and one opens CouponDetailsActivity for a coupon. The class is abstract and has only
 * static members, so callers use it without an instance.
 */
package com.welbezo;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.android.volley.toolbox.NetworkImageView;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.WelbeZoManagerImpl;
import com.welbezo.service.api.WelbeZoWebService;

/**
 * WelbeZo application, is entry point to integration to Onyx SDK.
 */
public abstract class WelbeZoApplication {

    /* Error codes */
    public static final int BLE_NOT_AVAILABLE = -1;
    /**
     * All error codes are negative. They arrive as errorType in WelbeZoErrorListener.onError.
     */
    public static final int BLE_NOT_ENABLED = -2;
    /**
     * The codes run from -1 down to -6 with no repeats, so a listener can switch on errorType.
     */
    public static final int BLE_SERVICE_NOT_INSTALLED = -3;
    public static final int INIT_NETWORK_UNREACHABLE = -4;
    public static final int NETWORK_IO = -5;
    public static final int ONYX_SERVER_ERROR = -6;
    /**
     * For each key, the string value is what gets matched, not the constant name; some values
     * differ from their names.
     */
    public static final String AUTHENTICATION_MODE = "authentication_mode";
    public static final String AUTHENTICATION_EXTRA_DATA = "authentication_extra_data";
    public static final String REQUEST_AUTHORIZED = "request_authorized";
    public static final String REQUEST_UNAUTHORIZED = "request_unauthorized";
    public static final String WEB_REQUEST_TYPE = "web_requests_type";
    public static final String WEB_REQUEST_AUTHORIZED = "web_request_authorized";

    public static final String PROFILE_INFO = "profile_info";

    public static final String GCM_DEVICE_ID = "gcm_id";
    public static final String BLUEMIX_DEVICE_ID = "bluemix_device_id";
    public static final String LOGS_SENDER_NAME = "logs_sender_name";
    public static final String LOGS_FILE_PATH = "logs_file_path";
    public static final String LOGS_FILE_NAME = "logs_file_name";

    // Intent extra key
    public static final String EXTRA_CONTENT = "extra_content";
    public static final String EXTRA_BEACON = "extra_beacon";
    /**
     * The value reads "extra_ibeacons", not "extra_beacons"; code matching on the raw string must
     * use this value.
     */
    public static final String EXTRA_BEACONS = "extra_ibeacons";
    public static final String EXTRA_COUPONS = "extra_coupons";
    public static final String EXTRA_BLUEMIX = "extra_bluemix";
    public static final String EXTRA_INFO = "extra_info";
    public static final String EXTRA_INFO_AUTHORIZED = "extra_info_authorized";
    public static final String EXTRA_TAGS = "extra_tags";
    public static final String COUPON_ID = "coupon_id";
    public static final String COUPON_TYPE = "coupon_type";

    public static final String SCAN_EVENT = "scan_event";
    public static final String PUSH_TYPE = "push_type";
    /**
     * PAYLOAD_TYPE's value is "tags_type", so it shares its wording with the tag keys rather than
     * its own name.
     */
    public static final String PAYLOAD_TYPE = "tags_type";
    public static final String LOCATION_TRACKING_FLAG = "location_tracking_flag";
    public static final String SERVICE_SCANNER_REBIND = "service_scanner_rebind";
    public static final String BACKGROUND_SCAN_RATE = "background_scan_rate";
    public static final String BACKGROUND_BETWEEN_SCAN_PERIOD = "background_between_scan_period";
    public static final String BEACON_ADDRESS = "beacon_address";
    public static final String BUZZ_PATTERN = "buzz_pattern";
    public static final String LOG_MESSAGE = "log_message";
    public static final String TAGS_LIST = "tags_list";
    public static final String BEACON_TYPE = "beacon_type";
    public static final String GEOFENCING_ENABLE = "geofencing_enable";

    /**
     * Keys for scan counters and timing; INACTIVE_TIME matches deleteCoupon's inactiveTime in
     * seconds only by name.
     */
    public static final String EMPTY_SCANS = "empty_scans";
    public static final String INVALID_RSSI = "invalid_rssi";
    public static final String INACTIVE_TIME = "inactive_time";

    // Coupons
    public static final String COUPON_EVENT_NAME = "coupon_event_name";
    /**
     * The value ends in "sent" although the constant says delivered; match on the value.
     */
    public static final String COUPON_EVENT_TYPE_DELIVERED = "coupon_event_type_sent";
    public static final String COUPON_EVENT_TYPE_TAPPED = "coupon_event_type_tapped";
    public static final String COUPON_EVENT_TYPE_OPENED = "coupon_event_type_opened";

    public static final String TAG_TYPE = "tag_type";

    /**
     * This only forwards to WelbeZoManagerImpl.getInstance with the caller's context.
     */
    public static WelbeZoManager getWelbeZoManager(Context context){
        return WelbeZoManagerImpl.getInstance(context);
    }

    /**
     * The image view's own context looks up the web service, so imageView must not be null; this
     * is the same loader CouponDetailsActivity uses.
     */
    public static void loadImageAsync(String url, NetworkImageView imageView) {
        WelbeZoWebService.getInstance(imageView.getContext()).loadImage(url, imageView);
    }

    public static void startCouponDetailActivity(Context context, Coupon coupon) {
    	Intent displayCouponIntent = new Intent(context, CouponDetailsActivity.class);
    	// The cast selects the putExtra overload for a Parcelable, which is what
    	// CouponDetailsActivity reads back with getParcelableExtra.
    	displayCouponIntent.putExtra(CouponDetailsActivity.COUPON_OBJECT, (Parcelable) coupon);
    	context.startActivity(displayCouponIntent);
    }
}
