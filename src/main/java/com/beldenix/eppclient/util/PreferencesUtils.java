package com.beldenix.eppclient.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldenix.eppclient.EppApplication;

/**
 * The application's one preferences file, Constants.PREFERENCES, reached without a context through
 * EppApplication.getInstance(). Settings reads and writes the same file.
 */
public class PreferencesUtils {

	public static SharedPreferences getPreferences() {
		return getPreferences(EppApplication.getInstance());
	}

	static SharedPreferences getPreferences(Context context) {
		return Check.Argument.NonNull(context, "context").getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes the key.
	 */
	public static boolean storePreference(String key, String value) {
		return getPreferences().edit().putString(key, value).commit();
	}

	public static boolean storePreference(String key, boolean value) {
		return getPreferences().edit().putBoolean(key, value).commit();
	}

	private PreferencesUtils() {
		// non-instantiable
	}
}
