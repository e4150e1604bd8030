/*
 * Handles broadcasts for the recommendation feature: any action other than a preview program being
 * added to Watch Next reschedules the periodic recommendation sync job, while that one action
 * passes the new Watch Next program ID to RecommendationService on Android O and above.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Build;

import com.vallenex.android.utils.ItvLog;

public class RecommendationReceiver extends BroadcastReceiver {
    private static final String TAG = "RecommendationReceiver";

    static final String SHOW_DETAILS = "com.vallenex.itvfusion.tv.yourtv.SHOW_DETAILS";
    private static final long INITIAL_DELAY = 5000;

    @Override
    public void onReceive(Context context, Intent intent) {
        ItvLog.d(TAG, "RecommendationReceiver initiated");
        String action = intent.getAction();
        switch (action) {
            default:
                RecommendationService.scheduleSyncingRecommendations(context);
                break;
            case TvContract.ACTION_PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A missing extra yields 0, which is still passed on as the program ID.
                    long programId = intent.getLongExtra(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID, 0);
                    RecommendationService.addUserFavoriteToWatchNext(context, programId);
                }
                break;
        }
    }
}
