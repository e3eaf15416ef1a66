/*
 * Coupon model that Gson fills from CMS JSON through the SerializedName keys, that can be rebuilt
 * from a stored RCoupon record, and that is passed between Android components as a Parcelable.
 * Delivery state is kept only locally, in nextDeliveryDate and delivered, and canBeDelivered reads
 * it. Identity depends on couponId alone.
 */
package com.welbezo.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welbezo.db.model.RCoupon;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *  Represents a coupon.
 */
public class Coupon implements Parcelable , Serializable{

    //coupon id
    @SerializedName("id")
    public long couponId;
    //coupon name
    @SerializedName("name")
    public String name;
    //content
    @SerializedName("content")
    public String image;
    //description
    @SerializedName("desc")
    public String description;
    //message
    @SerializedName("msg")
    public String message;
    //url of the coupon
    @SerializedName("url")
    public String couponURL;
    //type
    @SerializedName("type")
    public int type;
    //text of the type, as returned by the CMS
    @SerializedName("typeText")
    public String typeText;
    //thumbnail of the content
    @SerializedName("contentThumb")
    public String imageThumb;

    //expiration date of the coupon
    @SerializedName("expires")
    public String expires;
    //date when the coupon should be delivered
    public Date nextDeliveryDate=null;
    //coupon has been delivered
    public boolean delivered=false;

    /**
     * The pattern letter Z expects a numeric offset such as +0200; transient keeps this formatter
     * out of Java serialization.
     */
    private transient SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public Coupon(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including image twice, so a
     * change to one method must be mirrored in the other or later fields shift; nextDeliveryDate
     * and delivered are not parceled and come back as null and false.
     */
    protected Coupon(Parcel in) {
        couponId = in.readLong();
        name = in.readString();
        image = in.readString();
        description = in.readString();
        message = in.readString();
        couponURL = in.readString();
        type = in.readInt();
        typeText = in.readString();
        imageThumb = in.readString();
        image = in.readString();
        expires = in.readString();
    }

    public Coupon(RCoupon rCoupon) {
        couponId = rCoupon.getId();
        name = rCoupon.getName();
        image = rCoupon.getImage();
        description = rCoupon.getDescription();
        message = rCoupon.getMessage();
        couponURL = rCoupon.getCouponURL();
        type = rCoupon.getType();
        typeText = rCoupon.getTypeText();
        imageThumb = rCoupon.getImageThumb();
        image = rCoupon.getImage();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(couponId);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(description);
        dest.writeString(message);
        dest.writeString(couponURL);
        dest.writeInt(type);
        dest.writeString(typeText);
        dest.writeString(imageThumb);
        dest.writeString(image);
        dest.writeString(expires);
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /**
     * Coupons are equal whenever couponId matches, whatever their other fields, which keeps equals
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Coupon coupon = (Coupon) o;

        if (couponId != coupon.couponId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing the high half into the low half; for id 5 the
        // high half is 0, so the hash is 5.
        return (int) (couponId ^ (couponId >>> 32));
    }

    /**
     * True only when the coupon is not yet delivered and either no delivery date is set or the
     * current time is strictly after it.
     */
    public boolean canBeDelivered(){
        Calendar cal=Calendar.getInstance();
        return !delivered && (nextDeliveryDate==null || cal.getTime().after(nextDeliveryDate));
    }

    /**
     * A null or unparseable expires value yields Date(Long.MIN_VALUE), which comes before any
     * parsed date.
     */
    public Date getExpiresAsDate(){
        Date res;

        try{
            if(expires!=null) {
                res = dateFormat.parse(expires);
            }else{
                res = new Date(Long.MIN_VALUE);
            }
        }catch(ParseException pex){

            res = new Date(Long.MIN_VALUE);
        }

        return res;
    }
}
