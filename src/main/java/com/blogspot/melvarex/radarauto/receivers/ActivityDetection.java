/*
 * Starts or stops RadarService from a broadcast, depending on a boolean extra read under the
 * activity recognition key. True starts it with action START_SERVICE and savecarposition set to
 * false, while false stops it; each decision is also logged to motionlogs_filtered.txt through
 * Debug.saveLog.
 */
package com.blogspot.melvarex.radarauto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.utils.Debug;

public class ActivityDetection extends BroadcastReceiver {

    protected static final String TAG = "ActivityDetection";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        Intent radarServiceIntent = new Intent(context, RadarService.class);
        radarServiceIntent.setAction("START_SERVICE");
        // A missing extra defaults to false, so a broadcast without it stops the service.
        boolean matchType = intent.getBooleanExtra("com.google.android.gms.location.activityrecognition.ACTIVITY_EXTRA", false);

        if (matchType) {
            Log.d(TAG, "matchType: true. Starting RadarService");
            Debug.saveLog(context, "motionlogs_filtered.txt", "Starting RadarService from ActivityDetection");
            radarServiceIntent.putExtra("savecarposition", false);
            context.startService(radarServiceIntent);
        } else {
            Log.d(TAG, "matchType: false. Stopping RadarService");
            Debug.saveLog(context, "motionlogs_filtered.txt", "Stopping RadarService from ActivityDetection");
            // The intent is explicit, so stopService matches on the RadarService component and the
            // same intent built for starting works here.
            context.stopService(radarServiceIntent);
        }
    }
}
