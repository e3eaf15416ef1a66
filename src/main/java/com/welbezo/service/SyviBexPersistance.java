/*
 * Saves and reads back the authentication mode and an optional extra authentication string in one
 * private shared-preferences file, so these values outlast the process. The mode is stored as its
 * string form and turned back into the enum on load.
 */
package com.welbezo.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.rest.auth.util.AuthenticationMode;

public class SyviBexPersistance {

    private static final String SH_ONYX_SERVICE = "SH_ONYX_SERVICE";
    private static final String SH_AUTHENTICATION_MODE_ENTRY = "AUTHENTICATION_MODE";
    private static final String SH_AUTHENTICATION_EXTRA_DATA_ENTRY = "AUTHENTICATION_EXTRA_DATA";

    private SharedPreferences mSharedPreferences;

    public SyviBexPersistance(Context context) {
        mSharedPreferences = context.getSharedPreferences(SH_ONYX_SERVICE,
                Context.MODE_PRIVATE);
    }

    public void storeAuthenticationMode(AuthenticationMode authenticationMode) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a load right after this call sees the new value.
        mSharedPreferences
                .edit()
                .putString(SH_AUTHENTICATION_MODE_ENTRY,
                        authenticationMode.toString()).apply();
    }

    public AuthenticationMode loadAuthenticationMode() {
        // Until a mode has been stored, this falls back to CLIENT_SECRET_BASED.
        String authenticationModeString = mSharedPreferences.getString(
                SH_AUTHENTICATION_MODE_ENTRY, AuthenticationMode.CLIENT_SECRET_BASED.toString());
        return AuthenticationMode.convertToEnum(authenticationModeString);
    }

    public void storeAuthenticationExtraData(String authenticationExtraData) {
        mSharedPreferences.edit()
                .putString(SH_AUTHENTICATION_EXTRA_DATA_ENTRY, authenticationExtraData).apply();
    }

    public String loadAuthenticationExtraData() {
        // Gives null when no extra data has been stored.
        return mSharedPreferences.getString(SH_AUTHENTICATION_EXTRA_DATA_ENTRY, null);
    }

}
