/*
 * Builds account-data requests and keeps the account ETag between runs. The returned entry is
 * handed to WelbeZoApiManager.executeRequest, which either runs it or queues it under its key
 * until authorization succeeds. The web service is created from the shared RestAdapter, so its
 * calls get the same Authorization header. The ETag lives in a private SharedPreferences file and
 * is read back each time a request is sent.
 */
package com.welbezo.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.web.AccountResponse;
import com.welbezo.rest.service.IAccountWebService;

import java.util.AbstractMap;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import retrofit.Callback;
import retrofit.RestAdapter;

public class AccountApiManager {

    private static final String ETAG_SH_ENTRY = "ETAG_SH_ENTRY";
    private static final String ACCOUNT_API_SH = "AccountApiSh";
    private static final String NO_ETAG = "NO_ETAG";
    private Context mContext;
    private Logger mLog;
    private Logger mLogException;
    private RestAdapter mRestAdapter;
    private SharedPreferences mSharedPreferences;

    private final IAccountWebService mAccountWebService;

    public AccountApiManager(RestAdapter restAdapter, Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(ACCOUNT_API_SH, Context.MODE_PRIVATE);

        mRestAdapter = restAdapter;
        mAccountWebService = mRestAdapter.create(IAccountWebService.class);
        mLog = OnyxLogger.getLogger("AccountAPIManager", mContext);
        mLogException = OnyxLogger.getLogger("Exception", mContext);
    }

    /**
     * Builds the request without sending it. The caller runs it through WelbeZoApiManager,
     * which may queue it until authorized. The key identifies the request in that queue, so only
     * one pending account request exists at a time.
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> getAccountDataRequest(final Callback<AccountResponse> callback) {
        mLog.info("Execute get account data request");
        String REQUEST_KEY = "Account_Data_Request";
        Callable<Integer> request = new Callable<Integer>() {
            @Override
            public Integer call() {
                // The ETag is read when the callable runs, not when it is built, so a request
                // queued before setAccountDataEtag still sends the newest value; with none stored
                // it sends NO_ETAG. The call uses Retrofit's asynchronous Callback form, so 1 is
                // returned before any reply arrives.
                mAccountWebService.getAccountData("2.1.4", getAccountDataEtag(), callback);
                return 1;
            }
        };

        return new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
    }

    public void setAccountDataEtag(String etag) {
        mSharedPreferences.edit().putString(ETAG_SH_ENTRY, etag).apply();
    }

    public String getAccountDataEtag() {
        return mSharedPreferences.getString(ETAG_SH_ENTRY, NO_ETAG);
    }
}
