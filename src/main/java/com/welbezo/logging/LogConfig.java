/*
 * Shared string constants for the log4j setup: two log file names and a set of category names that
 * callers pass to OnyxLogger.getLogger as logger names, for example ANALYTICS_TAG and
 * EXCEPTION_TAG in TimingsMetrics.
 */
package com.welbezo.logging;

public class LogConfig {

    /**
     * File name appended to the external storage path that OnyxLogger builds, so the log ends up
     * in a folder named after the app package.
     */
    public static final String LOG_FILENAME = "logFile.log";

    public static final String LOG_EXCEPTION_FILE = "exceptionFile.log";

    /**
     * Each of the following constants is a logger name, which shows up in the %c field of every
     * log line.
     */
    public static final String ACCOUNT_TAG = "Account";

    public static final String ANALYTICS_TAG = "Analytics";

    public static final String LOCATION_TAG = "Location";

    public static final String SDK_FLOW_TAG = "SDKFlow";

    public static final String WEB_SERVICES_TAG = "WebServices";

    public static final String AUTHENTICATE_OLD_TAG = "OldAuthentication";

    public static final String AUTHENTICATE_TAG = "Authentication";

    public static final String REST_API_TAG = "RestApiCalls";

    public static final String CONTENT_TAG = "Content";

    public static final String SCANNER_TAG = "Scanner";

    public static final String SCANNER_CLIENT_TAG = "ClientScanner";

    public static final String BEACON_ACTIVITY_TAG = "BeaconActivity";

    public static final String LOG_TAG = "Logging";

    public static final String EXCEPTION_TAG = "Exception";

    public static final String API_TAG = "APICalls";

    public static final String CONTENT_API_MANAGER = "ContentApiManager";

    public static final String ACCOUNT_API_MANAGER = "AccountAPIManager";

    public static final String BLUETOOTH_CONNECTION_TAG = "BluetoothConn";
}
