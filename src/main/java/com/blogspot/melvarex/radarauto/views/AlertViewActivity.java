/*
 * Shows one radar alert full screen in an AlertView and acts as that view's mainService. The radar
 * comes from the launch intent's extras. A receiver registered in onCreate and unregistered in
 * onDestroy refreshes the distance and speed on "update" broadcasts and closes the activity on
 * "remove" broadcasts. The back key makes it broadcast a stop request instead of finishing by
 * itself. Window flags keep the alert visible over the lock screen and keep the screen on.
 */
package com.blogspot.melvarex.radarauto.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.utils.Constants;

public class AlertViewActivity extends Activity implements AlertView.mainService {

	private AlertView mAlertView;
	private String TAG = getClass().getName();
	private UpdateAlertViewReceiver mUpdateAlertViewReceiver;
	private boolean mIsFloating;
	private int mActiveId;
	private double mLatitude, mLongitude, mLimit;
	private String mDescription, mType;
	private Radar mCurrentRadar;
	private Location mRadarLocation, mCurrentLocation;

	public class UpdateAlertViewReceiver extends BroadcastReceiver {
		private static final String TAG = "RadarService";

		@Override
		public void onReceive(Context context, Intent intent) {
			// matches treats the action as a regular expression, so each dot matches any
			// character.
			if (intent.getAction().matches(
					"update.alertview.BROADCAST_ACTION")) {
				Log.d(TAG, "UPDATE_ALERTVIEW_BROADCAST_ACTION");
				Bundle extras = intent.getExtras();
				// The extras must carry distance, speed and colorId; getInt yields 0 when colorId
				// is missing.
				updateUI(extras.getString("distance"),
						extras.getString("speed"), extras.getInt("colorId"));
			} else if (intent.getAction().matches(
					"remove.alertview.BROADCAST_ACTION")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		mActiveId = extras.getInt(Constants.KEY_ID);
		// Limit defaults to -1 when absent; a missing latitude or longitude becomes 0.0.
		mLimit = extras.getDouble(Constants.KEY_LIMIT, -1);
		mLatitude = extras.getDouble(Constants.KEY_LATITUDE);
		mLongitude = extras.getDouble(Constants.KEY_LONGITUDE);
		mType = extras.getString(Constants.KEY_TYPE);
		mDescription = extras.getString(Constants.KEY_DESCRIPTION);
		mCurrentRadar = new Radar(mActiveId, mLatitude, mLongitude,
				mDescription, mLimit, mType);

		// The provider name only labels the Location; only its coordinates are used, for the map
		// marker.
		mRadarLocation = new Location(LocationManager.GPS_PROVIDER);
		mRadarLocation.setLatitude(mLatitude);
		mRadarLocation.setLongitude(mLongitude);

		// The current location is RadarService's at this moment; if it is null, AlertView skips
		// the map.
		mAlertView = new AlertView(this, this,
				RadarService.getCurrentLocation(), mRadarLocation);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSLUCENT);

		// The window flags are added again in onAttachedToWindow.
		params.windowAnimations = android.R.style.Animation_Toast;

		mUpdateAlertViewReceiver = new UpdateAlertViewReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("update.alertview.BROADCAST_ACTION");
		filter.addAction("remove.alertview.BROADCAST_ACTION");
		// Registered before the view is shown, so updates sent after creation reach it.
		registerReceiver(mUpdateAlertViewReceiver, filter);

		setContentView(mAlertView, params);

		// Focus lets AlertView's dispatchKeyEvent receive the back key.
		mAlertView.setFocusableInTouchMode(true);
		mAlertView.requestFocus();
		// The first values come from the launch intent; later ones come from the update
		// broadcasts.
		updateUI(extras.getString("distance"), extras.getString("speed"),
				extras.getInt("colorId"));
		setAlertIV();
	}

	private void setAlertIV() {
		mAlertView.setAlertIV(mCurrentRadar);
	}

	@Override
	public void finishFromAlertView() {
		Log.d(TAG, "finishFromAlertView");
		Intent intent = new Intent();
		intent.setAction("stopservice.alertview.BROADCAST_ACTION");
		sendBroadcast(intent);
	}

	@Override
	public String getRadarType() {
		// Type from the launch extras; AlertView uses it to pick the marker hue.
		return mCurrentRadar.getType();
	}

	@Override
	public boolean isFloating() {
		return mIsFloating;
	}

	private void updateUI(String distance, String speed, int colorId) {
		this.mAlertView
				.updateUI(distance, speed, colorId, mType);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

		// Added once the window exists, so the alert can wake the screen and show over the
		// keyguard.
		window.addFlags(flags);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregister since the activity is about to be closed.
		if (mUpdateAlertViewReceiver != null) {
			unregisterReceiver(mUpdateAlertViewReceiver);
		}
	}

}
