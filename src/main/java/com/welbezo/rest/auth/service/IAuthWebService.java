/*
 * Retrofit interface whose two POST calls send a string map as the JSON body and deliver the
 * parsed AccessToken asynchronously through the callback instead of returning it.
 */
package com.welbezo.rest.auth.service;

import com.welbezo.model.oauth.AccessToken;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * The web service interface to authenticate the sdk
 */
public interface IAuthWebService {

    @POST("/oauth/client")
    void getAccessTokenBasedOnClientSecret(@Body HashMap<String, String> body, Callback<AccessToken> callback);

    @POST("/oauth/demo")
    void getAccessTokenBasedOnPin(@Body HashMap<String, String> body, Callback<AccessToken> callback);

}
