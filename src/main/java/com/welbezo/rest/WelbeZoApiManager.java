/*
 * Owns the one RestAdapter shared by the account and content managers and gates their requests on
 * OAuth authorization. Callers build a keyed request with a sub-manager and pass it to
 * executeRequest. If authorized, the request runs at once; otherwise authentication starts and the
 * request waits in requestQueue. TheOAuthManager calls onAuthorized, which replays the queued
 * requests. An interceptor adds a Bearer token header to each outgoing call while authorized.
 */
package com.welbezo.rest;

import android.content.Context;

import com.welbezo.logging.OnyxLogger;
import com.welbezo.rest.auth.TheOAuthManager;
import com.welbezo.rest.auth.listener.AuthListener;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.utilities.Utilities;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class WelbeZoApiManager implements AuthListener {

    private static WelbeZoApiManager sInstance;
    private AccountApiManager mAccountApiManager;
    private ContentApiManager mContentApiManager;

    private RestAdapter mRestAdapter;
    /**
     * Pending requests keyed by request name, so a key appears at most once; this map is also the
     * lock used by executeRequest and onAuthorized.
     */
    private HashMap<String, Callable<Integer>> requestQueue = new HashMap<>();
    private TheOAuthManager mAuthManager;
    private Context mContext;
    private Logger mLogSDKFlow;
    private Logger mLogRestApi;
    private Logger mLogException;

    /**
     * The first call fixes the context and the authentication mode; later calls return that
     * instance and ignore both arguments.
     */
    public static WelbeZoApiManager getInstance(final Context context, final AuthenticationMode authMode) {
        if (sInstance == null) {
            sInstance = new WelbeZoApiManager(context, authMode);
            return sInstance;
        }

        return sInstance;
    }

    private WelbeZoApiManager(Context context, AuthenticationMode authMode) {
        mContext = context;
        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(Utilities.getBaseUrl(true))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // mAuthManager is assigned after build, which works because the
                        // interceptor runs only when a request is sent, and by then the field is
                        // set.
                        if (mAuthManager.isAuthorized()) {
                            String authorizationHeader = "Bearer " + mAuthManager.getAccessToken().getAccessToken();
                            request.addHeader("Authorization", authorizationHeader);
                        }
                    }
                })
                .build();
        mAuthManager = new TheOAuthManager(mRestAdapter, mContext, authMode);
        mAuthManager.addAuthListener(this);
        mAccountApiManager = new AccountApiManager(mRestAdapter, mContext);
        mContentApiManager = new ContentApiManager(mRestAdapter, mContext);
        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", context);
        mLogSDKFlow.info("WelbeZoApi Manager initialized");
        mLogRestApi = OnyxLogger.getLogger("RestApiCalls", context);
        mLogException = OnyxLogger.getLogger("Exception", context);
    }

    public void setAuthExtraData(String authExtraData) {
        mAuthManager.setAuthExtraData(authExtraData);
    }

    public void executeRequest(AbstractMap.SimpleEntry<String, Callable<Integer>> request) {
        mLogRestApi.debug("Execute request -> init");
        synchronized (requestQueue) {
            Callable<Integer> requestBody = request.getValue();
            String requestKey = request.getKey();
            if (mAuthManager.isAuthorized()) {
                try {
                    mLogRestApi.debug("Execute request -> is authorized");
                    requestBody.call();
                } catch (Exception ex) {
                    mLogException.trace(ex);
                    mLogRestApi.debug("Execute request -> exception");
                }

                // A call that throws is logged and its key is still removed, so it is not retried.
                if (requestQueue.containsKey(requestKey))
                    requestQueue.remove(requestKey);
            } else {
                mLogRestApi.debug("Execute request -> unauthorized");
                // authenticate is called for every unauthorized request, even when the key is
                // already queued. A repeated key keeps the first callable and drops the new one:
                // two account requests made before login leave one Account_Data_Request entry,
                // which later runs once with the first callback.
                mAuthManager.authenticate();
                if (requestQueue.containsKey(requestKey))
                    return;
                else{
                    requestQueue.put(requestKey, requestBody);
                    return;
                }
            }
        }
    }

    @Override
    public void onAuthorized() {
        mLogRestApi.debug("Token generated -> app authorized");
        synchronized (requestQueue) {
            // Iterate over a copy, executeRequest removes entries from the queue
            for (HashMap.Entry<String, Callable<Integer>> requestQueueEntry : new HashMap<>(requestQueue).entrySet()) {
                AbstractMap.SimpleEntry<String, Callable<Integer>> request = new AbstractMap.SimpleEntry<>(requestQueueEntry.getKey(), requestQueueEntry.getValue());
                // executeRequest takes the same lock again, which Java's reentrant monitors allow;
                // if authorization is lost again, the entry stays queued and authentication
                // restarts.
                executeRequest(request);
            }
        }
    }

    @Override
    public void onUnauthorized() {

    }

    public AccountApiManager getAccountApiManager() {
        return mAccountApiManager;
    }

    public ContentApiManager getContentApiManager() {
        return mContentApiManager;
    }
}
