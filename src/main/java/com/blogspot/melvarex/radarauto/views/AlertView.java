/*
 * Shows a radar alert as a layout, and where the inflated layout has a map, also shows the radar
 * on a Google map. The host, through mainService, supplies the radar type, the floating flag and
 * the back-key action. A constructor calls init, which inflates a layout and, when a map view and
 * both locations exist, calls handleMapView to start the MapView and request the map. onMapReady
 * adds the radar marker, places the camera and posts SHOW_MAP after a delay. The handler then
 * waits for the map to load and swaps the full screen alert for the map, after which updateUI
 * makes the camera follow the driver.
 */
package com.blogspot.melvarex.radarauto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.services.ViewRadarService;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AlertView extends RelativeLayout implements OnMapReadyCallback {

	private String TAG = "AlertView";

	private Context mContext;

	/**
	 * Host callbacks; null for the constructors without a host, so every use is null-checked.
	 */
	private mainService mService;

	private LayoutInflater mInflater;

	private ImageView mLimitSignal;
	private ImageView mLimitSignalMap;
	private TextView mDistance;
	private TextView mDistanceMap;
	private TextView mCurrentSpeed;
	private TextView mCurrentSpeedMap;
	private MapView mMapView;
	private LinearLayout mFullScreenAlert;
	private RelativeLayout mFloatingLayout;

	/**
	 * The radar location places the marker; the current location is replaced each time
	 * setNewCameraPosition moves the camera.
	 */
	private Location mCurrentLocation, mRadarLocation;

	/**
	 * Set to true only in the map-loaded callback; while false, updateUI leaves the camera alone.
	 */
	private boolean mIsShowingMap = false;

	private final int SHOW_MAP = 0;

	private GoogleMap mMap;
	/**
	 * Milliseconds from onMapReady until SHOW_MAP is handled, so the full screen alert stays up
	 * for at least 3.5 s before the map can replace it.
	 */
	private final int SHOW_MAP_DELAY = 3500;

	/**
	 * Host and both locations are given, so init can set up the map when the chosen layout has
	 * one.
	 */
	public AlertView(Context context, ViewRadarService service,
			Location currentLocation, Location radarLocation) {
		super(context);
		mContext = context;
		mService = service;
		mInflater = LayoutInflater.from(context);
		mCurrentLocation = currentLocation;
		mRadarLocation = radarLocation;
		init();
	}

	public AlertView(Context context, AlertViewActivity service,
			Location currentLocation, Location radarLocation) {
		super(context);
		mContext = context;
		mService = service;
		mInflater = LayoutInflater.from(context);
		mCurrentLocation = currentLocation;
		mRadarLocation = radarLocation;
		init();
	}

	/**
	 * Without a host or locations, init never sets up the map, and only the screen orientation
	 * picks the layout.
	 */
	public AlertView(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		init();
	}

	/**
	 * Constructor for inflation from XML; as with the context-only one, there is no host or map.
	 */
	public AlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		init();
	}

	public AlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		init();
	}

	/**
	 * Marker hue for the radar type: red for "fixed" and "light", yellow for "mobile". Any other
	 * type, or no host service, falls back to HUE_BLUE.
	 */
	private float getMarker() {
		float hue = BitmapDescriptorFactory.HUE_BLUE;
		if (mService != null) {
			// getRadarType must not return null, since a switch on a null String throws
			// NullPointerException.
			switch (mService.getRadarType()) {
			case "fixed":
				hue = BitmapDescriptorFactory.HUE_RED;
				break;
			case "mobile":
				hue = BitmapDescriptorFactory.HUE_YELLOW;
				break;
			case "light":
				hue = BitmapDescriptorFactory.HUE_RED;
				break;
			}
		}
		return hue;
	}

	/**
	 * Picks the layout: floating first, otherwise the portrait map layout or the landscape one. A
	 * view with no host service is not floating.
	 * Views missing from the chosen layout stay null, which is why the map-side fields are
	 * null-checked later.
	 */
	private void init() {
		View v = null;
		if (mService != null && mService.isFloating()) {
			v = mInflater.inflate(R.layout.activity_radar_floating, this, true);
		} else if ((mService == null || !mService.isFloating()) && Utils.isPortrait(mContext)) {
			v = mInflater.inflate(R.layout.activity_radar_map, this, true);
		} else {
			v = mInflater.inflate(R.layout.activity_radar_land, this, true);
		}
		mMapView = (MapView) v.findViewById(R.id.mapView);
		mFullScreenAlert = (LinearLayout) v
				.findViewById(R.id.full_screen_alert);
		mFloatingLayout = (RelativeLayout) v.findViewById(R.id.floating_layout);
		mLimitSignal = (ImageView) v.findViewById(R.id.limit_signal);
		mDistance = (TextView) v.findViewById(R.id.distance);
		mCurrentSpeed = (TextView) v.findViewById(R.id.current_speed);
		mLimitSignalMap = (ImageView) v.findViewById(R.id.limit_signal_floating);
		mDistanceMap = (TextView) v.findViewById(R.id.distance_floating);
		mCurrentSpeedMap = (TextView) v.findViewById(R.id.current_speed_floating);

		// If any of these is missing, the map is never requested and the full screen alert stays
		// the only display.
		if (mMapView != null && mFullScreenAlert != null
				&& mRadarLocation != null && mCurrentLocation != null)
			handleMapView();

		// Transparent so that only the inflated layout covers what lies behind the view.
		setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	/**
	 * A MapView outside a fragment needs its lifecycle calls forwarded by hand: onCreate and
	 * onResume here, onPause and onDestroy in onDetachedFromWindow. getMapAsync later calls
	 * onMapReady, which is where SHOW_MAP is actually posted.
	 */
	private void handleMapView() {
		Log.d(TAG, "handleMapView");
		Bundle savedInstanceState = new Bundle();
		mMapView.onCreate(savedInstanceState);
		mMapView.onResume();
		mMapView.setVisibility(View.VISIBLE);
		mMapView.getMapAsync(this);
		Log.d(TAG, "send SHOW_MAP");
	}

	/**
	 * Created on the thread that builds the view, so delayed messages run on that thread and may
	 * touch the views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_MAP:
				Log.d(TAG, "SHOW_MAP handler");
				if (mMap != null) {
					// Switch from the full screen alert to the map once it has loaded
					mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						public void onMapLoaded() {
							Log.d(TAG, "onMapLoaded");
							mIsShowingMap = true;
							mFullScreenAlert.setVisibility(View.GONE);
							mFloatingLayout.setVisibility(View.VISIBLE);
							mMapView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.d(TAG, "onMapReady");
		mMap = googleMap;
		MarkerOptions markerOptions = new MarkerOptions()
				.position(
						new LatLng(mRadarLocation.getLatitude(), mRadarLocation
								.getLongitude())).title("Radar");
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(getMarker()));
		mMap.addMarker(markerOptions);

		if (Utils.isLocationPermissionGranted(mContext))
			mMap.setMyLocationEnabled(true);
		// The first placement jumps without animation; later moves from updateUI animate.
		setNewCameraPosition(mCurrentLocation, false);
		mHandler.sendEmptyMessageDelayed(SHOW_MAP, SHOW_MAP_DELAY);
	}

	/**
	 * Puts the same signal image on the main image view and, if the layout has one, on the
	 * floating one.
	 */
	public void setAlertIV(Radar currentRadar) {
		getLimitSignal().setImageResource(Utils.getSignalAlert(currentRadar));
		if (mLimitSignalMap != null) {
			getLimitSignalMap().setImageResource(
					Utils.getSignalAlert(currentRadar));
		}
	}

	/**
	 * In the floating labels, the distance slot shows "Radar " plus the readable type, while the
	 * main label gets the distance string. colorId is passed straight to setTextColor, so it must
	 * be a resolved color value, not a resource id.
	 */
	public void updateUI(String distance, String speed, int colorId, String type) {
		if (isShowingMap())
			setNewCameraPosition(RadarService.getCurrentLocation(), true);
		if (mDistanceMap != null) {
			getDistanceMap().setText(
					"Radar " + Utils.getHumanTypeFromType(type));
			getCurrentSpeedMap().setText(speed);
			getCurrentSpeedMap().setTextColor(colorId);
		}
		getDistance().setText(distance);
		getCurrentSpeed().setText(speed);
		getCurrentSpeed().setTextColor(colorId);
	}

	public boolean isShowingMap() {
		return mIsShowingMap;
	}

	private Bitmap resizeMapIcons(int width, int height) {
		Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.limit_120);
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width,
				height, false);
		return resizedBitmap;
	}

	private void setNewCameraPosition(Location currentLocation,
			boolean animate) {
		// Does nothing until the map is ready, and returns quietly for a null location.
		if (mMapView == null || currentLocation == null || mMap == null)
			return;
		mCurrentLocation = currentLocation;
		Log.d(TAG, "bearing: " + mCurrentLocation.getBearing());
		// Zoom level 16, and the bearing comes from the location's heading, so the map turns with
		// the direction of travel; a location with no bearing gives 0, which points north up.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(mCurrentLocation.getLatitude(),
						mCurrentLocation.getLongitude()))
				.bearing(mCurrentLocation.getBearing()).zoom(16).build();
		if (animate) {
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		} else {
			mMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * The host removes the view when the alert ends, and the map goes with it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pause comes before destroy, mirroring the onCreate and onResume order in handleMapView;
		// layouts without a map skip both.
		if (mMapView != null) {
			mMapView.onPause();
			mMapView.onDestroy();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent");
		boolean handled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "KEYCODE_BACK");
			if (mService != null)
				mService.finishFromAlertView();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Callbacks the view needs from whoever shows it.
	 */
	public interface mainService {
		String getRadarType();

		void finishFromAlertView();

		boolean isFloating();
	}

	public ImageView getLimitSignal() {
		return mLimitSignal;
	}

	public ImageView getLimitSignalMap() {
		return mLimitSignalMap;
	}

	/**
	 * Replacing a view here only changes which view updateUI and setAlertIV write to.
	 */
	public void setLimitSignal(ImageView mLimitSignal) {
		this.mLimitSignal = mLimitSignal;
	}

	public TextView getDistance() {
		return mDistance;
	}

	public TextView getDistanceMap() {
		return mDistanceMap;
	}

	public void setDistance(TextView mDistance) {
		this.mDistance = mDistance;
	}

	public TextView getCurrentSpeed() {
		return mCurrentSpeed;
	}

	public TextView getCurrentSpeedMap() {
		return mCurrentSpeedMap;
	}

	public void setCurrentSpeed(TextView mCurrentSpeed) {
		this.mCurrentSpeed = mCurrentSpeed;
	}
}
