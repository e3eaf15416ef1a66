package com.welbezo.listeners;

import com.welbezo.WelbeZoErrorListener;
import com.welbezo.rest.model.Coupon;
import com.syvibex.IBeacon;

import java.util.List;

/**
 * Callback for coupons, delivered together with the beacon they belong to; errors come through the
 * inherited error listener.
 */
public interface OnyxCouponsListener extends WelbeZoErrorListener {


    /**
     * Return list of coupons and beacon associated with it
     *
     * @param coupons List of {@link Coupon}
     * @param beacon associated beacon {@link IBeacon}
     */
    void onCouponsReceived(List<Coupon> coupons, IBeacon beacon);
}
