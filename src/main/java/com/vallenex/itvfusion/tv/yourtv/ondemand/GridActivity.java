/*
 * Hosts the VOD filters screen: it adds a VodFiltersFragment to R.id.container under the tag
 * "FilteredListFragment" on first creation, and clears the background each time it resumes.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Intent;
import android.os.Bundle;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.PlayerHolderActivity;
import com.vallenex.itvfusion.tv.yourtv.R;

public class GridActivity extends PlayerHolderActivity {

    private static final String TAG = GridActivity.class.getSimpleName();
    private VodFiltersFragment vodFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        Intent intent = getIntent();
        ItvParentObject details = intent.getParcelableExtra("movie_details");

        // A new fragment is added on first creation; after recreation the restored one is reused.
        if (savedInstanceState == null) {
            vodFragment = VodFiltersFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, vodFragment, "FilteredListFragment")
                    .commit();
        } else {
            // The lookup uses the same tag as the add above; if the two differed, vodFragment
            // would be null after recreation.
            vodFragment = (VodFiltersFragment) getSupportFragmentManager()
                    .findFragmentByTag("FilteredListFragment");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called after super.onResume on every resume, not only the first.
        clearBackground();
    }

}
