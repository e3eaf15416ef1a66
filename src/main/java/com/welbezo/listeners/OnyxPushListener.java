package com.welbezo.listeners;

import com.welbezo.model.web.BluemixApp;

/**
 * Callback that receives the Bluemix app credentials; it has no error callback.
 */
public interface OnyxPushListener {

    /**
     * provide bluemix credentials to developer
     *
     * @param bluemixApp {@link BluemixApp}
     */
    void onBluemixCredentialsReceived(BluemixApp bluemixApp);
}
