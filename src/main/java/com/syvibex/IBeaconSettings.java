/*
 * Keeps background scan timing in the app's default shared preferences and falls back to the
 * ServiceUtils defaults when nothing is stored. The between-scan period is always written together
 * with the package name that set it. setBackgroundBetweenScanPeriod first reads that owner and the
 * current period, then decides whether the new request may replace them.
 */
package com.syvibex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvibex.utils.ServiceUtils;

public class IBeaconSettings{
    public static final String KEY_BACKGROUND_SCAN_PERIOD = "background_scan_period";
    public static final String KEY_BACKGROUND_BETWEEN_SCAN_PERIOD = "background_between_scan_period";
    public static final String KEY_BACKGROUND_PACKAGE_NAME = "background_package_name";
    private static final String NO_PACKAGE_NAME = "no_package";
    public static long getBackgroundScanPeriod(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_BACKGROUND_SCAN_PERIOD, ServiceUtils.DEFAULT_BACKGROUND_SCAN_PERIOD);
    }
    
    public static long getBackgroundBetweenScanPeriod(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);
    }
    
    public static void setBackgroundBetweenScanPeriod(Context context, long backgroundBetweenScanPeriod, String packageName){
    	System.out.println("BBS SET Background between scan period "+backgroundBetweenScanPeriod);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent owner reads as the NO_PACKAGE_NAME marker, which the first branch below tests
        // for.
        String currentPackageName = prefs.getString(KEY_BACKGROUND_PACKAGE_NAME, NO_PACKAGE_NAME);
        long currentBetweenPeriod = prefs.getLong(KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);
        
        // The owning package may change its own period; another package may only shorten it
        if(currentPackageName.equals(NO_PACKAGE_NAME)){
        	// With no recorded owner, the request is saved unchecked, even below the default, and
        	// its package becomes the owner.
        	saveBackgroundBetweenScanPeriod(prefs.edit(), backgroundBetweenScanPeriod, packageName);
        }else{
        	if(currentPackageName.equals(packageName)){
        		// The owner may raise or lower its period, but not below the default.
        		if(backgroundBetweenScanPeriod >= ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD)
                saveBackgroundBetweenScanPeriod(prefs.edit(), backgroundBetweenScanPeriod, packageName);
        	}else{
        		// Example: 60000 is stored and owned by A. If B asks for 30000, it is saved and B
        		// becomes owner, provided 30000 is at least the default. If B asks for 90000, the
        		// request is dropped.
        		if(backgroundBetweenScanPeriod >= ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD && backgroundBetweenScanPeriod < currentBetweenPeriod)
        		saveBackgroundBetweenScanPeriod(prefs.edit(), backgroundBetweenScanPeriod, packageName);
        	}
        }
    }

    /**
     * Writes the period and the owner through one editor and commits synchronously, so the next
     * read sees both.
     */
    private static void saveBackgroundBetweenScanPeriod(SharedPreferences.Editor sharedPreferencesEditor, long backgroundBetweenScanPeriod, String packageName){
        sharedPreferencesEditor.putLong(KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, backgroundBetweenScanPeriod);
        sharedPreferencesEditor.putString(KEY_BACKGROUND_PACKAGE_NAME, packageName);
        sharedPreferencesEditor.commit();
    }
    
    private static void saveBackgroundScanPeriod(SharedPreferences.Editor sharedPreferencesEditor, long backgroundScanPeriod, String packageName){
        sharedPreferencesEditor.putLong(KEY_BACKGROUND_SCAN_PERIOD, backgroundScanPeriod);
        sharedPreferencesEditor.putString(KEY_BACKGROUND_PACKAGE_NAME, packageName);
        sharedPreferencesEditor.commit();
    }

}
