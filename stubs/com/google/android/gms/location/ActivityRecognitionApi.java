// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

// Keeps the request; the device side reads it and sends the results to the PendingIntent.
public class ActivityRecognitionApi {
    private PendingIntent pendingIntent;
    private long intervalMillis;

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long intervalMillis,
                                                        PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        this.intervalMillis = intervalMillis;
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        this.pendingIntent = null;
        this.intervalMillis = 0;
        return new PendingResult<>(new Status(0));
    }

    public PendingIntent getPendingIntent() { return pendingIntent; }
    public long getIntervalMillis() { return intervalMillis; }
}
