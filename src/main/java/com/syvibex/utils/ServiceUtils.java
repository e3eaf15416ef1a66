/*
 * Holds the constants shared by the beacon service and its clients: scan periods, intent extra
 * keys and message codes. It also tracks which installed package acts as the scanner. That package
 * name is kept in a text file on external storage. loadPackageName and storePackageName read and
 * write this file, getScannerPackageName checks the result against this app's signature, and
 * getContentUri uses the chosen package to build the regions provider URI. initOnyxSDK and
 * createExplicitFromImplicitIntent build the intents used to reach the service.
 */
package com.syvibex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.welbezo.service.SyviBex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Utility class to maintain all service related constants and
 * the scanner package file.
 * 
 */
public abstract class ServiceUtils {

	/**
	 * The maximum time between the start and end of a scan request.
	 */
	public static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 2000;

	/**
	 * The minimum between the end and start of a scan request.
	 */
	public static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 2000;

	/**
	 * The maximum time between the start and end of a background scan
	 * request.
	 */
	public static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 2000;

	/**
	 * The minimum between the end and start of a background scan request.
	 */
	public static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 5000;

	/**
	 * Key used for sending/receiving an action to the service.
	 * It should be one of the listed value below.
	 */
	public static final String EXTRA_ACTION = "extra_action";

	/** Key used for sending Region object to service. */
	public static final String EXTRA_REGION = "extra_region";

	/**
	 * Key used for sending the background scan period.
	 */
	public static final String EXTRA_BACKGROUND_SCAN_PERIOD = "extra_background_scan_period";

	/**
	 * Key used for sending the delay between background scans.
	 */
	public static final String EXTRA_BACKGROUND_BETWEEN_SCAN_PERIOD = "extra_background_between_scan_period";

	/** Key used for sending the detected set of Onyx iBeacon objects to the client. */
	public static final String EXTRA_IBEACONS = "extra_ibeacons";

	/** Key used for sending the current application package name. */
	public static final String EXTRA_PACKAGE_NAME = "app_package_name_extra";

	/** Key used for notifying the service that one of registered regions has changed state. */
	public static final String EXTRA_REGION_STATE = "extra_region_state";

	/**
	 * Key used for sending the time stamp of a heart beat.
	 */
	public static final String EXTRA_HEART_BEAT_TIMESTAMP = "extra_heart_beat_timestamp";

	/* Message codes exchanged between the service and its clients. */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_REGION_ADDED = 3;
	public static final int MSG_REGION_REMOVED = 4;
	public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 3;
	public static final int MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD = 4;
	public static final int MSG_TO_BACKGROUND = 5;
	public static final int MSG_TO_FOREGROUND = 6;
	/**
	 * Heart beat messages.
	 */
	public static final int MSG_HEART_BEAT_REQUEST = 7;
	public static final int MSG_HEART_BEAT_RESPONSE = 8;
	public static final int MSG_ON_RANGE_BEACONS = 1;
	public static final int MSG_ON_ENTER = 2;
	public static final int MSG_ON_EXIT = 3;
	public static final int MSG_ON_STATE_DETERMINED = 4;

	/**
	 * Class name of the scanner service
	 */
	public static final String SCANNER_SERVICE = "com.syvibex.service.IBeaconService";
	/**
	 * The directory and file live under the root of external storage, so all apps sharing that
	 * storage see the same file.
	 */
	private static final String SCANNER_DATA_DIR = "onyx";
	private static final String SCANNER_DATA_FILE = "onyxscanner.txt";
	public static final String NO_SCANNER_PACKAGE = "";
	
	private static final String CONTENT_PROVIDER_AUTHORITY_SUFFIX=".provider";
	
	//Onyx BeaconService registration intent
	private static final String SDK_SERVICE_INTENT_FILTER = "com.welbezo.service.SyviBex";

	/**
	 * Get package name of current scanner, stored in
	 * onyx/onyxscanner.txt on external storage. Any app can write that file, so
	 * another package is taken only when it is signed as this app.
	 */
	public static String getScannerPackageName(Context context) {
		// Reading also creates the directory and an empty file if they are missing, so this call
		// may write to storage.
		String scannerPackage = loadPackageName();
		// There is no scanner version currently, or not one to trust, return
		// default scanner package name.
		if (scannerPackage.equals(NO_SCANNER_PACKAGE) || !isSignedAsThisApp(scannerPackage, context)) {
			scannerPackage = context.getPackageName();
		}
		return scannerPackage;
	}

