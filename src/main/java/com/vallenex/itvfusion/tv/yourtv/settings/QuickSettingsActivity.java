/*
 * Activity shell that shows the quick settings layout and closes with its exit transition once a
 * parental unlock started with its request code comes back with RESULT_OK.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.content.Intent;
import android.os.Bundle;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

public class QuickSettingsActivity extends BaseTvActivity {
    public final static int PARENTAL_UNLOCK_REQUEST = 98760;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_settings_fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled unlock or any other request leaves it open.
        if (PARENTAL_UNLOCK_REQUEST == requestCode && resultCode == RESULT_OK)
            finishAfterTransition();
    }
}
