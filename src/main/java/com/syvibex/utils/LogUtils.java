/*
 * Sends debug messages to the Android log under one shared tag, but only while the static DEBUG
 * flag is true. Each overload turns its argument into text with String.valueOf.
 */
package com.syvibex.utils;

import android.util.Log;

/**
 * A simple class which allows to enable and disable normal and error logging to
 * the device log file.
 * 
 */
public abstract class LogUtils {

	private static final String TAG = "beacon_client";

	/**
	 * DEBUG is public and not final, and each call reads it at call time. Setting it at runtime
	 * changes logging straight away, and with the default of false every call is a no-op.
	 */
	public static boolean DEBUG = false;

	/**
	 * Log a message to the device log
	 * @param message  The message to be logged
	 */
	public static void LOG(String message) {
		if (DEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void LOG(int message){
		if(DEBUG){
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void LOG(float message){
		if(DEBUG){
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void LOG(double message){
		if(DEBUG){
			Log.d(TAG, String.valueOf(message));
		}
	}

	/**
	 * String.valueOf turns a null argument into the text "null" instead of throwing.
	 */
	public static void LOG(Object message){
		if(DEBUG){
			Log.d(TAG, String.valueOf(message));
		}
	}
}
