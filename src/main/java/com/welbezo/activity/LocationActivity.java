/*
 * Shows a single alert dialog whose text getMessage picks from the error code in the starting
 * intent. The activity finishes when that dialog goes away, so it shows nothing of its own beyond
 * the dialog.
 */
package com.welbezo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Tells the user why location tracking cannot run: LocationManager opens it with the Google Play
 * Services error code ("ERROR_CODE") when the services are missing, disabled or out of date. It
 * closes when the message is dismissed.
 */
public class LocationActivity extends Activity implements DialogInterface.OnDismissListener {

    public static final String ERROR_CODE = "ERROR_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Location")
                .setMessage(getMessage(getIntent().getIntExtra(ERROR_CODE, 0)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Cancelling with back also dismisses the dialog, so every way out ends in finish.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    private static String getMessage(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return "Google Play services are missing from this device; install them to use location tracking.";
            case ConnectionResult.SERVICE_DISABLED:
                return "Google Play services are disabled; enable them in the settings to use location tracking.";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "Google Play services are out of date; update them to use location tracking.";
            default:
                return "Google Play services are not available (error " + errorCode + ").";
        }
    }
}
