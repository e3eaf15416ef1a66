package com.beldenix.eppclient.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the values the client keeps in Constants.PREFERENCES, under the Constants keys.
 * A getter of a text value gives unknown_ when nothing is stored, without storing it, so a check of
 * the raw key still sees it as missing. Each setter returns whether the write was committed.
 */
public class Settings {
	public static final String unknown_ = "unknown";
	private static final long defaultBackOffTimeMs_ = 30000L;

	private final SharedPreferences preferences_;

	public Settings(final Context context) {
		preferences_ = PreferencesUtils.getPreferences(context);
	}

	public String getUserName() {
		return preferences_.getString(Constants.PREF_USERNAME, unknown_);
	}

	public boolean setUserName(final String userName) {
		return preferences_.edit().putString(Constants.PREF_USERNAME, userName).commit();
	}

	public String getPhoneNumber() {
		return preferences_.getString(Constants.PREF_PHONE_NUMBER, unknown_);
	}

	public boolean setPhoneNumber(final String phoneNumber) {
		return preferences_.edit().putString(Constants.PREF_PHONE_NUMBER, phoneNumber).commit();
	}

	public String getC2dmProjectId() {
		return preferences_.getString(Constants.PREF_C2DM_PROJECT_ID, null);
	}

	public boolean setC2dmProjectId(final String c2dmProjectId) {
		return preferences_.edit().putString(Constants.PREF_C2DM_PROJECT_ID, c2dmProjectId).commit();
	}

	public String getC2dmRegistrationId() {
		return preferences_.getString(Constants.PREF_C2DM_REGISTRATION_ID, null);
	}

	/**
	 * A null id removes the stored one.
	 */
	public boolean setC2dmRegistrationId(final String c2dmRegistrationId) {
		return preferences_.edit().putString(Constants.PREF_C2DM_REGISTRATION_ID, c2dmRegistrationId).commit();
	}

	public boolean setEppServerRegistrationId(final String eppServerRegistrationId) {
		return preferences_.edit().putString(Constants.PREF_EPP_SERVER_REGISTRATION_ID, eppServerRegistrationId).commit();
	}

	public boolean setEppServerOtc(final String eppServerOtc) {
		return preferences_.edit().putString(Constants.PREF_EPP_SERVER_OTC, eppServerOtc).commit();
	}

	public long getBackOffTimeMs() {
		return preferences_.getLong(Constants.PREF_BACK_OFF_TIME_MS, defaultBackOffTimeMs_);
	}

	public boolean setBackOffTimeMs(final long backOffTimeMs) {
		return preferences_.edit().putLong(Constants.PREF_BACK_OFF_TIME_MS, backOffTimeMs).commit();
	}

	public boolean isKnoxLicenseActivated() {
		return preferences_.getBoolean(Constants.PREF_KNOX_LICENSE_LICENSE_ACTIVATED, false);
	}

	public boolean setKnoxLicenseActivated(final boolean knoxLicenseActivated) {
		return preferences_.edit().putBoolean(Constants.PREF_KNOX_LICENSE_LICENSE_ACTIVATED, knoxLicenseActivated).commit();
	}

	/**
	 * Null when no code is stored.
	 */
	public Integer getKnoxLicenseErrorCode() {
		if (!preferences_.contains(Constants.PREF_KNOX_LICENSE_ERROR_CODE)) {
			return null;
		}
		return preferences_.getInt(Constants.PREF_KNOX_LICENSE_ERROR_CODE, 0);
	}

	/**
	 * A null code removes the stored one.
	 */
	public boolean setKnoxLicenseErrorCode(final Integer knoxLicenseErrorCode) {
		final SharedPreferences.Editor editor = preferences_.edit();
		if (knoxLicenseErrorCode == null) {
			editor.remove(Constants.PREF_KNOX_LICENSE_ERROR_CODE);
		} else {
			editor.putInt(Constants.PREF_KNOX_LICENSE_ERROR_CODE, knoxLicenseErrorCode);
		}
		return editor.commit();
	}
}
