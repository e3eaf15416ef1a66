package com.welbezo;

/**
 * Basic error listener for errors that can occur in SDK.
 */
public interface WelbeZoErrorListener {

    /**
     * Sent error when occurred.
     * List of possible errors is defined in {@link com.welbezo.WelbeZoApplication};
     *
     * @param errorType   WelbeZo error id defined in {@link com.welbezo.WelbeZoApplication}
     * @param ex          Exception that caused error
     */
    void onError(int errorType, Exception ex);
}
