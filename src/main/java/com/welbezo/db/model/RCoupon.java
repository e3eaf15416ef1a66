/*
 * Keeps a coupon from the server in Realm. The constructor copies a Coupon field by field and
 * fills both dates so that neither is null, and the accessors expose each stored field.
 */
package com.welbezo.db.model;

import com.welbezo.rest.model.Coupon;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm copy of a Coupon. expires and nextDeliveryDate are never null: the coupon queries compare
 * them with the current date.
 */
public class RCoupon extends RealmObject {

    /**
     * The key is copied from couponId, so a coupon fetched again has the same key as its stored
     * copy.
     */
    @PrimaryKey
    private long id;
    private String name;
    private int type;
    private String typeText;
    private String image;
    private String imageThumb;
    private String description;
    private String message;
    private String couponURL;
    /**
     * The value comes from Coupon.getExpiresAsDate, which decides what is stored when the server
     * gives no expiry date.
     */
    private Date expires;
    private Date nextDeliveryDate;
    private boolean delivered;

    /**
     * Realm creates instances through this no-argument constructor.
     */
    public RCoupon() {
    }

    /**
     * A coupon without expiry date expires at the earliest date (see Coupon.getExpiresAsDate). One
     * without next delivery date may be delivered at once, so it gets the epoch.
     */
    public RCoupon(Coupon coupon) {
        // coupon must not be null; its fields are read without a check.
        this.id = coupon.couponId;
        this.name = coupon.name;
        this.type = coupon.type;
        this.typeText = coupon.typeText;
        this.image = coupon.image;
        this.imageThumb = coupon.imageThumb;
        this.description = coupon.description;
        this.message = coupon.message;
        this.couponURL = coupon.couponURL;
        this.expires = coupon.getExpiresAsDate();
        this.nextDeliveryDate = coupon.nextDeliveryDate != null ? coupon.nextDeliveryDate : new Date(0);
        this.delivered = coupon.delivered;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeText() {
        return typeText;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public void setImageThumb(String imageThumb) {
        this.imageThumb = imageThumb;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCouponURL() {
        return couponURL;
    }

    public void setCouponURL(String couponURL) {
        this.couponURL = couponURL;
    }

    public Date getExpires() {
        return expires;
    }

    /**
     * The date setters accept null without a check, so the class's never-null rule for the dates
     * holds only while callers keep it.
     */
    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public Date getNextDeliveryDate() {
        return nextDeliveryDate;
    }

    public void setNextDeliveryDate(Date nextDeliveryDate) {
        this.nextDeliveryDate = nextDeliveryDate;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
}
