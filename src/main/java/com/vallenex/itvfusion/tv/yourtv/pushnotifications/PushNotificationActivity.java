/*
 * Hosts the full-screen notification fragment. Only the payload id travels in the intent, and each
 * new intent swaps in a fresh fragment for that id. An app-level flag is set to false whenever a
 * notification is shown and back to true on back press.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 *
 * A simple Activity to show Push Notification FullScreen.
 *
 */

public class PushNotificationActivity extends FragmentActivity {
    public static final String ARG_ID = "args.id";

    public static boolean showNotification(Context context, PushNotificationPayload payload) {
        Intent intent = new Intent(context, PushNotificationActivity.class);
        intent.putExtra(ARG_ID, payload.getId());
        // NEW_TASK is required when the given context is not an activity; without it startActivity
        // fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Always returns true once the start request is made.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, handleIntent would read the id from the first intent rather than the
        // new one.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notification_activity);
        handleIntent();
    }

    private void handleIntent() {
        PushNotificationFragment fragment = PushNotificationFragment.newInstance(getIntent().getStringExtra(ARG_ID));
        if (getApplicationContext() instanceof AndroidTvApp) {
            ((AndroidTvApp) getApplicationContext()).setPushNotificationActivityConsideredAsShown(false);
        }
        // commitAllowingStateLoss lets the replacement go through even after state was saved, for
        // example when a new intent arrives while the activity is stopped. The cost is that this
        // change may be lost on a later restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.pn_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (getApplicationContext() instanceof AndroidTvApp) {
            ((AndroidTvApp) getApplicationContext()).setPushNotificationActivityConsideredAsShown(true);
        }
        super.onBackPressed();
    }
}
