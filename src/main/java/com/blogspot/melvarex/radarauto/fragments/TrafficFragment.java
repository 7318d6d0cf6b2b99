/*
 * Shows a traffic card for the current position. Once the view is inflated, initUI binds the
 * widgets, sets the title through the TrafficCallback activity, then runs updateUI. updateUI
 * checks the location permission, connectivity, the saved home and work coordinates and the last
 * known position, showing a status message at the first check that fails. Otherwise it starts one
 * GetTrafficInformation task per computed query, passing this fragment along. showResult is the
 * public method that turns a result into a card or an error message.
 */
package com.blogspot.melvarex.radarauto.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import com.blogspot.melvarex.radarauto.models.TrafficInfo;
import com.blogspot.melvarex.radarauto.tasks.GetTrafficInformation;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.TrafficInfoUtils;
import com.blogspot.melvarex.radarauto.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TrafficFragment extends Fragment {
	
	private String TAG = this.getClass().getName();
	private boolean DEBUG = true;
	
	private ProgressBar mProgressBar;
	private TextView mStatusRadar;
	private ImageView mStatusIV;
		
	private LocationManager mLocationManager;
	private Location mLastLocation;
	
	/**
	 * Home and work coordinates, URL-encoded in UTF-8. mHomeLocation is also passed to
	 * getTrafficInfoToDestination when a card is built.
	 */
	private String mHomeLocation;
	private String mWorkLocation;
	/**
	 * Current position as "latitude,longitude", e.g. 40.4168,-3.7038, used as the origin of every
	 * query.
	 */
	private String mOrigin;
	
	private int mStatus;
	
	private LinearLayout mCardsRoot;
	private Button mSwitchButton;
	private LinearLayout mLoadingLayout;
	private LinearLayout mLL1;
	
	private ArrayList<TrafficInfo> mTrafficInfoArray;
	
	/**
	 * Reference to the activity.
	 */
    private TrafficCallback mMainActivity;
	
    /**
     * Initializes the UI for this fragment.
     * @param root
     */
    private void initUI(View root) {
    	mLL1 = (LinearLayout) root.findViewById(R.id.ll1);
    	
    	mSwitchButton = (Button) root.findViewById(R.id.switchButton);
    	
    	mStatusRadar = (TextView) root.findViewById(R.id.text_radar_status);
    	mStatusIV = (ImageView) root.findViewById(R.id.iv_radar_status);
    	
    	mProgressBar = (ProgressBar) root.findViewById(R.id.loading_spinner);
    	
    	mCardsRoot = (LinearLayout) root.findViewById(R.id.cards);
    	
		// Uses the callback stored in onAttach, which the fragment lifecycle runs before
		// onCreateView.
		mMainActivity.setABTitle("Tráfico", true);
		
		// Must run after the lookups above, because every branch of updateUI changes these
		// widgets.
		updateUI();
    }
    
    private void updateUI() {

    	/* We check current location permission. */
    	final String fineLocationPerm = Manifest.permission.ACCESS_FINE_LOCATION;
		final String coarseLocationPerm = Manifest.permission.ACCESS_COARSE_LOCATION;
		
		// Either permission is enough. If neither is granted, nothing is changed and the layout
		// keeps its inflated state.
		if (ActivityCompat.checkSelfPermission(getActivity(), fineLocationPerm) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(getActivity(), coarseLocationPerm) == PackageManager.PERMISSION_GRANTED) {
			/* First, we check current location. */
			mLocationManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
			
			// Only the network provider is read, and it can return null. That case is handled by
			// showNoCurrentPosition below.
			mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// An empty coordinate string stays empty after encoding, so the isEmpty checks below
			// still detect missing settings.
			try {
				/* We need to URL-encode the locations in UTF-8 */
				mHomeLocation = URLEncoder.encode(SettingsFragment.getHomeAddressCoordinates(getActivity()), "UTF-8");
				mWorkLocation = URLEncoder.encode(SettingsFragment.getWorkAddressCoordinates(getActivity()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Returning leaves the layout as inflated, with no message shown.
				return;
			}
			
			// The order of checks decides the single message shown: connectivity first, then
			// configuration, then position.
			if (!Utils.deviceIsConnected(getActivity())) {
				// no conectividad
				showConnectivityError();
				return;
			} else if (mHomeLocation.isEmpty() || mWorkLocation.isEmpty()) {
				// no config
				showConfigurationNeeded();
				return;
			} else if (mLastLocation == null) {
				// no current position
				showNoCurrentPosition();
				return;
			} else {
				// we have everything. Now we must calculate the queries we have to do
				List<String> array = TrafficInfoUtils.calculateQueries(getActivity(), mLastLocation);
				
				// there are no queries to do
				if (array.isEmpty()) {
					// No queries for the current position leads to the weekend message instead of
					// a request.
					enjoyWeekend();
					return;
				}
				
				// Hides the status area and button and shows the spinner until showResult hides it
				// again.
				mLL1.setVisibility(View.GONE);
				mSwitchButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				

				mOrigin = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();

				// Pairs each URL with the entry of array at the same index. This relies on
				// getQueriesTrafficURL returning one URL per entry, in the same order.
				int counter = 0;
				//and now we execute all the queries
				List<String> queries = TrafficInfoUtils.getQueriesTrafficURL(array, mOrigin); 
				for (String query : queries) {
					// Each task gets the fragment, its URL, the origin and the matching query
					// entry.
					new GetTrafficInformation().execute(this, query, mOrigin, array.get(counter));
					counter++;
				}
			}
		}
    }
    
	/**
	 * Adds a card only when the query finished and its status is Constants.OK; every other
	 * combination shows the query error. Each task reports on its own, so several cards can be
	 * added, and an error can appear alongside cards already shown.
	 */
	public void showResult(ArrayList<TrafficInfo> tiArray, int status, boolean queryDone) {
		Log.d(TAG, "queryDone: " + queryDone + ". status: " + status);
		// update the UI with the query result
		if (queryDone) {
			if (status == Constants.OK)
			{
				addCards(tiArray);
			} else {
				showQueryError();
			}
		} else {
			showQueryError();
		}
	}
	
	/**
	 * Only the first TrafficInfo of the list is used. An empty list adds nothing and leaves the
	 * spinner as it is.
	 */
	private void addCards(ArrayList<TrafficInfo> tiArray) {
		final TrafficInfo ti;
		if (tiArray.isEmpty()) {
			ti = null;
		} else {
			ti = tiArray.get(0);
		}
		if (ti != null) {
			Log.d(TAG, "ADDING CARD");

			View rowLayout = View.inflate(getActivity(), R.layout.row_traffic_info, null);
			
			TextView expectedTime = (TextView)rowLayout.findViewById(R.id.expected_time);
			TextView bestRoute = (TextView)rowLayout.findViewById(R.id.best_route);
			
			String[] info = TrafficInfoUtils.getTrafficInfoToDestination(ti, mHomeLocation);
			// The two strings are set only when exactly two come back; otherwise the row keeps the
			// texts from its layout.
			if (info.length == 2) {
				expectedTime.setText(info[0]);
				bestRoute.setText(info[1]);
			}
			
			int color = TrafficInfoUtils.getTrafficInfoColor(ti);
			// getTrafficInfoColor gives a color resource id, which is resolved here.
			bestRoute.setTextColor(getResources().getColor(color));

			mProgressBar.setVisibility(View.GONE);
			mCardsRoot.setVisibility(View.VISIBLE);
			
			// Kept final so the click listener can capture it.
			final String destination = ti.getDestination();
			
			Log.d(TAG, "duration: " + ti.getDurationInTraffic());
			Log.d(TAG, "destination: " + destination);
			
			rowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap opens a google.navigation intent toward this destination.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destination));
					startActivity(i);
				}
			});
			
			// Cards are appended, so every successful result adds one more row.
			mCardsRoot.addView(rowLayout);
		}
	}
	
    /**
     * Shows the ui for no connectivity
     */
    private void showConnectivityError() {
		mSwitchButton.setVisibility(View.GONE);
		
		mStatusRadar.setText("No hay conexión a Internet");
		mStatusIV.setImageResource(R.drawable.no_connectionnordb);
	}	
	
    private void enjoyWeekend() {
		mSwitchButton.setVisibility(View.GONE);
		mStatusRadar.setText("¡Disfruta el fin de semana!");
		mStatusIV.setImageResource(R.drawable.tutorial_4);

	}
    
	private void showConfigurationNeeded() {
		mSwitchButton.setText("Configurar hogar y trabajo");
		mStatusRadar.setText("No has configurado ninguna ubicación");
		// Unlike the other status screens, this one keeps the button visible and makes it open the
		// settings through the activity callback.
		mSwitchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMainActivity.showSettings();
			}
		});
		mStatusIV.setImageResource(R.drawable.traffic_home);
	}
    
	private void showQueryError() {
		Log.d(TAG, "showQueryError");
		mSwitchButton.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		// Shows the status area again, which updateUI hid before starting the queries.
		mLL1.setVisibility(View.VISIBLE);
		mStatusRadar.setText("No se ha encontrado ninguna ruta");
		mStatusIV.setImageResource(R.drawable.traffic_home);
	}	
	
	private void showNoCurrentPosition() {
		mSwitchButton.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mStatusRadar.setText("Se desconoce tu posición actual");
		mStatusIV.setImageResource(R.drawable.traffic_home);
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_traffic, container, false);
        
        initUI(rootView);
        
        return rootView;
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Asks for the options menu to be built for this fragment.
        setHasOptionsMenu(true);
        if (DEBUG) Log.d(TAG, "onAttach");

        // The container activity is expected to implement the callback
        // interface. If it does not, the cast failure is ignored.
        try {
        	mMainActivity = (TrafficCallback) activity;
        } catch (ClassCastException e) {
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        if (DEBUG) Log.d(TAG, "onDetach");
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface TrafficCallback {

        /**
         * We need to show the settings fragment
         * 
         */
        public void showSettings();

        public void setABTitle(String abStr, boolean visible);
    }	
}
