/*
 * Realm-stored copy of a REST Trigger. The converting constructor copies each field, wrapping the
 * trigger's beacon in a new RBeacon. The getters and setters let Realm and callers read and change
 * the stored values.
 */
package com.welbezo.db.model;

import com.welbezo.model.web.WelbeZo;
import com.welbezo.rest.model.Trigger;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RTrigger extends RealmObject {

    /**
     * Primary key copied from Trigger.getId; each stored trigger needs its own id.
     */
    @PrimaryKey
    private int id;
    /**
     * Id of the coupon this trigger belongs to, taken from the trigger.
     */
    private long couponId;
    private String triggerEntityText;
    /**
     * The integer code and its text label are copied together but stored apart; the setters do not
     * keep them in step.
     */
    private int triggerEntity;
    private int triggerType;
    private String triggerTypeText;
    /**
     * Linked Realm object; after the converting constructor it is never null, since a new RBeacon
     * is always created.
     */
    private RBeacon beacon;
    private String tag;
    private int tagId;
    private int triggerValue;

    /**
     * Realm needs a public no-argument constructor to build model objects when it reads them.
     */
    public RTrigger() {
    }

    /**
     * Expects a non-null trigger; every field is taken from it, with no checks.
     */
    public RTrigger(Trigger trigger) {
        this.id = trigger.getId();
        this.couponId = trigger.getCouponId();
        this.triggerEntityText = trigger.getTriggerEntityText();
        this.triggerEntity = trigger.getTriggerEntity();
        this.triggerType = trigger.getTriggerType();
        this.triggerTypeText = trigger.getTriggerTypeText();
        WelbeZo welbeZo = trigger.getBeacon();
        this.beacon = new RBeacon(welbeZo);
        this.tag = trigger.getTag();
        this.tagId = trigger.getTagId();
        this.triggerValue = trigger.getTriggerValue();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCouponId() {
        return couponId;
    }

    public void setCouponId(long couponId) {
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

    public RBeacon getBeacon() {
        return beacon;
    }

    public void setBeacon(RBeacon beacon) {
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
