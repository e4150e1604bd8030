/*
 * Hosts the seasons screen. On first creation it inflates the layout and adds a
 * LiveSeasonsFragment to the live_seasons_fragment container, passing the intent extras as the
 * fragment's arguments. After recreation the fragment manager restores the existing fragment, so
 * no second one is added.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.os.Bundle;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.PlayerHolderActivity;
import com.vallenex.itvfusion.tv.yourtv.R;

public class LiveSeasonsActivity extends PlayerHolderActivity {
    private static final String TAG = "LiveSeasonsActivity";
    /**
     * Intent extra keys built from the package's string form plus a suffix. The fragment's
     * loadData sets the search key to true when the selected item is a season item or a season
     * recording.
     */
    public static final String EXTRA_STARTED_FROM_SEASONS = LiveSeasonsActivity.class.getPackage()
            + ".started_from_seasons";
    public static final String EXTRA_STARTED_FROM_SEARCH = LiveSeasonsActivity.class.getPackage()
            + ".started_from_search";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_seasons_fragment);
        // The seasons page reads the item from the intent's extras, which carry the fragment's argument keys.
        if (savedInstanceState == null) {
            LiveSeasonsFragment seasons = new LiveSeasonsFragment();
            seasons.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.live_seasons_fragment, seasons).commit();
        }
        ItvLog.d(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        ItvLog.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
