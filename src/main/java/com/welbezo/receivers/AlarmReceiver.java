package com.welbezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welbezo.service.SyviBex;

/**
 * <p>
 * Alarm Receiver.
 * </p>
 *
 * <p>
 * It will start the SyviBex when the alarm fires.
 * </p>
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Used to log the actions
     */
    public static final String TAG = "AlarmReceiver";

    /**
     * Action code sent to the service to run in foreground
     */
    public static final int IN_FOREGROUND = 1;

    /**
     * Extra key under which the action is sent to the SyviBex
     */
    public static final String EXTRA_ACTION = "extra_action";

    /**
     * Each alarm starts the service again, tagging the intent with the IN_FOREGROUND action code.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "RST Start service alarm");
        Intent onyxServiceIntent = new Intent(context, SyviBex.class);
        // The service reads this code under EXTRA_ACTION to decide how to run.
        onyxServiceIntent.putExtra(EXTRA_ACTION, IN_FOREGROUND);
        context.startService(onyxServiceIntent);
    }
}
