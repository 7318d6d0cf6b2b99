// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) { return new GoogleAnalytics(); }

    // The tracker configuration resource is not read: nothing is sent anywhere.
    public Tracker newTracker(int configResId) { return new Tracker(); }
}
