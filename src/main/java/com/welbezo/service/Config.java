/*
 * Compile-time constants: a production flag, production and staging server base addresses, and the
 * API and SDK version strings.
 */
package com.welbezo.service;

/**
 * Holds configuration info.
 */
public class Config
{
    public static final boolean IS_PRODUCTION = true;

    public static final String BASE_URL = "https://connect.welbezo.com";
    public static final String BASE_STAGING_URL = "https://staging.welbezo.com";

    public static final String API_VERSION = "2.1.4";

    public static final String SDK_VERSION = "2.2";
}
