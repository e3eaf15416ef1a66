/*
 * Carries the token reply as it is parsed from JSON. setExpireDate must then be called once to
 * turn the relative expires_in into an absolute expireDate, which stays null until then.
 */
package com.welbezo.model.oauth;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/**
 * @hide
 * The server's token reply (access_token, expires_in seconds, token_type). It is kept as JSON in
 * the preferences, together with the expiry date that setExpireDate works out when it arrives.
 */
public class AccessToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private long expiresIn;

    @SerializedName("token_type")
    private String tokenType;

    /**
     * The server reply has no such key, so after a reply is parsed this field is null until
     * setExpireDate runs.
     */
    private Calendar expireDate;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * Sets the expiry to now plus expires_in seconds.
     */
    public void setExpireDate() {
        expireDate = Calendar.getInstance();
        // expires_in 3600 gives a date one hour after the call, so the call belongs right after
        // the reply arrives.
        expireDate.add(Calendar.SECOND, (int) expiresIn);
    }

    public Calendar getExpireDate() {
        return expireDate;
    }
}
