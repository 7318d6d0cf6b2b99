// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

// Hands on to the device's GPS provider.
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> wrappers = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener wrapper = listener::onLocationChanged;
        wrappers.put(listener, wrapper);
        // Updates come from the GPS provider alone on the main looper, whatever the request's
        // priority; the library fuses providers and delivers on the calling thread's looper.
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                wrapper, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener wrapper = wrappers.remove(listener);
        if (wrapper != null) {
            manager(client).removeUpdates(wrapper);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
