// Stand-in for Google Play services maps (no map renderer on this machine).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }
}
