package com.blogspot.melvarex.radarauto;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.Debug;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

/**
 * Receives activity-recognition updates and broadcasts a request to enable or disable radar alerts
 * when the result disagrees with RadarService.ENABLED.
 */
public class DetectedActivitiesIntentService extends IntentService {
    protected static final String TAG = "DetectedActivitiesIS";
    private static boolean SAVE_CAR_LOCATION = false;


    public DetectedActivitiesIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Create " + TAG);
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the list of the probable activities associated with the current state of the
        // device. Each activity is associated with a confidence level, which is an int between
        // 0 and 100.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

        // found is set only by an IN_VEHICLE entry with confidence of at least 90.
        boolean found = false;
        // dontstop is set by any IN_VEHICLE, TILTING or ON_BICYCLE entry, whatever its confidence.
        boolean dontstop = false;
        int filter=DetectedActivity.IN_VEHICLE;

        for (DetectedActivity da: detectedActivities) {
            Log.d(TAG, "Detected Activity " + Constants.getActivityString(this, da.getType()) + " (" + da.getConfidence() + "%)");
            if(da.getType()==DetectedActivity.TILTING || da.getType()==DetectedActivity.ON_BICYCLE) {
                dontstop=true;
            }
            if(da.getType()==filter) {

                dontstop=true;
                if(da.getConfidence()>=Constants.CONFIDENCE_THRESHOLD ){
                    found=true;
                }
            }
            Debug.saveLog(this,"motionlogs.txt",Constants.getActivityString( getApplicationContext(),da.getType())+" "+da.getConfidence()+"%");
        }


        //Enable or disable the service properly.
        if((found && !RadarService.ENABLED) || (!found && !dontstop && RadarService.ENABLED)){
            // Enabling needs a confident vehicle detection; disabling needs no vehicle, tilting or
            // bicycle entry at all, so weak detections leave the current state unchanged.
            Intent localIntent = new Intent();
            localIntent.setAction("activity.detected.BROADCAST_ACTION");
            // Puts the status into the Intent
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The extra is true to ask for enabling and false to ask for disabling.
            localIntent.putExtra("com.google.android.gms.location.activityrecognition.ACTIVITY_EXTRA", found);

            sendBroadcast(localIntent);
        }
    }
}
