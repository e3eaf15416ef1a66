/*
 * Holds a device-token reply: status fields, the token, its info strings and a BluemixApp record.
 */
package com.welbezo.model.web;

public class DeviceTokenResponse {
    public int status_code;
    public String status_text;
    public String status;
    public BluemixApp bluemix_app;
    public String device_token;
    public String device_token_info;
    public String ibm_device_id_info;
    public String message;
}
