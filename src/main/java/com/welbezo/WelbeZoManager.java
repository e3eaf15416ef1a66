package com.welbezo;

import com.welbezo.model.Tag;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.syvibex.IBeacon;

import java.util.ArrayList;

/**
 * SDK interface that defines interaction with WelbeZo SDK.
 */

public interface WelbeZoManager {

    /**
     * Initialize the SDK with given authentication mode.
     *
     * @param mode authentication mode
     */
    void initSDK(AuthenticationMode mode);

    /**
     * Start scan.
     */
    void startScan();

    /**
     * Stop scan
     */
    void stopScan();

    /**
     * Buzz a beacon with default pattern
     *
     * @param beacon Beacon to buzz.
     */
    void buzz(IBeacon beacon);

    /**
     * Buzz a beacon with specific pattern
     *
     * @param beacon    Beacon to buzz
     * @param pattern   Specific pattern
     */
    void buzz(IBeacon beacon, byte[] pattern);

    /**
     * Check if bluetooth is available
     *
     * @return true if supported, false otherwise.
     */
    boolean isBluetoothAvailable();

    /**
     * Enable bluetooth
     */
    void enableBluetooth();

    /**
     * Send device token to WelbeZo server.
     *
     * @param token device token
     * @param bluemixDeviceId Bluemix device id
     */
    void sendDeviceToken(String token, String bluemixDeviceId);

    /**
     * Send generic user profile to WelbeZo server.
     *
     * @param data profile data
     */
    void sendGenericUserProfile(String data);

    /**
     * Set location tracking enabled or disabled.
     *
     * @param enabled true to enable
     */
    void setLocationTrackingEnabled(Boolean enabled);

    /**
     * Set foreground or background scan
     *
     * @param foreground true for foreground
     */
    void setForegroundMode(boolean foreground);

    /**
     * Change background between scan period
     *
     * @param interval period between background scans
     */
    void setBackgroundBetweenScanPeriod(long interval);

    /**
     * Get foreground mode enabled flag
     */
    boolean isInForeground();

    /**
     * Logout current user
     */
    void logOut();

    /**
     * Check if API is enabled.
     */
    boolean isAPIEnabled();

    /**
     * Set API content enabled or disabled.
     *
     * @param enabled true to enable
     */
    void setAPIContentEnabled(boolean enabled);

    /**
     * Restart location tracking.
     */
    void restartLocationTracking();

    /**
     * Get WelbeZo tags list
     */
    void getTags();

    /**
     * Set authentication extra data.
     *
     * @param value extra data
     */
    void setAuthExtraData(String value);

    /**
     * Send logs.
     *
     * @param senderName name of the logs' sender
     */
    void sendLogs(String senderName);

    /**
     * Coupon delete.
     *
     * @param couponId unique coupon
     * @param inactiveTime seconds before the coupon can be delivered again
     */
    void deleteCoupon(long couponId, int inactiveTime);

    /**
     * Set coupon enabled or disabled.
     *
     * @param enabled true to enable
     */
    void setCouponEnabled(boolean enabled);

    /**
     * Check if coupon mode is enabled.
     */
    boolean isCouponEnabled();

    /**
     * Mark as opened coupon.
     *
     * @param couponId unique coupon id
     */
    void markAsOpened(long couponId);

    /**
     * Mark as tapped coupon.
     *
     * @param couponId unique coupon id
     */
    void markAsTapped(long couponId);

    /**
     * Set geofencing enabled or not.
     *
     * @param enable true to enable
     */
    void enableGeofencing(boolean enable);

    /**
     * Set tags filter for coupons.
     *
     * @param tags tags to filter by
     */
    void setTagsFilterForCoupons(ArrayList<Tag> tags);

}
