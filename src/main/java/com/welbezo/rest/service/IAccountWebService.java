/*
 * Retrofit declaration of an asynchronous GET for account data: apiVersion fills the URL path,
 * etag goes out as the Etag header, and the result arrives in the callback.
 */
package com.welbezo.rest.service;

import com.welbezo.model.web.AccountResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

public interface IAccountWebService
{

    @GET("/api/v{apiVersion}/account")
    void getAccountData(
            @Path("apiVersion") String apiVersion,
            @Header("Etag") String etag,
            Callback<AccountResponse> callback
    );

}
