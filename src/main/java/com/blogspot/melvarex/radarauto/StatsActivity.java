/*
 * Hosts two StatsFragments in the activity_stats layout: the one in total_stats is built with
 * TOTAL_INFO true and the one in last_trip_stats with it false. Each fragment gets its flag
 * through its arguments bundle.
 */
package com.blogspot.melvarex.radarauto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.blogspot.melvarex.radarauto.fragments.StatsFragment;

/**
 * Shows the totals and the last trip, each in a StatsFragment.
 */
public class StatsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        // This runs only on a fresh start. After a recreation the fragment manager restores both
        // fragments itself, so adding them again would put a second pair in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.total_stats, newStatsFragment(true))
                    .add(R.id.last_trip_stats, newStatsFragment(false))
                    .commit();
        }
    }

    /**
     * The flag goes in the arguments bundle rather than a constructor. This way it survives the
     * framework re-creating the fragment through its no-argument constructor.
     */
    private StatsFragment newStatsFragment(boolean totalInfo) {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putBoolean(StatsFragment.TOTAL_INFO, totalInfo);
        fragment.setArguments(args);
        return fragment;
    }
}
