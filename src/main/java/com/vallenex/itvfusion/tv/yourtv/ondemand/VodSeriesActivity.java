/*
 * Hosts the VOD series screen inside the player-holding activity. On first creation it adds a
 * series fragment to the layout's container, and it logs its create and destroy steps.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.os.Bundle;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.PlayerHolderActivity;
import com.vallenex.itvfusion.tv.yourtv.R;

public class VodSeriesActivity extends PlayerHolderActivity {

    private static final String TAG = "VodSeriesActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_vod_series);
        // The series page reads the item from the intent's extras, which carry the fragment's argument keys.
        if (savedInstanceState == null) {
            // Runs only on first creation; after a recreation the fragment manager restores the
            // fragment it already has, and adding another here would put a second copy in the
            // container.
            VodSeriesFragment series = new VodSeriesFragment();
            series.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.vod_series_fragment, series).commit();
        }
        ItvLog.d(TAG,"onCreate()");
    }

    @Override
    protected void onDestroy() {
        ItvLog.d(TAG,"onDestroy()");
        super.onDestroy();
    }
}
