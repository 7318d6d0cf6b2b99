// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_DWELL = 4;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) { this.geofences = geofences; }
    public List<Geofence> getGeofences() { return geofences; }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        // The device side decides when it reports a transition.
        public Builder setInitialTrigger(int initialTrigger) { return this; }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() { return new GeofencingRequest(new ArrayList<>(geofences)); }
    }
}
