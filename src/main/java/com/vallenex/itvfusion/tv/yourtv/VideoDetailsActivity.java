package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;

public class VideoDetailsActivity extends PlayerHolderActivity{

    private static final String TAG = "VideoDetailsActivity";

    public static final String SHARED_ELEMENT_NAME = "hero";

    public static final String EXTRA_IS_TV_OBJECT = "EXTRA_IS_TV_OBJECT";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The theme is switched only after super.onCreate, before the layout is inflated.
        if(getIntent().getBooleanExtra(EXTRA_IS_TV_OBJECT, false)){
            setTheme(R.style.TVCustomLeanbackDetails);
        }
        // On restore from a saved instance, clear the notification id
        if (savedInstanceState != null) {
            // A restored activity must not act on the notification again, so its id is reset to
            // -1.
            getIntent().putExtra("NotificationId", -1);
        }

        setContentView(R.layout.fragment_details);
        // The details read the item from the intent's extras, which carry the fragment's argument keys.
        if (savedInstanceState == null) {
            VideoDetailsFragment details = new VideoDetailsFragment();
            details.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.details_fragment, details).commit();
        }
    }

    @Override
    protected void onTakePlayer() {
        // Taking the player over here only hides playback.
        hidePlayback();
    }
}
