package com.welbezo.rest.auth.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.rest.auth.util.AuthenticationMode;

/**
 * Stores the received token. It also stores the pin and retrieves the token by the authentication mode selected
 */
public class OAuthManagerPersistence {

    private SharedPreferences mSharedPreferences;

    private static String OAUTH_TOKEN_PROD_SHARED_PREFERENCE = "OAuth_token_prod";
    private static String OAUTH_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_token_staging";
    private static String OAUTH_DEMO_TOKEN_SHARED_PREFERENCE = "OAuth_demo_token";
    private static String OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_demo_token_staging";
    /**
     * Default returned by getString when no token has been stored for a key.
     */
    public static String NO_TOKEN = "no token available";

    private static String PIN_SH_ENTRY = "pin sh entry";
    private static String NO_PIN = "no pin";

    public OAuthManagerPersistence(Context context){
        // These entries live in the app's default preferences file, next to the host app's own
        // settings.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * Store pin in app
     * @param pin
     */
    public void storePin(String pin){
        // apply writes to disk in the background, but later reads through this object see the new
        // value at once.
        mSharedPreferences.edit().putString(PIN_SH_ENTRY,pin).apply();
    }

    /**
     * get pin
     * @return pin
     */
    public String loadPin(){
        return mSharedPreferences.getString(PIN_SH_ENTRY, NO_PIN);
    }

    /**
     * Load the {@link AccessToken} from shared preferences
     * @param authenticationMode The mode of authentication
     * @return Access token
     */
    public AccessToken loadAccessToken(AuthenticationMode authenticationMode) {
        Gson vGson = new Gson();
        AccessToken vToken = null;

        // CLIENT_SECRET_BASED reads the prod key and every other mode, null included, reads the
        // demo key; storeAccessToken must use the same mapping.
        String vTokenJSON = mSharedPreferences.getString(authenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? OAUTH_TOKEN_PROD_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_SHARED_PREFERENCE, NO_TOKEN);
        if (vTokenJSON != NO_TOKEN) {
            vToken = vGson.fromJson(vTokenJSON, AccessToken.class);
        }

        return vToken;
    }

    /**
     * Store the {@link AccessToken} in the shared preferences
     * @param authenticationMode The mode of authentication
     * @param AccessToken The access token
     */
    public void storeAccessToken(AuthenticationMode authenticationMode, String AccessToken) {

        // Key choice mirrors loadAccessToken, and each store replaces the previous token for that
        // mode.
        mSharedPreferences.edit().putString(authenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? OAUTH_TOKEN_PROD_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_SHARED_PREFERENCE, AccessToken).apply();

    }
}
