// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Keeps the hits in memory; nothing is sent anywhere.
public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> hit) { hits.add(hit); }
}
