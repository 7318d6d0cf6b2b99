// Stand-in for Google Play services maps (no map renderer on this machine).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// A plain view holding a GoogleMap.
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) { super(context); }
    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    // Nothing is drawn, so the lifecycle calls have nothing to do.
    public void onCreate(Bundle savedInstanceState) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void getMapAsync(OnMapReadyCallback callback) { callback.onMapReady(map); }
    public GoogleMap getMap() { return map; }
}
