/*
 * Keeps activity recognition updates running for as long as the service lives. onCreate sets the
 * static ENABLED flag, builds a PendingIntent aimed at DetectedActivitiesIntentService and starts
 * connecting a GoogleApiClient. Once onConnected fires, updates are requested at
 * Constants.DETECTION_INTERVAL_IN_MILLISECONDS and delivered through that intent. onDestroy clears
 * the flag and, if the client is connected, removes the updates and disconnects. A failed
 * connection stops the service.
 */
package com.blogspot.melvarex.radarauto.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.blogspot.melvarex.radarauto.DetectedActivitiesIntentService;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks for activity recognition updates, delivered to DetectedActivitiesIntentService, while it
 * runs.
 */
public class ActivityService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so other classes and the tests can see whether the service is alive without binding.
     * It follows onCreate and onDestroy, not the connection state.
     */
    public static boolean ENABLED = false;
    private String TAG = this.getClass().getName();
    private GoogleApiClient mGoogleApiClient;
    private PendingIntent mActivityPendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        ENABLED = true;
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        // FLAG_UPDATE_CURRENT with request code 0 yields a PendingIntent matching this one. The
        // same intent registers updates in onConnected and removes them in onDestroy.
        mActivityPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(ActivityRecognition.API)
                .build();
        // Connecting is asynchronous, so updates are requested only once onConnected is called.
        mGoogleApiClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service if it is killed. That runs
        // onCreate again, which reconnects and requests updates anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ENABLED = false;
        // removeActivityUpdates needs a connected client, so removing and disconnecting happen
        // only in that case.
        if (mGoogleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, mActivityPendingIntent);
            mGoogleApiClient.disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to GoogleApiClient");
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient,
                Constants.DETECTION_INTERVAL_IN_MILLISECONDS, mActivityPendingIntent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects after a suspension; onConnected then requests the updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Connection failed: " + connectionResult.getErrorCode());
        // Without a connection no updates can be requested, so the service stops itself. Stopping
        // runs onDestroy, which clears ENABLED.
        stopSelf();
    }
}
