package com.welbezo.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbezo.model.Tag;
import com.welbezo.rest.model.Coupon;
import com.welbezo.rest.model.Trigger;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Stores triggers, tags and coupons in a private preferences file, each map as one Gson JSON
 * string under its own entry.
 */
public class ContentManagerPersistance
{
    private static final String CONTENT_MANAGER_SH = "ContentManager";

    private String SH_COUPONS_ENTRY = "CouponsHashMap";
    private String SH_TRIGGERS_ENTRY = "TriggersHashMap";
    private String SH_TAGS_ENTRY = "TagsHashMap";

    /**
     * Used as the default when an entry is absent. Gson output for a map always starts with "{" or
     * is "null", so only a missing entry can equal this.
     */
    private String SH_NO_HASH_MAP = "NoHashMap";

    private SharedPreferences mPrefs;

    private Gson gson = new Gson();

    public ContentManagerPersistance(Context context)
    {
        mPrefs = context.getSharedPreferences(CONTENT_MANAGER_SH, Context.MODE_PRIVATE);
    }

    // store triggers in shared prefs
    public void storeTriggersHashMap(HashMap<Integer, Trigger> triggersHashMap)
    {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        // convert the hash map to string using gson and store
        String triggersHashMapAsString = gson.toJson(triggersHashMap);
        prefsEditor.putString(SH_TRIGGERS_ENTRY, triggersHashMapAsString);
        // apply() writes to disk asynchronously, but it updates the in-memory copy first, so a
        // load right after this still sees the new map.
        prefsEditor.apply();
    }

    // load triggers from shared prefs
    public HashMap<Integer, Trigger> loadTriggersHashMap()
    {
        HashMap<Integer, Trigger> currentHashMap;

        String triggersHashMapAsString = mPrefs.getString(SH_TRIGGERS_ENTRY, SH_NO_HASH_MAP);
        if (!triggersHashMapAsString.equals(SH_NO_HASH_MAP)) {

            // convert from string to java object
            Type type = new TypeToken<HashMap<Integer, Trigger>>(){}.getType();
            // Storing a null map writes "null", and this then returns null rather than an empty
            // map.
            currentHashMap = gson.fromJson(triggersHashMapAsString, type);

        } else {
            // there's no hash map stored in shared preferences, create an empty one
            currentHashMap = new HashMap<>();
        }

        return currentHashMap;
    }

    // store tags in shared prefs
    public void storeTagsHashMap(HashMap<Integer, Tag> tagsHashMap)
    {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        // convert the hash map to string using gson and store
        String tagsHashMapAsString = gson.toJson(tagsHashMap);
        prefsEditor.putString(SH_TAGS_ENTRY, tagsHashMapAsString);
        prefsEditor.apply();
    }

    // load tags from shared prefs
    public HashMap<Integer, Tag> loadTagsHashMap()
    {
        HashMap<Integer, Tag> currentHashMap;

        String tagsHashMapAsString = mPrefs.getString(SH_TAGS_ENTRY, SH_NO_HASH_MAP);
        if (!tagsHashMapAsString.equals(SH_NO_HASH_MAP)) {

            // convert from string to java object
            Type type = new TypeToken<HashMap<Integer, Tag>>(){}.getType();
            // As with triggers, a stored null map loads as null.
            currentHashMap = gson.fromJson(tagsHashMapAsString, type);

        } else {
            // there's no hash map stored in shared preferences, create an empty one
            currentHashMap = new HashMap<>();
        }

        return currentHashMap;
    }

    // store coupons in shared prefs
    public void storeCouponsHashMap(HashMap<Long, Coupon> couponsHashMap)
    {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        // convert the hash map to string using gson and store
        String couponsHashMapAsString = gson.toJson(couponsHashMap);
        prefsEditor.putString(SH_COUPONS_ENTRY, couponsHashMapAsString);
        prefsEditor.apply();
    }

    // load coupons from shared prefs
    public HashMap<Long, Coupon> loadCouponsHashMap()
    {
        HashMap<Long, Coupon> currentHashMap;

        String couponsHashMapAsString = mPrefs.getString(SH_COUPONS_ENTRY, SH_NO_HASH_MAP);
        if (!couponsHashMapAsString.equals(SH_NO_HASH_MAP)) {

            // convert from string to java object
            Type type = new TypeToken<HashMap<Long, Coupon>>(){}.getType();
            // Keys are read back as Long through the type token. A stored null map loads as null.
            currentHashMap = gson.fromJson(couponsHashMapAsString, type);

        } else {
            // there's no hash map stored in shared preferences, create an empty one
            currentHashMap = new HashMap<>();
        }

        return currentHashMap;
    }
}
