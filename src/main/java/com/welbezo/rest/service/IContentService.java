/*
 * Retrofit declaration of an asynchronous POST for beacon contents: apiVersion fills the URL path,
 * the map of string keys to WelbeZo lists is serialized as the request body, and the
 * ContentResponse arrives through the callback.
 */
package com.welbezo.rest.service;

import com.welbezo.model.web.WelbeZo;
import com.welbezo.rest.model.ContentResponse;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface IContentService
{
    @POST("/api/v{apiVersion}/beacons/contents")
    void getContentForBeacons(
            @Path("apiVersion") String apiVersion,
            @Body HashMap<String, ArrayList<WelbeZo>> beaconsList,
            Callback<ContentResponse> callback
    );
}
