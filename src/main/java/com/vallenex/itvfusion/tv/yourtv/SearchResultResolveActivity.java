/*
 * Short-lived activity that resolves search intents and suggestion links, shows a loading layout
 * meanwhile, and then finishes. ACTION_SEARCH is forwarded to TvUtils.startSearch. ACTION_VIEW
 * carries an object URI and an ItvObjectType name, which the edge manager resolves into a
 * CommonInfo that SingleActivity.presentDetails opens. Any other non-null action finishes at once.
 * The static start helpers build exactly these two intents. Promises are held in hopes and dropped
 * in onPause, and handling starts from onResume, so each resume begins a new lookup for the
 * current intent.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.Locale;

public class SearchResultResolveActivity extends Activity implements Promise.Hopeful {
    private final static String TAG = "SearchResultResolveActivity";
    private final Promise.Holder hopes;

    public SearchResultResolveActivity() {
        hopes = new Promise.Holder(Promise.Fragile.from(this));
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // The loading layout stays on screen while the home and resolve promises are pending.
        setContentView(R.layout.fragment_loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleIntent();
    }

    private void handleIntent() {
        final Intent loadingIntent = getIntent();
        ItvLog.d(SearchResultResolveActivity.TAG,
                String.format(Locale.ROOT, "handleIntent (intent: %s) (extras: %s)",
                loadingIntent,
                loadingIntent.getExtras()));
        // A null action returns without finishing, leaving the loading layout shown.
        if (loadingIntent.getAction() == null) {
            return;
        }
        switch (loadingIntent.getAction()) {
            case Intent.ACTION_SEARCH:
                search(loadingIntent.getStringExtra(SearchManager.QUERY),
                        loadingIntent.getStringExtra("query_type"));
                break;
            case Intent.ACTION_VIEW:
                viewSuggestion(loadingIntent);
                break;
            default:
                finish();
        }
    }

    private void viewSuggestion(final Intent intent) {
        final Uri data = intent.getData();
        if (data == null) {
            return;
        }
        // Holds the type name written by startPresentDetails from input.getType().toString().
        final String type = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
        final boolean startPlayback = intent.getBooleanExtra("android.intent.extra.START_PLAYBACK",
                false);
        final ItvCommonObject input;
        // true maps to -2 and false to -1; the value is passed on to presentDetails together with
        // startPlayback.
        final int notificationId = startPlayback ? -2 : -1;
        try {
            // An unknown type name makes valueOf throw IllegalArgumentException, which ends the
            // activity with the communication error.
            input = new ItvCommonObject(ItvObjectType.valueOf(type));
            input.setUri(data.toString());
        } catch (IllegalArgumentException e) {
            ErrorActivity.finishWithError(this, R.string.comm_error);
            return;
        }
        ItvLog.d(SearchResultResolveActivity.TAG,
                String.format("viewSuggestion() (uri: %s) (startPlayback: %s)",
                        input.getUri(), startPlayback));
        // also chains the steps: once the ManagerHolder arrives, apply starts the search
        // resolution. The combined promise is held through hope, so dropping hopes in onPause
        // covers both steps.
        hope(ItvSession.getInstance().home()
                .also(new Functions.F1<Promise<CommonInfo>, ManagerHolder>() {
                    @Override
                    public Promise<CommonInfo> apply(final ManagerHolder managers) {
                        return managers.edge.promiseResolveSearch(input);
                    }
                }))
                .subscribe(
                        new Promise.UICallback<CommonInfo>(this) {
                            @Override
                            protected void onArrival(CommonInfo commonInfo) {
                                // A VOD asset that belongs to a series is opened as its series
                                // rather than as the single asset.
                                if (commonInfo instanceof ItvVodAssetObject) {
                                    final ItvVodAssetObject assetObject = (ItvVodAssetObject) commonInfo;
                                    if (assetObject.getSeries() != null) {
                                        commonInfo = assetObject.getSeries();
                                    }
                                }
                                SingleActivity.presentDetails(SearchResultResolveActivity.this,
                                        commonInfo, notificationId, startPlayback);
                                // Finishing after presentDetails removes this loading screen once
                                // the details have been launched.
                                SearchResultResolveActivity.this.finish();
                            }

                            @Override
                            protected void onError(Exception problem) {
                                ItvLog.d(SearchResultResolveActivity.TAG, "Won't initialize because of error",
                                        problem);
                                // Any failure from home or from the resolution ends the activity
                                // with the same communication error.
                                ErrorActivity.finishWithError(
                                        SearchResultResolveActivity.this, R.string.comm_error);
                            }
                        }
                );
    }

    private void search(final String query, final String queryType) {
        // Finishes straight after starting the search so this activity does not stay behind it.
        TvUtils.startSearch(this, query, queryType);
        finish();
    }

    public static void startSearch(final Context context, final String query) {
        startSearch(context, query, null);
    }

    public static void startSearch(final Context context, final String query, final ItvObjectType type) {
        final Intent intent = new Intent(context, SearchResultResolveActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        if (type != null) {
            // ItvObjectType is put as its name, since handleIntent reads query_type with
            // getStringExtra.
            intent.putExtra("query_type", type.toString());
        }
        // NEW_TASK allows a non-Activity context, such as an application context, to start this
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startPresentDetails(final Context context, final CommonInfo input,
                                           final boolean startPlayback) {
        final Intent intent = new Intent(context, SearchResultResolveActivity.class);
        // input.getUri must be parseable. The type name is stored so viewSuggestion can rebuild an
        // ItvCommonObject with ItvObjectType.valueOf.
        intent.setData(Uri.parse(input.getUri()));
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(SearchManager.EXTRA_DATA_KEY, input.getType().toString());
        intent.putExtra("android.intent.extra.START_PLAYBACK", startPlayback);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public <T, P extends Promise<T>> P hope(final P promise) {
        return hopes.hold(promise);
    }

    @Override
    protected void onPause() {
        ItvLog.d(SearchResultResolveActivity.TAG, "onPause()");
        // Held promises are dropped when the activity pauses. The next onResume calls handleIntent
        // again and starts a fresh lookup.
        hopes.drop();
        super.onPause();
    }
}
