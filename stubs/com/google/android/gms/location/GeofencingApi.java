// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Keeps the registered geofences; the device side reads them and broadcasts the transitions.
public class GeofencingApi {
    private final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        // A geofence whose request id is already registered is appended again, where the library
        // replaces the old one with the new.
        registered.computeIfAbsent(pendingIntent, k -> new ArrayList<>()).addAll(request.getGeofences());
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        registered.remove(pendingIntent);
        return new PendingResult<>(new Status(0));
    }

    public List<Geofence> getRegisteredGeofences() {
        List<Geofence> all = new ArrayList<>();
        for (List<Geofence> list : registered.values()) {
            all.addAll(list);
        }
        return all;
    }
}
