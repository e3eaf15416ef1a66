package com.welbezo;

import com.welbezo.rest.model.Coupon;

import java.util.List;

/**
 * WelbeZo coupon listener defines callbacks for client interaction.
 */
public interface WelbeZoCouponListener extends WelbeZoErrorListener{
	
	/**
	 * Coupon callback method when SDK received coupons.
	 * 
	 * @param list received coupons
	 */
	void onCouponsReceived(List<Coupon> list);
}
