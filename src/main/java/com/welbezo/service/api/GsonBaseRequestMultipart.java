/*
 * Uploads one file and a reporter string as a multipart POST, then parses the JSON reply into
 * clazz. The constructor builds the multipart entity once from a directory, a file name and the
 * reporter text. getBodyContentType and getBody both read that same entity, so the boundary named
 * in the header matches the one in the written bytes. Parsing, caching and delivery follow the
 * same rules as the JSON requests in this package, with this class's own static Gson and Volley's
 * inherited cache key.
 */
package com.welbezo.service.api;

import android.util.Log;

import com.android.volley.AuthFailureError;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class GsonBaseRequestMultipart<T> extends Request<T> {

    public static final boolean DEBUG = true;
    public static final String TAG = "MultipartRequest";
    public static final int TIMEOUT_MS = 20000;
    public static final long CACHE_MAX_AGE = 1492154928;
    public static final int CACHE_DEFAULT_EXP = 0;
    public static final int CACHE_IGNORE_EXP = -1;
    /**
     * Separate from the other request classes' Gson; setGson here affects only multipart requests.
     */
    protected static Gson mGson = new Gson();
    protected final Type clazz;
    protected long mCacheExp = CACHE_DEFAULT_EXP;
    private static final String FILE_PART_NAME = "logFile";
    private static final String REPORTER_NAME = "reporter";
    /**
     * One builder per request. It is used once, in the constructor, and never reset.
     */
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    private HttpEntity mHttpEntity;
    protected final Response.Listener<T> listener;


    public GsonBaseRequestMultipart(String logFilePathLog, String fileName, String reporter, String url, Type clazz, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // One retry after a 20000 ms timeout; the retry gets 40000 ms with the default backoff
        // multiplier of 1.
        this.clazz = clazz;
        this.listener = listener;


        // Must run before the request is queued, because getBodyContentType and getBody
        // dereference mHttpEntity without a null check.
        mHttpEntity = buildMultipartEntity(logFilePathLog, fileName, reporter);

    }



    public static void setGson(Gson mGson) {
        GsonBaseRequestMultipart.mGson = mGson;
    }

    private HttpEntity buildMultipartEntity(String logFilePathLog, String fileName, String reporter) {

        Log.v(TAG, "BUILD MULTIPART");
        // The file is looked up inside the directory logFilePathLog. It is added even when
        // unreadable; getBody then fails the request.
        File file = new File(new File(logFilePathLog), fileName);

        Log.v(TAG, "FILE found " + file.canRead());
        // Sent under the form name "logFile". FileBody only holds the File here, so its contents
        // are read when the entity is written.
        entity.addPart(FILE_PART_NAME, new FileBody(file));


        try {
            // If StringBody throws, the exception is dropped and the entity is built without the
            // reporter part.
            entity.addPart(REPORTER_NAME, new StringBody(reporter));
        } catch (UnsupportedEncodingException e1) {
        }
        return entity.build();
    }



    public void setCacheExpirationTime(long cacheExp) {
        this.mCacheExp = cacheExp;
    }

    @Override
    public String getBodyContentType() {
        // Carries the boundary generated by the builder. The server splits the body on it, so it
        // has to come from the same entity that getBody writes.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Each call writes the whole entity again and reads the file anew, so a retry sends
            // the full body. A file that can't be read fails the request (Volley hands the error
            // to the error listener) rather than sending a truncated body.
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            Log.v(TAG, "IOException");
            // AuthFailureError is the only checked exception getBody may declare, which is why an
            // I/O failure is wrapped in it.
            throw new AuthFailureError("Log file could not be read", e);
        }
        return bos.toByteArray();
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

            // An empty reply parses to null and is delivered as success. Malformed JSON becomes a
            // ParseError for the error listener.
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
        // Zero leaves the lifetime to the response's caching headers via Volley's parser.
        if (cacheExp == CACHE_DEFAULT_EXP) {
            entry = HttpHeaderParser.parseCacheHeaders(response);
        } else {
            // Custom entry that expires cacheExp (or CACHE_MAX_AGE) after now
            long now = System.currentTimeMillis();

            // Example: cacheExp -1 at time T gives softTtl = ttl = T + CACHE_MAX_AGE, so the entry
            // never enters a refresh-while-serving phase.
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
        // A null listener drops the parsed result; errors still reach the error listener.
        if (listener != null)
            listener.onResponse(response);
    }

}
