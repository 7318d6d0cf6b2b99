// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private int transitionTypes;
    private int loiteringDelay;

    public String getRequestId() { return requestId; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }

    public static class Builder {
        private final Geofence g = new Geofence();

        public Builder setRequestId(String requestId) { g.requestId = requestId; return this; }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            g.latitude = latitude;
            g.longitude = longitude;
            g.radius = radius;
            return this;
        }

        // Nothing expires or is batched here.
        public Builder setExpirationDuration(long millis) { return this; }
        public Builder setNotificationResponsiveness(int millis) { return this; }

        public Builder setTransitionTypes(int types) { g.transitionTypes = types; return this; }
        public Builder setLoiteringDelay(int millis) { g.loiteringDelay = millis; return this; }

        /**
         * Returns the builder's one instance without checks; the library throws
         * IllegalArgumentException when the request id, region, expiration or transition types are
         * unset.
         */
        public Geofence build() { return g; }
    }
}
