/*
 * Wipes the app's local files and preferences, either from a periodic JobScheduler job or when
 * cleanupData is called directly. scheduleDataCleanup registers the job with an interval read from
 * resources. When the job runs, onStartJob hands its parameters to cleanupData, which queues the
 * wipe on the session bus's serial pipeline and calls jobFinished from that task. The wipe deletes
 * files under the app data directory except lib, clears the default and login preferences, and
 * stores a new cleanup timestamp, which getDataCleanupTimestamp reads back.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DataCleanupService extends JobService {

    /**
     * A fixed ID means that scheduling again replaces the same job instead of adding a second one.
     */
    public static final int DATA_CLEANUP_JOB_ID = 2;
    private static final String TAG = "DataCleanupService";
    private static final String EXTRA_REASON = TAG + "_reason";

    /**
     * Schedule a regular data cleanup interval which is defined in data_cleanup_regular_interval_minutes.
     *
     * @param reason This is debug parameter to print out.
     */
    public static void scheduleDataCleanup(final Context context, final String reason) {
        final Context appContext = context.getApplicationContext();

        final long regularInterval = getDataCleanupRegularInterval(appContext);
        // An interval of zero minutes in the resource turns periodic cleanup off; the method
        // returns before the cancel below, so no job is cancelled here.
        if (regularInterval == 0L) {
            ItvLog.d(TAG, "scheduleDataCleanup() disabled.");
            return;
        }

        final ComponentName serviceName = new ComponentName(appContext, DataCleanupService.class);

        final PersistableBundle bundle = new PersistableBundle();
        bundle.putString(EXTRA_REASON, reason);

        final JobInfo.Builder builder = new JobInfo.Builder(DATA_CLEANUP_JOB_ID, serviceName);
        builder
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setPersisted(true)
                .setExtras(bundle)
                .setMinimumLatency(0);
        builder.setPeriodic(regularInterval);
        final JobScheduler jobScheduler = (JobScheduler)appContext.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            ItvLog.w(TAG, "No JobScheduler service enabled");
            return;
        }

        // Cancelling first drops any job already registered under this ID, so the new interval and
        // reason take effect.
        jobScheduler.cancel(DATA_CLEANUP_JOB_ID);

        final int result = jobScheduler.schedule(builder.build());
        // JobScheduler returns RESULT_SUCCESS (1) on success and RESULT_FAILURE (0) otherwise, so
        // any positive value counts as scheduled.
        if (result > 0) {
            ItvLog.d(TAG, "scheduleDataCleanup() Successfully scheduled job!");
        } else {
            ItvLog.w(TAG, "scheduleDataCleanup() Failed to schedule a job: " + result);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        ItvLog.d(TAG, "Starting job service");
        final PersistableBundle extras = params.getExtras();
        // When the job carries no reason, a default one is built from the interval converted from
        // milliseconds to seconds, for example 86,400 for a day.
        cleanupData(
                this,
                extras.getString(
                        EXTRA_REASON,
                        "Reached regular clear interval of " + DetailedInfoProvider.formatDuration(this, (int) (getDataCleanupRegularInterval(this) / 1_000L), 1)),
                params
        );
        // Returning true tells JobScheduler that the work continues on another thread; the queued
        // task calls jobFinished when it is done.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        ItvLog.d(TAG, "onStopJob!");
        // Returning true asks JobScheduler to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }

    /**
     * Runs the same wipe outside the job; with no job parameters, nothing calls jobFinished.
     */
    public static void cleanupData(final Context context, final String reason) {
        cleanupData(context, reason, null);
    }

    private static void cleanupData(final Context context, final String reason, final JobParameters jobParams) {
        // The timestamp is written before the task is queued, so callers see the new value at
        // once; the task writes it again because it clears these same preferences.
        setDataCleanupTimestamp(context);
        ItvSession
                .getInstance()
                .getBus()
                .serial
                .submit(new Pipeline.Task(
                        () -> {
                            savePreferences(context);

                            try {
                                // A failure while deleting files is logged, and the preferences
                                // are still cleared.
                                clearApplicationUserData(context, reason);
                            } catch (Exception e) {
                                ItvLog.w(TAG, "clearApplicationUserData() failed!", e);
                            }

                            // commit() writes synchronously on the pipeline thread, so both clears
                            // finish before the new timestamp is stored.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
                            SingleActivity.getLoginPreferences(context).edit().clear().commit();
                            // Remember when the last cleanup ran
                            setDataCleanupTimestamp(context);
                            savePreferences(context);

                            // Only onStartJob passes job parameters, so here the context is the
                            // running service.
                            if (jobParams != null) {
                                ((DataCleanupService) context).jobFinished(jobParams, false);
                            }

                            return null;
                        }
                        , Pipeline.Priority.CRITICAL));
    }

    /**
     * The parent of the cache directory is the app's data root; every entry in it except lib is
     * handed to deleteFile.
     */
    private static void clearApplicationUserData(final Context context, final String reason) {
        ItvLog.w(TAG, "Calling clearApplicationUserData(). Reason: " + reason);
        File cacheDirectory = context.getCacheDir();
        if(cacheDirectory != null) {
            // Application data root, native libraries are kept
            File cacheDir = new File(cacheDirectory.getParent());
            if (cacheDir.exists()) {
                for (String s : cacheDir.list()) {
                    if (!s.equals("lib")) {
                        deleteFile(new File(cacheDir, s));
                    }
                }
            }
        }
    }

    private static void clearApplicationUserData2(final Context context, final String reason) {
        ItvLog.w(TAG, "Calling clearApplicationUserData(). Reason: " + reason);
        ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
    }

    /**
     * Recurses into directories and deletes only the regular files it finds, leaving the
     * directories in place; the result is false if any delete fails. The recursive call comes
     * before the && so every child is still visited after a failure.
     */
    static boolean deleteFile(final File file) {
        boolean deletedAll = true;
        if (null != file) {
            if (file.isDirectory()) {
                final String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                }
            } else {
                ItvLog.d(TAG, "clearApplicationUserData() delete file: %s", file.getAbsolutePath());
                deletedAll = file.delete();
            }
        }

        return deletedAll;
    }

    public static long getDataCleanupTimestamp(final Context context) {
        final long timestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("DATA_CLEANUP_TIMESTAMP", 0L);
        // Zero means no cleanup has been recorded yet, so the current time is stored and returned
        // as the starting point.
        if (timestamp == 0L) {
            return setDataCleanupTimestamp(context);
        }

        return timestamp;
    }

    private static long setDataCleanupTimestamp(final Context context) {
        final long timestamp = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("DATA_CLEANUP_TIMESTAMP", timestamp).apply();

        return timestamp;
    }

    private static long getDataCleanupRegularInterval(final Context context) {
        // The resource holds minutes, converted here to milliseconds; 60 gives 3,600,000.
        return TimeUnit.MINUTES.toMillis(context.getResources().getInteger(R.integer.data_cleanup_regular_interval_minutes));
    }

    private static void savePreferences(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply();
        SingleActivity.getLoginPreferences(context).edit().apply();
    }

}
