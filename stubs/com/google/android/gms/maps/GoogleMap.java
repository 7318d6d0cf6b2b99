// Stand-in for Google Play services maps (no map renderer on this machine).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

// Keeps its markers and camera; nothing is drawn.
public class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() { return markers; }

    // The camera moves at once: there is no animation.
    public void animateCamera(CameraUpdate update) { cameraPosition = update.position; }
    public void moveCamera(CameraUpdate update) { cameraPosition = update.position; }

    public CameraPosition getCameraPosition() { return cameraPosition; }
    // Nothing is drawn, so there is no location dot to show.
    public void setMyLocationEnabled(boolean enabled) { }

    // Nothing is drawn, so the map counts as loaded at once.
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            callback.onMapLoaded();
        }
    }
}
