package com.blogspot.melvarex.radarauto.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.utils.TrafficInfoUtils;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Fragment that shows where the car was parked.
 */
public class CarLocationFragment extends Fragment {


    private String TAG = this.getClass().getName();
    private boolean DEBUG = true;

    /**
     * Set in onAttach; initUI calls it unconditionally, so the host activity must implement
     * CarLocationCallback.
     */
    private CarLocationCallback mMainActivity;

    private Button mSwitchButton;
    private TextView mStatusRadar;
    private ImageView mStatusIV;
    private LinearLayout mLL1;
    private MapView mMapView;
    private LocationManager mLocationManager;
    private LinearLayout mCardsRoot;
    private ProgressBar mProgressBar;
    private LinearLayout mLoadingLayout;


    /**
     * This method initialize the UI components and calls to the method that update the UI.
     */
    private void initUI(View view, Bundle savedInstanceState) {
        // Set the action bar title.
        mMainActivity.setABTitle("¿Dónde está mi coche?",true);

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs the fragment's saved state forwarded to onCreate before its map is used.
        mMapView.onCreate(savedInstanceState);

        mLL1=(LinearLayout) view.findViewById(R.id.ll1);

        mSwitchButton = (Button) view.findViewById(R.id.switchButton);
        mStatusRadar = (TextView) view.findViewById(R.id.text_radar_status);
        mStatusIV = (ImageView) view.findViewById(R.id.iv_radar_status);
        mProgressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);

        updateUI();
    }

    /**
     * Show the parked car on the map, or an error when its location is unknown.
     */

    private void updateUI(){
        // The map only renders after onResume has been forwarded, so it is called here before
        // drawing.
        mMapView.onResume();

        String coords =  Utils.getParkingData(getActivity());
        Log.d(TAG,"coords: "+coords);

        // An empty string means no parking location was saved, and the error state is shown
        // instead of the map.
        if(!coords.isEmpty()) {
            // Draw the map

            mMapView.setVisibility(View.VISIBLE);
            // When the coordinates cannot be parsed this is null; the map stays visible with no
            // marker and no error text.
            Location carLocation = TrafficInfoUtils.getLocationFromStringCoords(coords);
            if(carLocation!=null) {
                Log.d(TAG, "carLocation: " + carLocation.getLatitude() + "," + carLocation.getLongitude());


                final MarkerOptions marker =
                        new MarkerOptions().
                                position(
                                        new LatLng(carLocation.getLatitude(), carLocation.getLongitude())).
                                title("Tu coche está aquí");
                marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                mMapView.getMap().addMarker(marker);

                // Updates the location and zoom of the MapView
                CameraPosition cameraPosition = new CameraPosition.Builder().
                        target(new LatLng(carLocation.getLatitude(), carLocation.getLongitude())).
                        zoom(16f).
                        build();
                mMapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // Show the user's own location only when permission has been granted
                if (Utils.isLocationPermissionGranted(getActivity())) {
                    mMapView.getMap().setMyLocationEnabled(true);
                }
            }

        }else{
            showNoInfoError();
        }

    }




    /**
     * Show that the car location is unknown
     */
    private void showNoInfoError(){
        mSwitchButton.setVisibility(View.GONE);
        mStatusRadar.setText("¡No lo sabemos!");
        mStatusIV.setImageResource(R.drawable.no_carlocation_black);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_carlocation, container, false);
        initUI(rootView, savedInstanceState);
        return rootView;
    }

    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setHasOptionsMenu(true);
        if(DEBUG) Log.d(TAG,"onAttach");
        try {
            // A host that is not a CarLocationCallback leaves mMainActivity null.
            mMainActivity = (CarLocationCallback) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(DEBUG) Log.d(TAG,"onDetach");
    }



    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }



    /**
     * Interface containing all the callback methods used to communicate
     * this fragment with its activity (MainActivity).
     */
    public interface CarLocationCallback {
        /**
         * goBack is true here, as this screen is reached from another one.
         */
        public void setABTitle(String title, boolean goBack);
    }
}
