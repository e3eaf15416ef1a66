package com.welbezo.rest.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.rest.auth.listener.AuthListener;
import com.welbezo.rest.auth.persistence.OAuthManagerPersistence;
import com.welbezo.rest.auth.service.IAuthWebService;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Deals with methods to authenticate sdk
 */
public class TheOAuthManager {

    private Context mContext;

    private OAuthManagerPersistence mOAuthManagerPersistence;

    private Logger mLogAuthenticate;
    private Logger mLogSDKFlow;

    private RestAdapter mRestAdapter;

    private IAuthWebService mAuthWebService;

    private AuthenticationMode mAuthenticationMode;

    /**
     * Listeners are notified in the order they were added, once for each token accepted in
     * accessTokenCallback.
     */
    private ArrayList<AuthListener> mAuthListeners=new ArrayList<AuthListener>();

    /**
     * Set by authenticate and cleared by both callback methods, so at most one token request is
     * pending at a time.
     */
    private Boolean authenticationInProgress=false;
    private Gson gson=new Gson();

    public TheOAuthManager(RestAdapter restAdapter,Context context,AuthenticationMode postsAuthenticationMode){
        mContext = context;
        mAuthenticationMode = postsAuthenticationMode;
        mOAuthManagerPersistence = new OAuthManagerPersistence(context);
        mRestAdapter=restAdapter;
        mAuthWebService = mRestAdapter.create(IAuthWebService.class);
        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow",context);
        mLogSDKFlow.info("Authentication Manager initialized");
        mLogAuthenticate = OnyxLogger.getLogger("Authentication",context);
    }

    /**
     * Stores the pin when the pin based authentication is used
     * @param pin the pin
     */
    public void  setAuthExtraData(String pin){
        // In client-secret mode the value is dropped and nothing is stored.
        if(mAuthenticationMode == AuthenticationMode.PIN_BASED ){
            mOAuthManagerPersistence.storePin(pin);
        }
    }

    /**
     * If the received token is expired a renewal of the token is necessary
     * @return boolean
     */
     public boolean isTokenInvalid(){
        // Invalid when no token is stored, when it has no expiry date, or when the expiry is
        // before now; a token expiring exactly now still counts as valid.
        AccessToken token = mOAuthManagerPersistence.loadAccessToken(mAuthenticationMode);
        if(token != null) {
            Calendar expiresOn = token.getExpireDate();
            if(expiresOn != null && !expiresOn.before(Calendar.getInstance())) {
                return false;
            }
        }
        return true;
    }

    public boolean isAuthorized() {
        return !isTokenInvalid();
    }

    /**
     * The authentication process
     */
    public void authenticate(){

        mLogSDKFlow.info("Authenticate. Mode: " +
                mAuthenticationMode + " .Is authentication in progress " +
            authenticationInProgress);
        // A call made while a request is pending is ignored, not queued; callers learn of the
        // result only through the listeners.
        if(!authenticationInProgress) {
            authenticationInProgress=true;
            if (mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED) {
                authenticateBasedOnClientSecret();
            } else if (mAuthenticationMode == AuthenticationMode.PIN_BASED) {
                authenticateBasedOnPin();
            } else {
                authenticateBasedOnClientSecret();
            }
        }
    }

    /**
     * Authenticate with the CMS using the client_id and secret of the developer
     */
    private void authenticateBasedOnClientSecret(){

        mLogSDKFlow.info("Authenticate based on client secret");

        // The body comes from the manifest's client id and secret, the device id, the fixed value
        // "2.2", the package name and the client_credentials grant type.
        HashMap<String,String> vHashMap = Utilities.getAuthBodyForClientSecretBasedToken(getAuthClient(mContext),getAuthSecret(mContext),Utilities.getUniqueId(mContext),"2.2",mContext.getPackageName(),"client_credentials");
        mAuthWebService.getAccessTokenBasedOnClientSecret(vHashMap, accessTokenCallback);

    }

    /**
     *  Authenticate with the CMS using the pin number of the developer.
     */
    private void authenticateBasedOnPin(){
        mLogSDKFlow.info("Authenticate based on pin");

        // If no pin was ever stored, the "no pin" default is sent as the pin.
        HashMap<String,String> vHashMap = Utilities.getAuthBodyForPinBasedToken(mOAuthManagerPersistence.loadPin(),Utilities.getUniqueId(mContext),"2.2",mContext.getPackageName(),"client_credentials");
        mAuthWebService.getAccessTokenBasedOnPin(vHashMap, accessTokenCallback);
    }

    /**
     * Returns the Onyx Client ID as indicated in the AndroidManifest <application> section.
     * @return the Onyx Client ID.
     */
    public static String getAuthClient(Context context){
        return Utilities.getAppMetaData(context,"clientid");
    }

    /**
     * Returns the Onyx Client Secret as indicated in the AndroidManifest <application> section.
     * @return the Onyx Client Secret.
     */
    public static String getAuthSecret(Context context){
        return Utilities.getAppMetaData(context,"secret");
    }

    /**
     * Register an AuthListener to be called when authorization
     * events occur on the TheOAuthManager
     * @param pAuthListener the AuthListener to add
     */
    public void addAuthListener(AuthListener pAuthListener){
        mAuthListeners.add(pAuthListener);
    }

    /**
     * Get the Access Token.
     * @return the Access Token
     */
    public AccessToken getAccessToken(){
        return mOAuthManagerPersistence.loadAccessToken(mAuthenticationMode);
    }


    /**
     * The callback defined for the authentication method
     */
    Callback<AccessToken> accessTokenCallback = new Callback<AccessToken>() {
        @Override
        public void success(AccessToken token, Response response) {
            // A null token or one with expiresIn 0 is only logged: nothing is stored, listeners
            // are not called, and any earlier stored token stays.
            if(token != null){
                if(token.getExpiresIn() != 0) {
                    // The expiry is set before the token is serialized, so the stored JSON carries
                    // the date isTokenInvalid later reads.
                    token.setExpireDate();
                    mLogSDKFlow.info("Token is valid.");
                    mOAuthManagerPersistence.storeAccessToken(mAuthenticationMode, gson.toJson(token));
                    for(AuthListener vListener: mAuthListeners){
                        vListener.onAuthorized();
                    }
                }else{
                    mLogSDKFlow.error("Token obtained from CMS is invalid");
                }
            }else{
                mLogSDKFlow.error("Token obtained from CMS is invalid");
            }
            // Cleared on every success path, rejected tokens included, so a later authenticate
            // call can retry.
            authenticationInProgress=false;
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            mLogSDKFlow.error("Request for new access token failed.", retrofitError);

            // No retry is made here and listeners are not told; clearing the flag lets the next
            // authenticate call try again.
            authenticationInProgress=false;

        }
    };
}
