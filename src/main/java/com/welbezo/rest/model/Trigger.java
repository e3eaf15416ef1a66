package com.welbezo.rest.model;

import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RTrigger;
import com.welbezo.model.web.WelbeZo;

/**
 * Represents the trigger that is associated with a coupon.
 */
public class Trigger {

    //id of the trigger
    private int id;
    //value of the trigger
    private int triggerValue;
    //the coupon identifier
    private Long couponId;
    //the text of the trigger entity
    private String triggerEntityText;
    //the entity id of the trigger
    private int triggerEntity;
    private int triggerType;
    private String triggerTypeText;
    //the associated onyx beacon
    private WelbeZo beacon;
    private String tag;
    private int tagId;

    /**
     * Used when the object is built from JSON; any key missing from the JSON leaves its field at 0
     * or null.
     */
    public Trigger(){

    }

    /**
     * Copies every field from the stored record, and the beacon is rebuilt as a new WelbeZo
     * from the stored beacon record.
     */
    public Trigger(RTrigger rTrigger) {
        id = rTrigger.getId();
        couponId = rTrigger.getCouponId();
        triggerEntityText = rTrigger.getTriggerEntityText();
        triggerEntity = rTrigger.getTriggerEntity();
        triggerType = rTrigger.getTriggerType();
        triggerTypeText = rTrigger.getTriggerTypeText();
        RBeacon rBeacon = rTrigger.getBeacon();
        beacon = new WelbeZo(rBeacon);
        tag = rTrigger.getTag();
        tagId = rTrigger.getTagId();
        triggerValue = rTrigger.getTriggerValue();
    }

    public int getId() {
        return id;
    }

    /**
     * Setters store values as given, with no checks.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Boxed, so it may be null. Compare values with equals, since == on two Long objects compares
     * references.
     */
    public Long getCouponId() {
        return couponId;
    }

    public void setCouponId(Long couponId) {
        this.couponId = couponId;
    }

    public String getTriggerEntityText() {
        return triggerEntityText;
    }

    public void setTriggerEntityText(String triggerEntityText) {
        this.triggerEntityText = triggerEntityText;
    }

    public int getTriggerEntity() {
        return triggerEntity;
    }

    public void setTriggerEntity(int triggerEntity) {
        this.triggerEntity = triggerEntity;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public String getTriggerTypeText() {
        return triggerTypeText;
    }

    public void setTriggerTypeText(String triggerTypeText) {
        this.triggerTypeText = triggerTypeText;
    }

    public WelbeZo getBeacon() {
        return beacon;
    }

    public void setBeacon(WelbeZo beacon) {
        this.beacon = beacon;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public int getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(int triggerValue) {
        this.triggerValue = triggerValue;
    }
}
