// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

// Read from the broadcast that the device side sends with these extras.
public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "geofence_transition";
    public static final String EXTRA_REQUEST_IDS = "geofence_request_ids";

    private final Intent intent;

    private GeofencingEvent(Intent intent) { this.intent = intent; }
    public static GeofencingEvent fromIntent(Intent intent) { return new GeofencingEvent(intent); }
    public boolean hasError() { return !intent.hasExtra(EXTRA_TRANSITION); }
    public int getGeofenceTransition() { return intent.getIntExtra(EXTRA_TRANSITION, -1); }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return geofences;
    }
}
