/*
 * Gets an OAuth access token from the token service, keeps it as JSON in the "authManager" shared
 * preferences, and runs a caller's callable once a usable token exists. The authentication mode
 * and the production/staging choice select one of four token keys, the request body and the
 * endpoint. checkTokenAndExecuteRequest either calls the callable at once or goes through
 * authenticateAndExecuteRequest, which queues a GsonBaseRequest, stores the reply, broadcasts the
 * outcome and then calls the callable. Client-secret mode needs setAuthenticationMode first to
 * load credentials; pin mode needs setAuthenticationExtraData.
 */
package com.welbezo.service.api.oauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.api.GsonBaseRequest;
import com.welbezo.utilities.Utilities;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class OAuthManager {
    private static final String TAG = "OAuthManager";
    private static String GET_TOKEN_URL = "/oauth/client";
    private static String GET_TOKEN_DEMO_URL = "/oauth/demo";
    /**
     * Read from a system property when it is set, otherwise the built-in default. Staging has no
     * such override.
     */
    private static String BASE_URL = System.getProperty("welbezo.baseUrl", "https://connect.service.example");
    private static String BASE_STAGING_URL = "https://staging.service.example";
    public static String OAUTH_TOKEN_PROD_SHARED_PREFERENCE = "OAuth_token_prod";
    public static String OAUTH_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_token_staging";
    public static String OAUTH_DEMO_TOKEN_SHARED_PREFERENCE = "OAuth_demo_token";
    public static String OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_demo_token_staging";
    /**
     * Default returned when no token is stored. getAccessToken compares against this exact
     * instance.
     */
    private static String NO_TOKEN = "no token";
    private static String PIN_SH_ENTRY = "pin sh entry";
    private static String NO_PIN = "no pin";
    private static String SH_AUTH_MANAGER = "authManager";
    /**
     * Static, so each new manager replaces the context used by every instance.
     */
    private static Context mApplicationContext;
    private String mClientId;
    private String mClientSecret;
    private String mSDKVersion;
    private String mAPIVersion;
    private SharedPreferences mSharedPreferences;
    /**
     * Pin mode unless setAuthenticationMode says otherwise. The mode picks the token key, the
     * request body and the endpoint.
     */
    private AuthenticationMode mAuthenticationMode = AuthenticationMode.PIN_BASED;
    private RequestQueue mRequestQueue;
    private String mIdentifier;
    private boolean mIsProduction;
    private Logger mLog = Logger.getLogger(TAG);
    private Logger mLogSDKFlow;
    private Gson gson = new Gson();
    private Logger mLogOldAuthentication;


    public OAuthManager(String SDKVersion, String APIVersion, String identifier, Context applicationContext, RequestQueue requestQueue, boolean isProduction) {
        mSDKVersion = SDKVersion;
        mAPIVersion = APIVersion;
        mIdentifier = identifier;
        mApplicationContext = applicationContext;
        mSharedPreferences = applicationContext.getSharedPreferences(SH_AUTH_MANAGER, Context.MODE_PRIVATE);
        mRequestQueue = requestQueue;
        mIsProduction = isProduction;
        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", applicationContext);
        mLogSDKFlow.info("Old Authentication Manager instantiated");
        mLogOldAuthentication = OnyxLogger.getLogger("OldAuthentication", applicationContext);
    }

    public void setAuthenticationMode(AuthenticationMode authenticationMode) {
        mLogOldAuthentication.trace("Set authentication mode " + authenticationMode);
        mAuthenticationMode = authenticationMode;
        if (mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED) {
            // Loaded from the app manifest's meta-data only when switching to this mode. Either
            // value is null if the entry or the package info is missing.
            mClientId = getAppMetaData(mApplicationContext, "clientid");
            mClientSecret = getAppMetaData(mApplicationContext, "secret");
        }
    }

    public void setAuthenticationExtraData(String authExtraData) {
        // Ignored in client-secret mode. In pin mode the text becomes the demo_token sent with the
        // next token request.
        if (mAuthenticationMode == AuthenticationMode.PIN_BASED)
            storePin(authExtraData);
    }


    public void pinLogOut(boolean isProduction) {
        mLogOldAuthentication.trace("Log out. Authentication based on pin. Environment "+ isProduction);
        // Afterwards the pin request sends the literal "no pin" until a new pin is stored. Writing
        // null below removes the demo token key, so getAccessToken returns null and the next check
        // fetches a new token; client-secret tokens are kept.
        storePin(NO_PIN);
        // Reset demo token
        mSharedPreferences.edit().putString(isProduction ? OAUTH_DEMO_TOKEN_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE, null).apply();
    }

    private String getAppMetaData(Context context, String key) {
        String value = null;
        try {
            // metaData is null when the manifest declares no meta-data. The resulting
            // NullPointerException is caught below and null is returned.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(key);
            mLogOldAuthentication.trace("Meta-data value for key " + key + " loaded: " + (value != null));
        } catch (PackageManager.NameNotFoundException e) {
            mLogOldAuthentication.error("Failed to load meta-data with key "+key, e);
        } catch (NullPointerException e) {
            mLogOldAuthentication.error("Failed to load meta-data with key "+key, e);
        }
        return value;
    }

    public void checkTokenAndExecuteRequest(final Callable<Integer> func, boolean tokenExpired, boolean isProduction) {
        AccessToken accessToken = getAccessToken(isProduction);
        // Validity rests only on a positive expiresIn and the caller's tokenExpired flag; no clock
        // is compared. E.g. expiresIn 3600 with tokenExpired false runs func at once, while a
        // missing token, expiresIn 0 or tokenExpired true fetches a token first.
        if (accessToken != null && accessToken.getExpiresIn() > 0) {
            if (!tokenExpired) {
                try {
                    mLogOldAuthentication.trace("Token not expired. Execute request");
                    // Exceptions from the callable are logged with their cause and dropped; the
                    // caller gets no signal.
                    func.call();
                } catch (Exception e) {
                    mLogOldAuthentication.error("Failed to execute function", e);
                }
            } else {
                mLogOldAuthentication.trace("Token expired. Request new token and execute request");
                authenticateAndExecuteRequest(func, isProduction);
            }
        } else {
            mLogOldAuthentication.trace("Token not available. Request token and execute request");
            authenticateAndExecuteRequest(func, isProduction);
        }

    }

    private void sendBroadcastRequestUnauthorized() {
        // Action is the package name plus ".content". Receivers tell this broadcast from the
        // authorized one by tags_type.
        Intent intent = new Intent(mApplicationContext.getPackageName() + ".content");
        intent.putExtra("tags_type", "web_requests_type");
        intent.putExtra("extra_info", "request_unauthorized");
        mApplicationContext.sendBroadcast(intent);
    }

    private void sendBroadcastRequestAuthorized() {
        Intent intent = new Intent(mApplicationContext.getPackageName() + ".content");
        intent.putExtra("tags_type", "web_request_authorized");
        // Uses the extra key "extra_info_authorized" instead of "extra_info", so receivers must
        // read the key that matches the broadcast.
        intent.putExtra("extra_info_authorized", "request_authorized");
        mApplicationContext.sendBroadcast(intent);
    }

    public void authenticateAndExecuteRequest(final Callable<Integer> func, final boolean isProduction) {
        GsonBaseRequest<AccessToken> tokenRequest = buildAuthTokenRequest(
                new Response.Listener<AccessToken>() {
                    @Override
                    public void onResponse(AccessToken token) {
                        mLogOldAuthentication.trace("Auth token obtained. Authentication mode is " + mAuthenticationMode.toString());
                        if (token != null) {
                            // Only an expiresIn of exactly 0 counts as a rejected token. In that
                            // case func is not run.
                            if (token.getExpiresIn() == 0) {
                                mLogOldAuthentication.warn("Token received from CMS is invalid. User unauthorized");
                                sendBroadcastRequestUnauthorized();
                            } else {
                                Gson gson = new Gson();
                                String tokenAsJson = gson.toJson(token);
                                mLogOldAuthentication.trace("Token is valid");

                                // The key follows the mode current when the reply arrives, by the
                                // same rule getAccessToken uses. A later check in the same mode
                                // and environment therefore finds this token.
                                mSharedPreferences.edit().putString(mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? (isProduction ? OAUTH_TOKEN_PROD_SHARED_PREFERENCE : OAUTH_TOKEN_STAGING_SHARED_PREFERENCE) : (isProduction ? OAUTH_DEMO_TOKEN_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE), tokenAsJson).apply();
                                // The authorized broadcast goes out before func runs, so it is
                                // sent even if func then fails.
                                sendBroadcastRequestAuthorized();
                                try {
                                    mLogOldAuthentication.trace("Re-execute request after new token was obtained");
                                    func.call();
                                } catch (Exception e) {
                                    mLogOldAuthentication.error("Failed to execute request/function", e);
                                }

                            }
                        } else {
                            // A null token leaves the callable unrun and sends no broadcast.
                            mLogOldAuthentication.error("Auth token obtained is null");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mLogOldAuthentication.error("Request to obtain new token failed");
                        // The callable is not run, so its caller is told as for a rejected token.
                        sendBroadcastRequestUnauthorized();
                    }
                }, isProduction);
        // Returns at once. Storing the token and running func happen later in the listeners above.
        mRequestQueue.add(tokenRequest);

    }

    public GsonBaseRequest<AccessToken> buildAuthTokenRequest(Response.Listener<AccessToken> successListener, Response.ErrorListener errorListener, boolean isProduction) {
        // Body and URL follow the mode at build time. The function name goes into the body's
        // "function" member, which GsonBaseRequest appends to its cache key.
        JsonObject object = mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? getClientSecretTokenJsonBody("OAUTH_CLIENT_SECRET_TOKEN") : getPinTokenJsonBody("OAUTH_PIN_TOKEN");
        // Returned without being queued, so a direct caller must add it to a request queue itself.
        GsonBaseRequest<AccessToken> tokenRequest = new GsonBaseRequest<AccessToken>(composeUrl(isProduction), object, AccessToken.class, successListener, errorListener);
        return tokenRequest;
    }


    private void storePin(String pin) {
        mSharedPreferences.edit().putString(PIN_SH_ENTRY, pin).apply();
    }

    private String loadPin() {
        // When no pin was ever stored this returns "no pin", which is then sent as demo_token.
        return mSharedPreferences.getString(PIN_SH_ENTRY, NO_PIN);
    }

    public AccessToken getAccessToken(boolean isProduction) {
        Gson gson = new Gson();
        // E.g. pin mode with isProduction false reads OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE,
        // and client-secret mode with isProduction true reads OAUTH_TOKEN_PROD_SHARED_PREFERENCE.
        String tokenAsString = mSharedPreferences.getString(mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? (isProduction ? OAUTH_TOKEN_PROD_SHARED_PREFERENCE : OAUTH_TOKEN_STAGING_SHARED_PREFERENCE) : (isProduction ? OAUTH_DEMO_TOKEN_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE), NO_TOKEN);
        AccessToken accessToken = null;
        // getString hands back the default instance itself when nothing is stored
        if (tokenAsString != NO_TOKEN) {
            accessToken = gson.fromJson(tokenAsString, AccessToken.class);
        }
        return accessToken;
    }

    private JsonObject getClientSecretTokenJsonBody(String function) {
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonParams = new JsonObject();
        // An empty parameters object is always sent alongside the top-level fields.
        jsonObject.add("parameters", jsonParams);
        jsonObject.addProperty("function", function);
        jsonObject.addProperty("client_id", mClientId);
        jsonObject.addProperty("client_secret", mClientSecret);
        jsonObject.addProperty("installid", Utilities.getUniqueId(mApplicationContext));
        jsonObject.addProperty("version", mSDKVersion);
        jsonObject.addProperty("identifier", mIdentifier);
        jsonObject.addProperty("grant_type", "client_credentials");
        return jsonObject;
    }

    private JsonObject getPinTokenJsonBody(String function) {
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonParams = new JsonObject();
        jsonObject.add("parameters", jsonParams);
        jsonObject.addProperty("function", function);
        // The stored pin, or "no pin" when none has been set or after pinLogOut.
        jsonObject.addProperty("demo_token", loadPin());
        jsonObject.addProperty("installid", Utilities.getUniqueId(mApplicationContext));
        jsonObject.addProperty("version", mSDKVersion);
        jsonObject.addProperty("identifier", mIdentifier);
        jsonObject.addProperty("grant_type", "client_credentials");
        return jsonObject;
    }


    private String composeUrl(boolean isProduction) {
        // E.g. client-secret mode on staging gives BASE_STAGING_URL + "/oauth/client", while pin
        // mode on production gives BASE_URL + "/oauth/demo".
        return isProduction ? (mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? BASE_URL + GET_TOKEN_URL : BASE_URL + GET_TOKEN_DEMO_URL) : (mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? BASE_STAGING_URL + GET_TOKEN_URL : BASE_STAGING_URL + GET_TOKEN_DEMO_URL);
    }

}
