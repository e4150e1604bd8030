/*
 * Hosts the parental PIN screen full screen for the item passed in the "movie_details" extra. It
 * finishes with RESULT_OK when the PIN unlocks the item, or RESULT_CANCELED on any error from the
 * unlock promise, returning the launching intent as result data. As a player holder it hides
 * playback when it takes the player and offers no guide navigation.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.PlayerHolderActivity;

public class ParentalUnlockActivity extends PlayerHolderActivity {

    private static final String TAG = "ParentalUnlockActivity";

    public static final String ATTEMPT_TO_PLAY_CHANNEL = "attempt_to_play_channel";

    public static Intent getUnlockIntent(Context context) {
        return new Intent(context, ParentalUnlockActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ItvSession.getInstance().home().poke();
        // The fragment is created only on a fresh start. After a restore the restored fragment is
        // looked up and subscribed to again.
        ParentalFragment parentalFragment = null;
        if (null == savedInstanceState) {
            parentalFragment = ParentalFragment.newInstance(getIntent().getParcelableExtra("movie_details"));
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, parentalFragment)
                    .commit();
        } else {
            // If more than one fragment matches, the last in the list is kept.
            for (Object fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ParentalFragment) {
                    parentalFragment = (ParentalFragment) fragment;
                }
            }
        }
        // Null only when a restore finds no parental fragment; then no result is delivered from
        // here.
        if (parentalFragment != null) {
            parentalFragment.getUnlockPromise().subscribe(new Promise.UICallback<CommonInfo>(this) {
                @Override
                protected void onArrival(CommonInfo commonInfo) {
                    finishWithResult(Activity.RESULT_OK);
                }

                @Override
                protected void onError(Exception t) {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            });
        }
    }

    private void finishWithResult(int resultCode) {
        // The original intent comes back as result data, so the caller can read the extras it
        // sent.
        setResult(resultCode, getIntent());
        finish();
    }

    @Override
    protected void onTakePlayer() {
        // Playback is hidden while the PIN screen holds the player.
        hidePlayback();
    }

    @Override
    protected int getVideoContainerId() {
        return android.R.id.content;
    }

    @Override
    protected boolean supportsNavigationToGuide() {
        return false;
    }
}
