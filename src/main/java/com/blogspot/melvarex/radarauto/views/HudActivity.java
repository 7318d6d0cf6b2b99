/*
 * Full screen head-up display of trip distance, maximum, average and current speed, read from
 * RadarService, plus a clock. It redraws the statistics on each location-changed broadcast and the
 * clock on each system minute tick. The receiver is registered in onResume and unregistered in
 * onPause, so nothing updates while paused. RadarService.mHUDActive is true from creation until
 * destruction, and MirrorRelativeLayout reads it to decide whether to mirror.
 */
package com.blogspot.melvarex.radarauto.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.services.RadarService;

import java.util.Calendar;

public class HudActivity extends Activity {
	private TextView mDistance;
	private TextView mMediaSpeed;
	private TextView mMaxSpeed;
	private TextView mCurrentSpeed;
	private TextView mClock;
	private String TAG = getClass().getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before setContentView so that any MirrorRelativeLayout inflated there sees the
		// display as active.
		RadarService.mHUDActive = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hud);
		Window window = getWindow();
		final int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		window.addFlags(flags);
		initUI();
	}

	private void initUI() {
		mDistance = (TextView) findViewById(R.id.distance);
		mMediaSpeed = (TextView) findViewById(R.id.media_speed);
		mMaxSpeed = (TextView) findViewById(R.id.max_speed);
		mCurrentSpeed = (TextView) findViewById(R.id.current_speed);
		mClock = (TextView) findViewById(R.id.clock);
		// Filled at once instead of waiting for the first broadcast or tick.
		updateClock();
		updateUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction("location.changed.BROADCAST_ACTION");
		// ACTION_TIME_TICK arrives once a minute and only reaches receivers registered at runtime,
		// such as this one.
		localFilter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mLocationHasChangedListener, localFilter);

		// Immersive fullscreen, available from API 19.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Hides the status and navigation bars; a swipe from the edge brings them back.
			final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;

			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mLocationHasChangedListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RadarService.mHUDActive = false;
	}

	BroadcastReceiver mLocationHasChangedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mLocationHasChangedListener");
			// Any action other than the tick is treated as a location change.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				updateClock();
			} else {
				updateUI();
			}
		}
	};

	private void updateUI() {
		double distance = RadarService.getTotalDistance();
		String uom_distance = " m";
		// Above 1000 m the value becomes whole kilometres by int division, for example 2500
		// becomes "2 km"; exactly 1000 stays "1000 m".
		if (distance > 1000) {
			distance = (int) distance / 1000;
			uom_distance = " km";
		}
		mDistance.setText((int) distance + uom_distance);
		mMaxSpeed.setText("Max " + (int) RadarService.getMaxSpeed() + " km/h");
		// "Ø" marks the average speed.
		mMediaSpeed.setText("Ø " + (int) RadarService.getMediaSpeed() + " km/h");
		mCurrentSpeed.setText((int) RadarService.getCurrentSpeed() + " km/h");
	}

	private void updateClock() {
		// Zero-padded 24-hour time, for example 9:05 shows as "09:05".
		String time = String.format("%02d:%02d", Calendar.getInstance()
				.get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(
				Calendar.MINUTE));
		mClock.setText(time);
	}

}
