/*
 * Turns geofence transition broadcasts into radar alerts. Each triggering geofence's request id is
 * read as a number that points into the radar list held by RadarService. The matching radar's
 * position, description, limit and type are copied into fields, logged to alerts.txt, and then
 * used by createNotification. A dwell transition starts ViewRadarService with those details, an
 * exit cancels the notification with the same id and broadcasts a finish action, and an enter is
 * only logged.
 */
package com.blogspot.melvarex.radarauto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.services.ViewRadarService;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.Debug;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class AlertReceiver extends BroadcastReceiver {
    private String TAG = "RadarService";

    /**
     * Set at the start of each onReceive; both helper methods read it, so they must only run after
     * it is assigned.
     */
    private Context mContext;

    /**
     * These fields hold the radar currently being handled; the loop writes them just before
     * createNotification reads them, so that order must stay.
     */
    private double mLatitude;
    private double mLongitude;
    private String mDescription;
    private double mLimit;
    private String mType;
    private List<Radar> mRadars;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            //handle error
            Log.e(TAG, "ERROR");
        } else {
            //get the transition type
            int transition = event.getGeofenceTransition();
            //get the geofences that were triggered
            // A single event can trigger multiple geofences
            List<Geofence> geofences = event.getTriggeringGeofences();
            if (geofences != null) {
                for (Geofence geofence: geofences) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric request id,
                    // which ends the handling of this broadcast.
                    int id = Integer.valueOf(geofence.getRequestId());
                    Log.d(TAG, "Trigger: " + id);
                    mRadars = RadarService.getRadars();
                    // Request ids are one-based positions: id 3 maps to list index 2, and the same
                    // id 3 is used as the notification id both to raise the alert and to cancel
                    // it.
                    int index = id - 1;
                    if (mRadars != null) {
                        Radar r = mRadars.get(index);
                        mLatitude = r.getLatitude();
                        mLongitude = r.getLongitude();
                        mDescription = r.getDescription();
                        mLimit = r.getLimit();
                        mType = r.getType();
                        String trace = "RADAR ALERT! id: " + id + mDescription + " (" + mLatitude + ", " + mLongitude + "), limit: " + mLimit + "; transition: " + transition;
                        Log.d(TAG, trace);
                        Debug.saveLog(context, "alerts.txt", trace);

                        if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                            Log.d(TAG, "GEOFENCE_TRANSITION_DWELL");
                            createNotification(id);
                        } else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            Log.d(TAG, "GEOFENCE_TRANSITION_ENTER");
                        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            Log.d(TAG, "GEOFENCE_TRANSITION_EXIT");
                            cancelNotification(id);
                        }
                    } else {
                        // With no radar list there is nothing to look up, so the remaining
                        // geofences are skipped.
                        break;
                    }
                }
            }
        }
    }

    // Remove the notification
    private void cancelNotification(int id ) {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(mContext);
        // The id is the geofence request id, the same value sent to ViewRadarService as KEY_ID
        // when the alert was raised.
        notificationManager.cancel(id);

        // and send a broadcast intent to finish the activity (if existed)
        Intent i = new Intent();
        i.setAction("radar.finish.BROADCAST_ACTION");
        i.putExtra(Constants.KEY_ID, id);
        mContext.sendBroadcast(i);
    }

    public void createNotification(int id) {
        // If Google Maps navigation is running, ask for a floating window
        boolean showInAppNotification = false;
        if(Utils.isGoogleMapsNavigationRunning(mContext)) {
            showInAppNotification = true;
        }

        Log.d(TAG, "StartService");
        Intent i = new Intent(mContext, ViewRadarService.class);
        i.putExtra(Constants.KEY_ID, id);
        i.putExtra(Constants.KEY_LIMIT, mLimit);
        i.putExtra(Constants.KEY_LATITUDE, mLatitude);
        i.putExtra(Constants.KEY_LONGITUDE, mLongitude);
        i.putExtra(Constants.KEY_DESCRIPTION, mDescription);
        i.putExtra(Constants.KEY_TYPE, mType);
        i.putExtra(Constants.KEY_FLOATING, showInAppNotification);
        mContext.startService(i);
    }
}
