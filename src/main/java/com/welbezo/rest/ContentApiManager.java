/*
 * Builds content-for-beacons requests for WelbeZoApiManager to run or queue under a fixed key. It
 * also stores a content ETag in its own private SharedPreferences file, apart from the account
 * one. The beacon list is wrapped in a map at send time and posted through the content service of
 * the shared RestAdapter.
 */
package com.welbezo.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.web.WelbeZo;
import com.welbezo.rest.model.ContentResponse;
import com.welbezo.rest.service.IContentService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import retrofit.Callback;
import retrofit.RestAdapter;

public class ContentApiManager {

    private static final String CONTENT_ETAG_SH_ENTRY = "Content_Etag_SH_Entry";
    private static final String CONTENT_API_SH = "ContentApiSh";
    private static final String NO_ETAG = "NO_ETAG";
    private Context mContext;
    private Logger mLogContentApi;
    private Logger mLogException;
    private RestAdapter mRestAdapter;
    private IContentService mContentService;
    private SharedPreferences mSharedPreferences;

    public ContentApiManager(RestAdapter restAdapter, Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(CONTENT_API_SH, Context.MODE_PRIVATE);

        mRestAdapter = restAdapter;
        mContentService = mRestAdapter.create(IContentService.class);
        mLogContentApi = OnyxLogger.getLogger("ContentApiManager", mContext);
        mLogException = OnyxLogger.getLogger("Exception", mContext);
    }

    public AbstractMap.SimpleEntry<String, Callable<Integer>> getContentForBeaconsRequest(final ArrayList<WelbeZo> beacons, final Callback<ContentResponse> callback) {
        // If building throws, the exception is logged and null is returned in place of an entry.
        try {
            mLogContentApi.info("Execute get content for beacons request");
            String REQUEST_KEY = "Content_For_Beacons_Request";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // The map makes the body a JSON object with a single beacons key holding the
                    // list. The list is captured by reference, so changes made to it before a
                    // queued request runs are what get sent.
                    HashMap<String, ArrayList<WelbeZo>> body = new HashMap<>();
                    body.put("beacons", beacons);
                    mContentService.getContentForBeacons("2.1.4", body, callback);
                    return 1;
                }
            };

            return new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
        } catch (Exception ex) {
            mLogException.trace(ex);
            return null;
        }
    }

    public void setContentDataEtag(String etag) {
        mSharedPreferences.edit().putString(CONTENT_ETAG_SH_ENTRY, etag).apply();
    }

    public String getContentDataEtag() {
        // Returns NO_ETAG until setContentDataEtag has stored a value.
        return mSharedPreferences.getString(CONTENT_ETAG_SH_ENTRY, NO_ETAG);
    }
}
