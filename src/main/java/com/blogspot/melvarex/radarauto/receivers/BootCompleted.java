/*
 * Starts ActivityService when this receiver fires, but only if SettingsFragment reports activity
 * detection as enabled; when it is disabled nothing happens. The intent's action is not checked,
 * so any broadcast delivered here leads to the same decision.
 */
package com.blogspot.melvarex.radarauto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.services.ActivityService;

public class BootCompleted extends BroadcastReceiver {

    private String TAG = "BootCompleted";

    public BootCompleted() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "BootCompleted");

        // Start the activity detection service only if it is enabled in the settings
        boolean activityDetection = SettingsFragment.isActivityDetectionEnabled(context);

        if (activityDetection) {
            Log.d(TAG, "Launch ActivityService");
            Intent startServiceIntent = new Intent(context, ActivityService.class);
            context.startService(startServiceIntent);
        }
    }
}
