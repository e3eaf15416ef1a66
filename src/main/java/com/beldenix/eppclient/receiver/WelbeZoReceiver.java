/*
 * Collects beacons from beacon broadcasts into the WelbeZoHelper singleton and starts
 * ReportBeaconsIntentService to report them. onReceive throttles intents by time, then requires
 * the user_started_ok preference, then handles only the beacon_type payload. The helper's last
 * received time and last detection time are the shared state that decides when work is done.
 */
package com.beldenix.eppclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldenix.eppclient.service.ReportBeaconsIntentService;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.WelbeZoHelper;
import com.beldenix.eppclient.util.PreferencesUtils;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.Calendar;

public class WelbeZoReceiver extends BroadcastReceiver {

    /**
     * Measured in milliseconds: an intent arriving within this interval of the last accepted one
     * is dropped.
     */
    private static final long MINIMUM_RECEIVE_INTERVAL = 2000;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        long receivedIntentTime = System.currentTimeMillis();
        // The difference must be strictly greater than the interval. With the last accepted intent
        // at 10000 ms, one at 12000 ms is dropped and one at 12001 ms is accepted. Only accepted
        // intents update the stored time, so dropped intents do not move the window forward.
        if(receivedIntentTime - WelbeZoHelper.getInstance().getLastReceivedIntentTime() > MINIMUM_RECEIVE_INTERVAL){
            WelbeZoHelper.getInstance().setLastReceivedIntentTime(receivedIntentTime);
        }
        else{
            return;
        }
        // The throttle runs before this check, so an intent stopped here still counts as the last
        // received one.
        if(!PreferencesUtils.getPreferences().getBoolean("user_started_ok", false)){
            return;
        }

        String payloadType = intent.getStringExtra("tags_type");
        if("beacon_type".equals(payloadType)){
            ArrayList<IBeacon> iBeaconArrayList = intent.getParcelableArrayListExtra("extra_ibeacons");
            // Every beacon is added to the helper, whether or not a report is started for it.
            for (IBeacon beacon : iBeaconArrayList) {

                WelbeZoHelper.getInstance().addDetectedBeacon(beacon);

                // report collected beacons only when the minute differs from the last detection
                Calendar currentTime = Calendar.getInstance();
                Calendar lastDetectionTime = WelbeZoHelper.getInstance().getLastDetectionTime();
                // Whole minutes since the epoch are compared, so 10:05 and 11:05 are different
                // minutes.
                if (currentTime.getTimeInMillis() / 60000 != lastDetectionTime.getTimeInMillis() / 60000) {
                    Intent reportIntent = new Intent(context, ReportBeaconsIntentService.class);
                    try {
                        context.startService(reportIntent);
                    } catch (SecurityException ex) {
                        Logger.logEppClientInternalRuntimeError("failed to startService ReportBeaconsIntentService", ex);
                    } catch (RuntimeException ex) {
                        Logger.logDeviceRuntimeError("failed to startService ReportBeaconsIntentService", ex);
                    }
                }
            }
        }
    }
}
