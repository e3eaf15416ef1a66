/*
 * Issues a GET and parses the JSON reply into clazz with a Gson shared by every instance of this
 * class, then passes the result to the listener. It keeps Volley's inherited cache key and default
 * empty body. The cache entry is built from the headers, or from a lifetime set through
 * setCacheExpirationTime before the response is parsed.
 */
package com.welbezo.service.api;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syvibex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class GsonBaseRequestGet<T> extends Request<T> {
    public static final boolean DEBUG = true;
    public static final int TIMEOUT_MS = 20000;
    public static final long CACHE_MAX_AGE = 1492154928;
    public static final int CACHE_DEFAULT_EXP = 0;
    public static final int CACHE_IGNORE_EXP = -1;
    /**
     * A separate static from GsonBaseRequest's, so each class's setGson affects only its own
     * requests.
     */
    protected static Gson mGson = new Gson();
    protected final Type clazz;
    protected long mCacheExp = CACHE_DEFAULT_EXP;
    protected final Response.Listener<T> listener;

    public GsonBaseRequestGet(String url, Type clazz, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        // One retry after a 20000 ms timeout; with the default backoff multiplier of 1, the second
        // attempt gets 40000 ms.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.clazz = clazz;
        this.listener = listener;

    }

    /**
     * Sets the {@link Gson} instance to use for serializing and deserializing
     * the JSON data.
     *
     * @param gson a {@link Gson} instance to use for both serializing and
     *             deserializing the JSON data.
     */
    public static void setGson(Gson gson) {
        mGson = gson;
    }

    public void setCacheExpirationTime(long cacheExp) {
        mCacheExp = cacheExp;
    }

    @Override
    public String getBodyContentType() {
        // Only a declared type: getBody is not overridden, and Volley's default sends nothing
        // because getParams is not overridden either.
        return "application/json";
    }

    @Override
    protected Response<T> parseNetworkResponse(
            NetworkResponse response) {
        Response<T> result;
        try {
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            if (DEBUG) LogUtils.LOG("response :" + json);

            // A null parse result from an empty reply is delivered as success. JSON that fails to
            // parse reaches the error listener as a ParseError.
            result = Response.success(
                    mGson.fromJson(json, this.clazz),
                    parseCacheHeaders(response, mCacheExp));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    public static Cache.Entry parseCacheHeaders(NetworkResponse response, long cacheExp) {

        Cache.Entry entry;
        // Zero hands the choice to Volley's header parsing, so Cache-Control and Expires decide
        // the lifetime.
        if (cacheExp == CACHE_DEFAULT_EXP) {
            entry = HttpHeaderParser.parseCacheHeaders(response);
        } else {
            // Custom entry that expires cacheExp (or CACHE_MAX_AGE) after now
            long now = System.currentTimeMillis();

            // Example: cacheExp -1 and now T give softTtl = ttl = T + CACHE_MAX_AGE. A cacheExp of
            // 5000 gives T + 5000 for both.
            long cacheHitButRefreshed = (cacheExp == CACHE_IGNORE_EXP) ? CACHE_MAX_AGE : cacheExp;
            long cacheExpired = cacheHitButRefreshed;
            long softExpire = now + cacheHitButRefreshed;
            long ttl = now + cacheExpired;

            entry = new Cache.Entry();
            entry.data = response.data;
            entry.etag = null;
            entry.softTtl = softExpire;
            entry.ttl = ttl;
            entry.serverDate = now;
            entry.responseHeaders = response.headers;
        }

        return entry;
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener drops the result; failures still reach the error listener given to the
        // constructor.
        if (listener != null)
            listener.onResponse(response);
    }

}
