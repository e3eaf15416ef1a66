/*
 * Mutable record of one beacon: its identifiers and hardware details, two timestamps, its tags,
 * and a debounced proximity state. Callers pass each raw proximity reading to setProximity, which
 * switches currentProximity only after the same new value repeats enough times in a row, and then
 * check hasTransitioned right after that call. getSysInfo packs the hardware fields into a nested
 * JSON string keyed by sysid.
 */
package com.welbezo.service;

import com.google.gson.Gson;
import com.welbezo.model.Tag;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Models the data known about a beacon
 */
public class IBeaconInfo {

    /**
     * Marker for no proximity reading yet; all three proximity fields start at it, and
     * setProximity treats it as unset.
     */
    public static final int NOT_IN_RANGE = -1;

    private String name;
    private Region region;
    private UUID uuid;
    private int major;
    private int minor;
    private String fwver;
    private String hwver;
    private int power;
    private String sysid;
    private int revision;
    private int batt;
    private int freq;
    private ArrayList<Tag> tags;
    private long lastSeenTime;
    private long lastContentRequestedTime;
    private int realtime;
    private int range;
    private int getInfo;
    private IBeacon beacon;
    /**
     * Starts at 60 until setDelay changes it; this class gives it no unit.
     */
    private int delay = 60;
    private int lastProximity = NOT_IN_RANGE;
    private int currentProximity = NOT_IN_RANGE;
    private int tempProximity = NOT_IN_RANGE;
    /**
     * Counts consecutive readings of tempProximity; a reading equal to currentProximity resets it
     * to 0, and so does each switch.
     */
    private int tempProximityTrustworthiness = 0;
    /**
     * A switch needs the count to exceed this, so with 10 the candidate must be read 11 times in a
     * row.
     */
    private int proximityTrustworthinessTreshold = 10;
    /**
     * True only for the setProximity call that switched currentProximity; the next call clears it.
     */
    private boolean hasTransitioned = false;

    /**
     * Instantiate the object.
     * @param region - the region identifier
     * @param currentTime the time the beacon was last seen
     */
    public IBeaconInfo(Region region, long currentTime){
        // A new beacon counts as both just seen and just asked for content, so both timestamps
        // start at currentTime.
        this.setRegion(region);
        this.setLastContentRequestedTime(currentTime);
        this.setLastSeenTime(currentTime);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setProximity(int newProximity){
        // Cleared first so hasTransitioned reports only on this reading.
        hasTransitioned = false;
        // On the very first reading both stored proximities take the new value, so the first call
        // never counts as a change.
        if (lastProximity==NOT_IN_RANGE) lastProximity = newProximity;
        if (currentProximity==NOT_IN_RANGE) currentProximity = newProximity;
        // Example with currentProximity 2: a first 3 sets tempProximity to 3 and the count to 1,
        // and each further 3 adds one; a 1 in between restarts the count at 1 for candidate 1; a 2
        // sets the count to 0, but tempProximity stays, so a following 3 counts from 1 again.
        if (newProximity!=currentProximity){
            if (tempProximity!=newProximity) {
                tempProximity = newProximity;
                tempProximityTrustworthiness = 1;
            } else{
                tempProximityTrustworthiness++;
            }
        } else{
            tempProximityTrustworthiness = 0;
        }
        // After the eleventh straight matching reading the count is 11, so the old value moves to
        // lastProximity, the candidate becomes currentProximity and the count restarts at 0.
        if (tempProximityTrustworthiness > proximityTrustworthinessTreshold){
            lastProximity = currentProximity;
            currentProximity = tempProximity;
            hasTransitioned = true;
            tempProximityTrustworthiness = 0;
        }

    }

    public int getLastProximity() {
        return lastProximity;
    }

    public void setLastProximity(int lastProximity) {
        this.lastProximity = lastProximity;
    }

    public int getCurrentProximity() {
        return currentProximity;
    }

    public void setCurrentProximity(int currentProximity) {
        this.currentProximity = currentProximity;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Only the stored value 1 counts as realtime; 0 or any other number gives false.
     */
    public boolean isRealtime() {
        return (realtime==1);
    }

    public String getSysInfo(){
        // Builds {"sysids": {<sysid>: {field: text}}}, with numeric fields turned into strings by
        // String.valueOf.
        HashMap<String, HashMap<String,HashMap<String,String>>> ret = new HashMap<>();
        HashMap<String, HashMap<String,String>> sysids = new HashMap<>();
        HashMap<String, String> beaconInfo = new HashMap<>();
        beaconInfo.put("batt", String.valueOf(this.getBatteryLevel()));
        beaconInfo.put("freq", String.valueOf(this.getFrequency()));
        beaconInfo.put("fwver", this.getFwver());
        beaconInfo.put("hwver", this.getHwver());
        beaconInfo.put("major", String.valueOf(this.getMajor()));
        beaconInfo.put("minor", String.valueOf(this.getMinor()));
        beaconInfo.put("name", this.getName());
        beaconInfo.put("power", String.valueOf(this.getPower()));
        beaconInfo.put("revision", String.valueOf(this.getRevision()));
        // The uuid entry comes from the region's unique id, not from the uuid field, so region
        // must be set or this call throws a NullPointerException.
        beaconInfo.put("uuid", this.getRegion().getUniqueId());
        // Only this beacon's entry is placed under sysids.
        sysids.put(this.getSysid(), beaconInfo);
        ret.put("sysids", sysids);
        return new Gson().toJson(ret);
    }

    public void setRealtime(int realtime) {
        this.realtime = realtime;
    }

    public int getBatteryLevel() {
        return batt;
    }

    public void setBatteryLevel(int batt) {
        this.batt = batt;
    }

    public int getFrequency() {
        return freq;
    }

    public void setFrequency(int freq) {
        this.freq = freq;
    }

    public String getFwver() {
        return fwver;
    }

    public void setFwver(String fwver) {
        this.fwver = fwver;
    }

    public String getHwver() {
        return hwver;
    }

    public void setHwver(String hwver) {
        this.hwver = hwver;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getSysid() {
        return sysid;
    }

    public void setSysid(String sysid) {
        this.sysid = sysid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    /**
     * As with realtime, only 1 means true; disableGetInfo sets 0.
     */
    public boolean getGetInfo() {
        return (getInfo==1);
    }

    public void disableGetInfo() {
        this.getInfo = 0;
    }

    public void setGetInfo(int getInfo) {
        this.getInfo = getInfo;
    }

    public IBeacon getBeacon() {
        return beacon;
    }

    public void setBeacon(IBeacon beacon) {
        this.beacon = beacon;
    }

    public long getLastContentRequestedTime() {
        return lastContentRequestedTime;
    }

    public void setLastContentRequestedTime(long lastContentRequestedTime) {
        this.lastContentRequestedTime = lastContentRequestedTime;
    }

    public boolean hasTransitioned(){
        return hasTransitioned;
    }

}
