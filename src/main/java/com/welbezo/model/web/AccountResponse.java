package com.welbezo.model.web;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Response class used by Retrofit to parse the account data received from the
 * WelbeZo server
 * </p>
 *
 */
public class AccountResponse {

    @SerializedName("init")
    public boolean init;

    @SerializedName("etag")
    public String etag;

    @SerializedName("status_code")
    public int status_code;

    @SerializedName("status_text")
    public String status_text;

    @SerializedName("status")
    public String status;

    @SerializedName("account")
    public Account account;

    /**
     * The empty constructor lets the JSON parser create instances before filling fields.
     */
    public AccountResponse() {
    }

}
