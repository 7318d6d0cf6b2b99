// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    // The stand-ins below serve every call, so they are always available.
    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
