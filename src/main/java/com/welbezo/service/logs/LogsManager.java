/*
 * Uploads a log file through the web service and reports the outcome to the user with toasts.
 * getInstance creates one shared instance from the service and web service given on its first
 * call. sendLogs builds a success listener and an error listener. The error listener keeps its own
 * retried flag, so each call to sendLogs gets at most one retry. Every error, including one that
 * leads to a retry, is also passed to the service's onErrorResponse.
 */
package com.welbezo.service.logs;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.server.LogsResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.api.WelbeZoWebService;

import org.apache.log4j.Logger;

public class LogsManager {

    private static final String TAG = LogsManager.class.getSimpleName();
    /**
     * Set only by the first getInstance call and never cleared.
     */
    private static LogsManager sInstance;

    private SyviBex mOnyxService;
    private Logger mLog;
    private WelbeZoWebService mOnyxWebService;
    private Logger mLogSDKFlow;


    private LogsManager(SyviBex onyxpalService, WelbeZoWebService onyxWebService) {
        mOnyxService = onyxpalService;
        mOnyxWebService = onyxWebService;

        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", mOnyxService);
        mLogSDKFlow.info("Log Manager initialized");
    }

    /**
     * The arguments are used only while no instance exists; later calls ignore them and return the
     * instance built from the first pair.
     */
    public static LogsManager getInstance(SyviBex onyxpalService,WelbeZoWebService onyxWebService) {
        if (sInstance == null) {
            sInstance = new LogsManager(onyxpalService,onyxWebService);
        }

        return sInstance;
    }

    public void sendLogs(String logAbsolutePath,String fileName,String sender) {
        // Held in a final local so the first post and the retry report success through the same
        // listener; a response whose result is false shows nothing.
        final Response.Listener<LogsResponse> logsListener = new Response.Listener<LogsResponse>() {

            @Override
            public void onResponse(LogsResponse response) {
                if (response.result) {
                    Toast.makeText(mOnyxService, "Logs sent successfully!", Toast.LENGTH_LONG).show();
                }
            }
        };


        mOnyxWebService.postLogs(logAbsolutePath,fileName,sender, logsListener, new Response.ErrorListener() {
            // A field of this anonymous listener, so each sendLogs call has its own flag; passing
            // this on the retry lets a second failure see it already set.
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // on the first 401 the upload is retried once more with the same listeners; a
                // second 401 is reported as any other error
                if (!retried && volleyError.networkResponse != null &&
                        volleyError.networkResponse.statusCode == 401) {
                    retried = true;
                    // Resends with the same arguments and listeners but passes true as the final
                    // flag, where the first post passed false.
                    mOnyxWebService.postLogs(logAbsolutePath, fileName, sender, logsListener, this, true);
                } else {
                    Toast.makeText(mOnyxService, "Logs not sent. Please try again later.", Toast.LENGTH_LONG).show();
                }
                // Runs for every error, including the 401 that triggered a retry, so the service
                // sees each failure and not only the last one.
                mOnyxService.onErrorResponse(volleyError);
            }
        }, false);

    }

}
