/*
 * Sends a POST whose body is a Gson JsonObject written as JSON. It parses the reply into the type
 * given as clazz with a Gson shared by every instance of this class, then hands the result to the
 * listener. Volley calls parseNetworkResponse first to build both the parsed value and the cache
 * entry, then calls deliverResponse with that value. The cache entry comes from the server's
 * headers unless setCacheExpirationTime was given a nonzero lifetime before the response is
 * parsed.
 */
package com.welbezo.service.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.syvibex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class GsonBaseRequest<T> extends Request<T> {

    public static final boolean DEBUG = true;
    public static final String TAG = "GsonBaseRequest";
    public static final int TIMEOUT_MS = 20000;
    public static final long CACHE_MAX_AGE = 1492154928;
    public static final int CACHE_DEFAULT_EXP = 0;
    public static final int CACHE_IGNORE_EXP = -1;
    /**
     * Static, so setGson swaps the parser for every request of this class, including queued ones
     * not yet parsed.
     */
    protected static Gson mGson = new Gson();
    protected final Type clazz;
    /**
     * Zero keeps header-based caching and -1 selects CACHE_MAX_AGE. Any other value is used as the
     * lifetime in milliseconds from the moment the response is parsed.
     */
    protected long mCacheExp = CACHE_DEFAULT_EXP;
    protected final JsonObject body;
    protected final Response.Listener<T> listener;

    public GsonBaseRequest(String url, JsonObject body, Type clazz, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        // Twenty-second timeout with one retry. With Volley's default backoff multiplier of 1, the
        // retry waits 20000 + 20000 * 1 = 40000 ms.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.body = body;
        this.clazz = clazz;
        this.listener = listener;

    }

    public static void setGson(Gson mGson) {
        GsonBaseRequest.mGson = mGson;
    }

    @Override
    public String getCacheKey() {
        // Requests to one URL that differ by their "function" member get separate cache slots. The
        // element's JSON form is appended, so a string keeps its quotes, e.g.
        // url/"OAUTH_PIN_TOKEN", and a body without that member yields url/null.
        return super.getCacheKey() + "/" + this.body.get("function");
    }

    public void setCacheExpirationTime(long cacheExp) {
        this.mCacheExp = cacheExp;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        LogUtils.LOG("url :" + getUrl());
        return this.body.toString().getBytes();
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

            // An empty reply makes Gson return null, which is delivered as a successful null
            // result. Malformed JSON becomes a ParseError for the error listener.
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
        if (cacheExp == CACHE_DEFAULT_EXP) {
            entry = HttpHeaderParser.parseCacheHeaders(response);
        } else {
            // Custom entry that expires cacheExp (or CACHE_MAX_AGE) after now
            long now = System.currentTimeMillis();

            // With cacheExp 60000 and now = T, softTtl and ttl both become T + 60000. The entry is
            // fresh until then and fully expired after, with no stale-but-refreshing phase in
            // between.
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
        if (listener != null)
            listener.onResponse(response);
    }

}
