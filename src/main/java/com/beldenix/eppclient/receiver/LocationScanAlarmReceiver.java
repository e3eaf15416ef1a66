/*
 * Starts LocationUpdateIntentService for each alarm broadcast, asking for one location update with
 * location cost marked as not allowed.
 */
package com.beldenix.eppclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldenix.eppclient.service.LocationUpdateIntentService;
import com.beldenix.eppclient.util.Logger;

public class LocationScanAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("LocationScanAlarmReceiver triggered");
        Intent serviceIntent = new Intent(context, LocationUpdateIntentService.class);
        // Both extras are fixed, so every alarm produces the same request.
        serviceIntent.putExtra("com.beldenix.eppclient.intent.extra.LocationCostAllowed", false);
        serviceIntent.putExtra("com.beldenix.eppclient.intent.extra.LocationRequestSingleUpdate", true);
        context.startService(serviceIntent);
    }
}
