/*
 * Displays four driving statistics read as ints from the private STATS_PREFERENCES file.
 * onCreateView inflates the layout, initUI binds the four text views, and updateUI fills them. The
 * TOTAL_INFO argument chooses between the plain keys, which SettingsFragment's reset sets to zero,
 * and the "lt"-prefixed keys.
 */
package com.blogspot.melvarex.radarauto.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.R;

public class StatsFragment extends Fragment {

    /**
     * Argument key read in updateUI: true selects the plain keys, while false or a missing key
     * selects the "lt" values.
     */
    public static final String TOTAL_INFO = "total_info";

    public interface StatsCallback {
        void setABTitle(String title, boolean back);
    }

    private String TAG = this.getClass().getName();
    private boolean DEBUG = true;

    private TextView mTotalKmTV;
    private TextView mMediaSpeedTV;
    private TextView mMaxSpeedTV;
    private TextView mTotalTimeTV;

    /**
     * Set again from the arguments on every updateUI call.
     */
    private boolean mShowTotalInfo = false;

    public StatsFragment() {
        //constructor vacio
    }

    private void initUI(View rootView) {

        mTotalKmTV = (TextView)rootView.findViewById(R.id.total_km);
        mMediaSpeedTV = (TextView)rootView.findViewById(R.id.media_speed);
        mMaxSpeedTV = (TextView)rootView.findViewById(R.id.max_speed);
        mTotalTimeTV = (TextView)rootView.findViewById(R.id.total_time);

        // initUI runs from onCreateView, so the values are read again each time the view is
        // created.
        updateUI();
    }

    /**
     * Reads the Bundle from getArguments without a fallback, so the fragment has to be created
     * with arguments set.
     */
    private void updateUI() {
        Bundle bundle = this.getArguments();
        mShowTotalInfo = bundle.getBoolean(TOTAL_INFO);
        int distance;
        int maxSpeed;
        int mediaSpeed;
        int totalTime;

        //cargo los datos
        SharedPreferences sharedPref =
                getActivity().getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES",
                        Context.MODE_PRIVATE); //100% privado
        if (mShowTotalInfo) {
            distance = sharedPref.getInt("totalkm",0);
            maxSpeed = sharedPref.getInt("maxspeed",0);
            mediaSpeed = sharedPref.getInt("mediaspeed",0);
            totalTime = sharedPref.getInt("totaltime",0);
        } else {
            distance = sharedPref.getInt("lttotalkm",0);
            maxSpeed = sharedPref.getInt("ltmaxspeed",0);
            mediaSpeed = sharedPref.getInt("ltmediaspeed",0);
            totalTime = sharedPref.getInt("lttotaltime",0);
        }

        //calculo Km
        int distanceKm = (distance / 1000);

        //muestro resultados
        if (mTotalKmTV != null) {
            mTotalKmTV.setText(distanceKm + " km");
            mMaxSpeedTV.setText(maxSpeed + " km/h");
            mMediaSpeedTV.setText(mediaSpeed + " km/h");
            mTotalTimeTV.setText(getHumanTime(totalTime));
        }
    }

    /**
     * Picks one unit and truncates to it: 59 gives "59 segundos", 3599 gives "59 minutos", and
     * 7300 gives "2 horas".
     */
    private String getHumanTime(int timeInSeconds) {

        if(timeInSeconds < 60) {
            return timeInSeconds + " segundos";
        }

        if(timeInSeconds < 3600) {
            return (timeInSeconds / 60) + " minutos";
        }

        return (timeInSeconds / 3600) + " horas";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);
        initUI(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DEBUG) Log.d(TAG, "onAttach");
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
}