	/**
	 * Check if the target package is existed in the Apk installation list,
	 * is not the current package and is signed as it.
	 * @param targetPackageName
	 * @param context
	 */
	public static boolean isPackageExisted(String targetPackageName, Context context){
		boolean existed=false;
	    PackageManager pm = context.getPackageManager();
	    // With flags 0, every installed application is listed, and the loop below stops at the
	    // first exact match.
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	        // A match on this app's own package is ignored, so the method returns true only for a
	        // different package.
	        if(packageInfo.packageName.equals(targetPackageName) && !context.getPackageName().equals(targetPackageName)){
	        	existed=true;
	        	break;
	        }
	    }
	    return existed && isSignedAsThisApp(targetPackageName, context);
	}

	private static boolean isSignedAsThisApp(String packageName, Context context) {
		// The own-package case skips the PackageManager call. Any other package must give
		// SIGNATURE_MATCH; a mismatch or an unknown package returns false.
		return packageName.equals(context.getPackageName()) || context.getPackageManager()
				.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * Write scanner version package name to a text file
	 * onyx/onyxscanner.txt on external storage
	 * 
	 * @param packageName
	 */
	public static void storePackageName(String packageName) {
		// create directory if not exists
		File externalStorage = Environment.getExternalStorageDirectory();
		File dir = new File(externalStorage.getAbsolutePath() + "/" + SCANNER_DATA_DIR);
		// The boolean result of mkdirs is ignored, and a failure shows up as an exception when the
		// file is opened.
		dir.mkdirs(); // create folders where write files
		File file = new File(dir, SCANNER_DATA_FILE);
		// FileOutputStream without append truncates the file, so the new name replaces the old
		// one. try-with-resources closes the stream even if write fails.
		try (FileOutputStream f = new FileOutputStream(file)) {
			// getBytes uses the platform default charset, and FileReader in loadPackageName reads
			// it back with the same default.
			byte[] packBytes = packageName.getBytes();
			f.write(packBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load scanner version package name from a text file:
	 * onyx/onyxscanner.txt on external storage
	 */
	public static String loadPackageName() {
		File externalStorage = Environment.getExternalStorageDirectory();

		File dir = new File(externalStorage.getAbsolutePath() + "/" + SCANNER_DATA_DIR);
		dir.mkdirs();// create folders where write files
		File file = new File(dir, SCANNER_DATA_FILE);

		// No Onyx data file found, create a new one
		if (!file.exists()) {
			try {
				// A failure to create the file is only printed, and the read below then fails and
				// leaves the result empty.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String packageName = "";
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines are joined without separators. A file holding "com.a" and "pp" on two
				// lines therefore loads as "com.app", and a trailing newline is dropped.
				packageName += line;
			}
		} catch (Exception e) {
			// If reading fails partway, the lines read so far are still returned.
			e.printStackTrace();
		}
		return packageName;
	}
	
	public static Uri getContentUri(Context context){
		String scannerPN=ServiceUtils.getScannerPackageName(context);
		Uri BASE_CONTENT_URI = Uri.parse("content://" + scannerPN.concat(ServiceUtils.CONTENT_PROVIDER_AUTHORITY_SUFFIX));
		Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
		return CONTENT_URI;
	}
	
	public static void initOnyxSDK(Context context, String targetPkgName){
		System.out.println("PSX Send scanner rebind intent");
		// The intent names the SyviBex class directly, so it goes to that service in this app. The
		// action extra carries MSG_REGISTER_CLIENT, and the boolean extra marks the request as a
		// scanner rebind.
		Intent onyxIntent=new Intent(context, SyviBex.class);
		onyxIntent.putExtra(EXTRA_ACTION, ServiceUtils.MSG_REGISTER_CLIENT);
		onyxIntent.putExtra("service_scanner_rebind", true);
		context.startService(onyxIntent);
	}
	
	/**
	 * Create an explicit intent from an implicit intent.
	 * @param packageName  The package name of the android app.
	 * @param className  The full name (class path included) of the class
	 * 		that handles the intent.
	 * @param implicitIntent  The implicit intent we want to convert to explicit.
	 * @return  The routed intent.
	 */
	public static Intent createExplicitFromImplicitIntent(String packageName, String className,
	                                                       Intent implicitIntent) {
		ComponentName comp = new ComponentName(packageName, className);
		// The copy keeps the action, data, categories and extras of the original, and setting the
		// component then makes it explicit without changing the caller's intent.
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(comp);
		return explicitIntent;
	}

}
