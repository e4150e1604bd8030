/*
 * Keeps launcher recommendations up to date through a persisted periodic JobScheduler job.
 * scheduleSyncingRecommendations builds and replaces the job with a randomized interval. It
 * chooses the job's flex window from the last-update timestamp and parental lock flag stored by
 * RecommendationUpdater. When the job runs, onStartJob hands the work to RecommendationUpdater,
 * and completeJob then saves a fresh timestamp and lock flag that feed the next scheduling
 * decision. Static helpers also wipe the app's Watch Next and preview programs, and mark one Watch
 * Next program from a background pipeline task.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RecommendationService extends JobService {
    private static final String TAG = "RecommendationService";
    private static final int UPDATE_INTERVAL_SECONDS = 60 * 30;
    public static final int RECOMMENDATIONS_JOB_ID = 1;


    public static final String LAUNCHER_RECOMMENDATION_ACTION = "launcher_recommendation";
    public static final String MOVIE_URI = "launcher_recommendation_movie_uri";
    public static final String PREVIEW_INFO_URI_QUERY_PARAM = "preview_info_uri";

    private RecommendationUpdater mRecommendationUpdater;

    public static void scheduleSyncingRecommendations(Context context) {
        Context appContext = context.getApplicationContext();
        ComponentName jobService = new ComponentName(appContext, RecommendationService.class);

        // Backoff policy 1 is JobInfo.BACKOFF_POLICY_EXPONENTIAL, starting at 30 seconds, and
        // setPersisted keeps the job across reboots.
        JobInfo.Builder builder = new JobInfo.Builder(RECOMMENDATIONS_JOB_ID, jobService)
                .setBackoffCriteria(30 * 1000, 1)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(0);

        // The random offset spreads devices across the period: with a draw of 600 s, initialDelay
        // is 600000 ms and updateInterval is 1800000 + 300000 = 2100000 ms (35 minutes), so the
        // interval always lies between 30 minutes and just under 45.
        long randomDeltaSec = new Random().nextInt(UPDATE_INTERVAL_SECONDS);
        long initialDelay = TimeUnit.SECONDS.toMillis(randomDeltaSec);
        long updateInterval = TimeUnit.SECONDS.toMillis(UPDATE_INTERVAL_SECONDS) + initialDelay / 2;
        long flexMillis = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long timestamp = RecommendationUpdater.getLastUpdatedTimestamp(appContext);
            long diff = System.currentTimeMillis() - timestamp;
            //If the forced update period has passed since the last update
            //or the parental lock status has changed since the last update
            //- update content as soon as possible.
            //Otherwise keep a small flex window
            if (RecommendationUpdater.FORCE_UPDATE_MIN_PERIOD < diff
                    || (ItvSession.getInstance().getParental() != null
                    && RecommendationUpdater.getLastUpdatedParentalFlag(appContext)
                    != ItvSession.getInstance().getParental().isLocked())) {
                // A flex equal to the whole interval lets the job run anywhere in the period, so
                // the next run can happen almost at once.
                flexMillis = updateInterval;
            } else {
                // Otherwise the run is held to a window at the end of the period, the larger of
                // the platform minimum flex and the random offset, e.g. the last 600000 ms of a
                // 2100000 ms period.
                flexMillis = Math.max(JobInfo.getMinFlexMillis(), initialDelay);
            }
        }

        ItvLog.i(TAG, "Schedule recommendation sync at interval: " + DetailedInfoProvider.formatDurationWithSeconds(appContext, (int) TimeUnit.SECONDS.convert(updateInterval, TimeUnit.MILLISECONDS), 1, true)
                + ", flex: " + DetailedInfoProvider.formatDurationWithSeconds(appContext, (int) TimeUnit.SECONDS.convert(flexMillis, TimeUnit.MILLISECONDS), 1, true));

        // Flex windows are only honored on N and above; older releases get a plain periodic job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPeriodic(updateInterval, flexMillis);
        } else {
            builder.setPeriodic(updateInterval);
        }
        JobScheduler scheduler = (JobScheduler) appContext.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            ItvLog.w(TAG, "No JobScheduler service enabled");
            return;
        }
        // Dropping any job already held under this ID lets the new interval and flex take effect.
        scheduler.cancel(RECOMMENDATIONS_JOB_ID);
        int result = scheduler.schedule(builder.build());
        // schedule returns JobScheduler.RESULT_SUCCESS (1) on success and RESULT_FAILURE (0)
        // otherwise.
        if (result > 0) {
            ItvLog.d(TAG, "Successfully scheduled job!");
        } else {
            ItvLog.w(TAG, "Failed to schedule a job: " + result);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRecommendationUpdater = new RecommendationUpdater(this);
        ItvFusionApp.getInstance().onClientCreated(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        ItvLog.i(TAG, "Starting job service");
        // Returning true tells JobScheduler that the work continues asynchronously; the job stays
        // active until completeJob calls jobFinished from the updater's completion callback.
        mRecommendationUpdater.updateRecommendations(() -> completeJob(params));

        return true;
    }

    private void completeJob(JobParameters params) {
        ItvLog.i(TAG, "Complete job service");
        // The timestamp and parental flag written here are what scheduleSyncingRecommendations
        // compares against to choose between an immediate and a delayed next run.
        RecommendationUpdater.setLastUpdatedNow(this);
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        if (parental != null) {
            RecommendationUpdater.setLastUpdatedParentalFlag(this, parental.isLocked());
        }
        // false asks for no backoff retry; the periodic schedule still produces the next run.
        jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        ItvLog.i(TAG, "onStopJob!");
        // Returning true asks JobScheduler to retry the interrupted run under the backoff
        // criteria.
        return true; // Reschedule this job
    }

    @Override
    public void onDestroy() {
        ItvLog.i(TAG, "Stopping job service");
        ItvFusionApp.getInstance().onClientDestroyed(this);
        super.onDestroy();
    }

    /**
     * Only on Oreo and above: deletes every Watch Next program this app can delete, then the
     * preview programs of the recommendation channel if one is found.
     */
    public static void cleanUpRecommendations(Context context) {
        ItvLog.i(TAG, "cleanUpRecommendations");
        if (RecommendationUpdater.isOreoOrAbove()) {
            ContentResolver contentResolver = context.getContentResolver();
            deleteChannelContent(contentResolver, TvContract.WatchNextPrograms.CONTENT_URI);
            Channel channel = RecommendationUpdater.findRecommendationChannel(context, null);
            if (channel != null) {
                deleteChannelContent(contentResolver, TvContract.buildPreviewProgramsUriForChannel(
                        TvContract.buildChannelUri(channel.getId())));
            }
        }
    }

    private static void deleteChannelContent(ContentResolver cr, Uri channelUri) {
        cr.delete(channelUri, null, null);
    }

    /**
     * Runs on the session's serial pipeline at CRITICAL priority and rewrites internal provider
     * flag 1 of the Watch Next program row built from the given ID; any exception is logged and
     * not rethrown.
     */
    public static void addUserFavoriteToWatchNext(final Context context, final long id) {
        ItvSession.getInstance().getBus().serial.submit(new Pipeline.Task<String>(() -> {
            try {
                WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
                builder.setInternalProviderFlag1(2L);
                ContentResolver cr = context.getContentResolver();
                Uri programUri = RecommendationUpdater.buildProgramUri(id, true);
                cr.update(programUri, builder.build().toContentValues(), null, null);
            } catch (Exception e) {
                Log.e(TAG, "addUserFavoriteToWatchNext() programId: " + id + " failed!", e);
            }
            return null;
        }, Pipeline.Priority.CRITICAL));
    }
}
