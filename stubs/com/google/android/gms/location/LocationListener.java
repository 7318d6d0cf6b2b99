// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
