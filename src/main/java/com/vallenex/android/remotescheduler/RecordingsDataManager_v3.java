/*
 * Manages network DVR recordings, recording schedules and storage quota against a remote scheduler
 * REST back end, whose base URL is built from the configured endpoint. Public promise methods run
 * blocking private request methods on the network pipeline, and most changes send a status request
 * afterwards; some also invalidate the cached lists. The cached lists are paging parents:
 * recording categories loaded through the edge manager, plus past and future record chunk arrays
 * and the schedule list loaded straight from the scheduler with Basic auth headers.
 * markForRecording compares EPG programs with those chunks and schedules and updates each
 * program's scheduled state; when the schedule cache has expired it defers that work to a randomly
 * delayed handler. Weakly held listeners are notified each time a chunk or schedule page is
 * updated.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingsDataManager_v3 extends AbsDataManager {
    /**
     * Paths are appended to mEndPoint by getURL. PATH_RECORDINGS lists past chunks and addresses
     * single recordings by id. PATH_TASKS lists future chunks and addresses tasks.
     * PATH_NDVR_SCHEDULES lists, creates and deletes schedules and nests task state updates.
     * PATH_SCHEDULES is a query lookup, PATH_STATUS is the request sent after changes, and
     * PATH_QUOTA returns total and used quota.
     */
    private static final String PATH_RECORDINGS = "/recordings/ndvr";
    private static final String PATH_SCHEDULES = "/rec_schedules";
    private static final String PATH_NDVR_SCHEDULES = "/rec_schedules/ndvr";
    private static final String PATH_QUOTA = "/recordings/quota";
    private static final String PATH_STATUS = "/rec_schedules/status";
    private static final String PATH_TASKS = "/rec_tasks/ndvr";

    /**
     * Milliseconds getChunks and getSchedules block while they wait for a paged result. When it
     * runs out, a TimeoutException propagates out of markForRecording.
     */
    private static final long PAGE_CALL_TIMEOUT = 4_000L;

    /**
     * Milliseconds the calling worker thread sleeps after deleting a task or changing protection,
     * once the status request has returned.
     */
    private static final long RS_SLEEP_TIMEOUT = 1_000L;

    public static final String TAG = "RecordingsDataManager_v3";

    /**
     * Not final because resync replaces it. It is used for every scheduler request and is also
     * passed to the edge manager when chunk pages are fetched.
     */
    private AbsUrlCommunicator mRSCommunicator;
    private final UsersDataManager mUsers;
    private final EpgDataManager mEpg;
    private final SessionDataManager mSessionDataManager;

    // categories are hierarchy parents for typed asset lists
    private final ItvParentObject quotaParent;
    private final ItvParentObject allRecordingsCategory;
    private final ItvParentObject singleRecordingsCategory;
    private final ItvParentObject seasonRecordingsCategory;
    private final ItvParentObject allSchedulesCategory;
    /**
     * Paged arrays of past recordings, parsed as PastRecordChunk. They are kept sorted with
     * RecordChunk.COMPARATOR so findRecordChunk can search them.
     */
    private final RecordChunkParent mPastRecordChunks;
    /**
     * Paged arrays of future recording tasks from PATH_TASKS, parsed as plain RecordChunk and
     * sorted the same way as the past chunks.
     */
    private final RecordChunkParent mFutureRecordChunks;
    /**
     * Schedule list read directly from the scheduler as RsSchedule objects. markForRecording
     * checks whether it has expired before it does any matching.
     */
    private final ItvParentObject rsSchedules;
    /**
     * Normalized in the constructor: trimmed, "/rest" replaced by "/v3", and one trailing slash
     * dropped. resync can replace it.
     */
    private String mEndPoint;

    /**
     * Static, so one handler is shared by every manager instance. It holds only the most recent
     * manager and EPG page passed to markForRecordingDelayed.
     */
    private static final MarkRecordingsHandler MARK_RECORDINGS_HANDLER = new MarkRecordingsHandler();

    /**
     * Returns four parents in display order: quota, single, season and schedules.
     * allRecordingsCategory is left out, but getRecordings still filters it.
     */
    public List<ItvParentObject> getCategoriesList() {
        List<ItvParentObject> categories = new ArrayList<>();
        categories.add(getQuotaParent());
        categories.add(getSingleRecordingsCategory());
        categories.add(getSeasonRecordingsCategory());
        categories.add(getAllSchedulesCategory());
        return categories;
    }

    public ItvParentObject getAllRecordingsCategory() {
        return allRecordingsCategory;
    }

    public ItvParentObject getSingleRecordingsCategory() {
        return singleRecordingsCategory;
    }

    public ItvParentObject getSeasonRecordingsCategory() {
        return seasonRecordingsCategory;
    }

    public ItvParentObject getAllSchedulesCategory() {
        return allSchedulesCategory;
    }

    /**
     * Private because only markForRecording reads the future task chunks.
     */
    private PagerPromise<RecordChunk[]> getFutureRecordChunks() {
        return mFutureRecordChunks.getPagingPromise();
    }

    public PagerPromise<RecordChunk[]> getPastRecordChunks() {
        return mPastRecordChunks.getPagingPromise();
    }

    public RecordingsDataManager_v3(Context context, ItvSession session, SessionDataManager sessionDataManager, UsersDataManager users,
                                    ItvEdgeManager edgeManager, EpgDataManager epg, int communicatorVersion, String endPoint) {
        super(session, edgeManager);
        // The communicator is built before the endpoint is normalized. Every scheduler request and
        // chunk page fetch depends on it.
        mRSCommunicator = (AbsUrlCommunicator) RemoteSchedulerCommunicator.Builder.initialize(context, communicatorVersion);
        // replace changes every "/rest" occurrence, not only the last one. For example, a base
        // ending in "/rest/" becomes one ending in "/v3/", and the check below then removes the
        // final slash.
        endPoint = endPoint.trim().replace("/rest", "/v3");
        if (endPoint.endsWith("/")) {
            endPoint = endPoint.substring(0, endPoint.length() - 1);
        }
        mEndPoint = endPoint;

        mUsers = users;
        mEpg = epg;
        mSessionDataManager = sessionDataManager;

        quotaParent = new NdvrQuotaParent();
        allRecordingsCategory = makeCategory("/api/recording/list/all", R.string.personal_recordings);
        singleRecordingsCategory = makeCategory("/api/recording/list/single", R.string.program_recordings);
        seasonRecordingsCategory = makeCategory("/api/recording/list/season", R.string.series_recordings);

        // Past chunks come from PATH_RECORDINGS. Page normalization is off, and pages hold 1000
        // entries, against 250 for future tasks below.
        mPastRecordChunks = new RecordChunkParent(PATH_RECORDINGS, PastRecordChunk.class);
        final PagerPromise<RecordChunk[]> pastRecordChunksPromise = mPastRecordChunks.getPagingPromise();
        pastRecordChunksPromise.setTag("RecordingsDataManager_v3.pastRecordChunks");
        pastRecordChunksPromise.setAllowPageNormalization(false);
        pastRecordChunksPromise.setPageSize(1000);

        mFutureRecordChunks = new RecordChunkParent(PATH_TASKS, RecordChunk.class);
        PagerPromise<RecordChunk[]> futurePromise = mFutureRecordChunks.getPagingPromise();
        futurePromise.setTag("RecordingsDataManager_v3.futureRecordChunks");
        futurePromise.setAllowPageNormalization(false);
        futurePromise.setPageSize(250);

        // The schedule category swaps the default page factory for one that parses each page of
        // the edge manager list as ScheduleBrowse items.
        allSchedulesCategory = new ItvPresetObject("/api/rec_schedules/list/all", R.string.scheduled_recordings) {
            @Override
            protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
                return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
                    @Override
                    public List<CommonInfo> getPage(final int offset, final int count, final List<CommonInfo> cum, final AtomicInteger fail) throws Exception {
                        ItvParentObject parent = (ItvParentObject) parentObject;
                        // The edge manager builds the page URL from this parent, passing the
                        // restricted-content filter together with offset and count.
                        URL url = new URL(session.getEdgeManager().getNextPageUrl(parent,  getFilterRestricted(), offset, count, null, null));

                        ItvLog.d(TAG, " + getPage() %s url: %s", parentObject.getPagingPromise().getTag(), url.toString());
                        JSONArray response = session.getEdgeManager().parseList(url, parent);
                        return new ItvList<>().parseFromJSONArray(response, ScheduleBrowse.class);
                    }
                };
            }
        };

        allSchedulesCategory.getPagingPromise().setPageSize(2000);
        allSchedulesCategory.getPagingPromise().setTag("RecordingsDataManager_v3.allSchedules");

        // Unlike the other categories, this one bypasses the edge manager's list parsing. It
        // fetches with the scheduler communicator and authHeaders, and NO_IGNORE_TYPES keeps every
        // parsed entry type.
        rsSchedules = new ItvPresetObject(PATH_NDVR_SCHEDULES, -1) {
            @Override
            protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
                return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
                    @Override
                    public List<CommonInfo> getPage(final int offset, final int count, final List<CommonInfo> cum, final AtomicInteger fail) throws Exception {
                        URL url = new URL(session.getEdgeManager().getNextPageUrl(RecordingsDataManager_v3.this.getURL(PATH_NDVR_SCHEDULES).toString(), false, offset, count, null, null));

                        ItvLog.d(TAG, " + rsSchedules-getPage()  %s url: %s", parentObject.getPagingPromise().getTag(), url.toString());

                        final AbsUrlCommunicator comm = mRSCommunicator;
                        // getBody throws on non-200 replies other than 403, which fails this page
                        // load. A 403 body is parsed as if it were a normal reply.
                        String json = getBody(comm.get(url, authHeaders(), null));
                        JSONArray response = new JSONArray(json);

                        return new ItvList<>().parseFromJSONArray(response, RsSchedule.class, ItvList.NO_IGNORE_TYPES);
                    }

                    @Override
                    public void contentUpdated(List<CommonInfo> cum, PagerPromise<List<CommonInfo>> promise) {
                        // Listeners are notified after each schedule page update, the same as
                        // after chunk updates, so observers refresh with either source.
                        notifyListenersForUpdate();
                    }
                };
            }
        };

        rsSchedules.getPagingPromise().setPageSize(2000);
        rsSchedules.getPagingPromise().setTag("RecordingsDataManager_v3.rsSchedules");
    }

    @Override
    public void invalidateCache() {
        // Clears recordings and schedules together. resync relies on this after it swaps the
        // endpoint.
        ItvLog.d(TAG, "invalidateCache");
        invalidateRecordings();
        invalidateSchedules();
    }

    public void invalidateRecordings() {
        // Includes the quota parent, because recording changes can alter used quota.
        invalidateChildren(allRecordingsCategory);
        invalidateChildren(singleRecordingsCategory);
        invalidateChildren(seasonRecordingsCategory);
        invalidateChildren(mPastRecordChunks);
        invalidateChildren(quotaParent);
    }

    public void invalidateSchedules() {
        // Future chunks are invalidated with the schedules because enabling, disabling or
        // cancelling a schedule changes its tasks.
        invalidateChildren(allSchedulesCategory);
        invalidateChildren(mFutureRecordChunks);
        invalidateChildren(rsSchedules);
    }

    public void invalidateRecordedAssets() {
        // Only past chunks are dropped. The categories and quota keep their cached results.
        invalidateChildren(mPastRecordChunks);
    }

    public Promise<List<SingleRecording>> getRecordings(CommonInfo selected) {
        // The start time is 0 for anything other than a program or a non-series schedule, and 0
        // lets every start time match in the filter below.
        final long startTime = getStartTime(selected);
        final String programId = getProgramId(selected);
        final String seriesId = getSeriesId(selected);

        // With neither id there is nothing to match, so the method resolves at once with an empty
        // list and makes no request.
        if (TextUtils.isEmpty(programId) && TextUtils.isEmpty(seriesId)) {
            return Promise.forValue(Collections.<SingleRecording>emptyList());
        } else {
            // get all recordings and keep only those matching the selected program's ID / series ID
            return getAllRecordingsCategory().getPagingPromise().then(edgeManager.getBus().cpu, new Functions.F1<List<SingleRecording>, List<CommonInfo>>() {
                @Override
                public List<SingleRecording> apply(final List<CommonInfo> infos) {
                    return Functions.filter(i -> {
                        // A SeasonRecording passes whatever its start time. For example, with
                        // startTime 1000, programId "p1" and seriesId empty, only items whose
                        // program id is "p1" and whose start is 1000 pass, along with season
                        // recordings that have program id "p1".
                        boolean startTimeOK = (startTime == 0 || startTime == i.getStartDateTime() || i instanceof SeasonRecording);
                        // && binds tighter than ||, so an item passes when the series ids match or
                        // when the program ids match. An empty selected id can never match.
                        boolean programOK = !TextUtils.isEmpty(seriesId) && seriesId.equals(i.getSeriesId()) ||
                                !TextUtils.isEmpty(programId) && programId.equals(i.getProgramId());
                        return startTimeOK && programOK;
                    }, infos);
                }
            });
        }
    }

    public Promise<RsSchedule> promiseRecordingSchedule(final CommonInfo selectedProgram) {
        // Runs the blocking lookup on the network pipeline. The value is null when no schedule
        // exists, including when the server answered 404 or 500.
        return edgeManager.getNetwork().makePromise(new Callable<Promise<RsSchedule>>() {
            @Override
            public Promise<RsSchedule> call() throws Exception {
                return Promise.forValue(getRecordingSchedule(selectedProgram));
            }
        });
    }

    public static boolean isRecordable(CommonInfo info) {
        // Restricted items are never recordable, and only programs, series and schedules can be
        // recordable at all.
        boolean recordable = !info.isRestricted();
        recordable = recordable && (info instanceof TvProgram || info instanceof ItvSeriesObject || info instanceof ScheduleBrowse);
        if (recordable && info instanceof TvProgram) {
            final TvProgram program = (TvProgram) info;
            // An existing SingleRecording needs only the NDVR flag, so the end time check below
            // does not apply to recordings.
            if (program instanceof SingleRecording) {
                recordable = recordable && program.isNdvrEnabled();
            } else {
                // only NDVR programs that have not ended yet can be marked for recording
                recordable = recordable && program.isNdvrEnabled() &&
                        program.getEndDateTime() > System.currentTimeMillis();
            }
        }
        return recordable;
    }

    /**
     * Enable or disable a previously-scheduled recording task.
     *
     * @param enabled   true to enable; false to disable
     * @param task      task to modify
     * @param skipQuota true to skip the quota check when enabling
     */
    public Promise<String> promiseEnableTask(final boolean enabled, final RecordChunk task, boolean skipQuota) {
        // prepare task for asynchronous work
        Promise<String> ret = edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            // setTaskEnabled sends a status request after the state change, so this promise fails
            // if either request fails with a non-200, non-403 reply.
            @Override
            public Promise<String> call() throws Exception {
                return Promise.forValue(setTaskEnabled(enabled, task));
            }
        });

        // stop if quota is full
        if (enabled && !skipQuota) {
            // Only enabling consults quota. Disabling always goes straight to the request.
            ret = ensureQuota(ret);
        }

        return ret;
    }

    public Promise<Void> promiseProtectRecording(final boolean protect, final RecordChunk recordTask){
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                // The blocking call includes a one-second sleep after the status request. The
                // callable returns null instead of a value promise.
                setProtectRecording(protect, recordTask);
                return null;
            }
        });
    }

    public Promise<String> promiseRecord(CommonInfo selected, final RecordChunk task) {
        Promise<String> ret;
        // With no task, a new non-series schedule is created. With a task, that task is
        // re-enabled. Both paths check quota first, and the tag records which path was taken.
        if (task == null) {
            ret = promiseRecord(selected, new RecordParameters(false), false);
            ret.setTag("promiseRecord");
        } else {
            ret = promiseEnableTask(true, task, false);
            ret.setTag("promiseEnableTask");
        }
        return ret;
    }

    public Promise<String> promiseRecord(final CommonInfo selected, final RecordParameters parameters, boolean skipQuota) {
        final Promise<String> ret = edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                      try {
                        // Editing an existing series schedule (scheduleId set) deletes the old
                        // schedule and creates a new one from the parameters. If creation then
                        // fails, the old schedule is already gone.
                        if (!parameters.isNewRecording() && parameters.isSeries) {
                           cancelRecording(parameters.scheduleId);
                         }
                         return Promise.forValue(scheduleRecording(selected, parameters));
                      } finally {
                            // Runs even when cancellation or scheduling throws, so the cached
                            // lists are refetched after any attempt.
                            invalidateCache();
                        }
            }
         });

        if (skipQuota) {
            return ret;
        } else {
            return ensureQuota(ret);
        }
    }

    /**
     * Used quota as a whole percentage, truncated. For example, total 3600 and used 900 give 25. A
     * null or zero total, or a null used value, gives 100, and anything over 100 is clamped to
     * 100.
     */
    private int getQuotaPercentage(Pair<Long, Long> quota) {
        final int INSUFFICIENT_QUOTA = 100;
        int ret = INSUFFICIENT_QUOTA;
        if (quota.first != null && quota.first != 0L && quota.second != null) {
            ret = (int) (((float)quota.second / quota.first) * 100);
            ret = ret > 100 ? INSUFFICIENT_QUOTA : ret;
        }
        return ret;
    }

    public Promise<String> promiseCancelRecording(final ScheduleBrowse schedule) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                // A ScheduleBrowse that is not an RsSchedule needs an extra lookup request to find
                // its schedule id before the delete.
                return Promise.forValue(cancelRecording(schedule));
            }
        });
    }

    public Promise<String> promiseStopRecording(final String taskId) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                final Promise<String> ret;
                try {
                    // Deletes the task, not a recording asset. The cache is invalidated even if
                    // the delete or its status request throws.
                    ret = Promise.forValue(deleteRecordingTask(taskId));
                } finally {
                    invalidateCache();
                }
                return ret;
            }
        });
    }

    public Promise<String> promiseDeleteRecordingList(List<? extends TvRecording> recordings) {
        // Builds one delete promise per recording. The group below completes with an empty string,
        // or with the exception of the first future in list order that failed.
        final List<Promise<String>> promises = new ArrayList<>(recordings.size());
        for(TvRecording rec: recordings) {
            promises.add(promiseDeleteRecording(rec));
        }
        return new PromiseGroup<>(new Functions.FN<Future<String>, Future<String>>() {
            @Override
            public Future<String> apply(Future<String>... futures) {
                    try {
                    // get() blocks until each future completes, so every delete has finished
                    // before the group's result is chosen.
                    for (Future<String> future : futures) {
                         future.get();
                    }
                    } catch (Exception e) {
                        final Future<String> fail = new HopelessFuture<>(e);
                        return fail;
                    }
                    final Future<String> success = new Present<>("");
                    return success;
            }
        }, promises);

    }

    public Promise<String> promiseDeleteRecording(final TvRecording programOrRecording) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                final Promise<String> ret;
                // An ongoing recording with a task id is stopped by deleting its task. Every other
                // recording is deleted as an asset, per episode for season recordings.
                if (programOrRecording.getStatus() == ScheduleStatus.ONGOING && !TextUtils.isEmpty(programOrRecording.getSrsRecordTaskId())) {
                    ret = Promise.forValue(deleteRecordingTask(programOrRecording.getSrsRecordTaskId()));
                } else {
                    ret = Promise.forValue(deleteRecording(programOrRecording));
                }
                return ret;
            }
        });
    }

    public Promise<String> promiseDeleteRecording(final RecordChunk chunk) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                // A PastRecordChunk id is a recording id. For any other chunk the id is treated as
                // a task id, and that path also sleeps one second.
                return Promise.forValue(chunk instanceof PastRecordChunk ? deleteSingleRecording(chunk.id) : deleteRecordingTask(chunk.id));
            }
        });
    }

    public Promise<Pair<Long, Long>> promiseGetQuota() {
        ItvLog.d(TAG, "promiseGetQuota");
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Pair<Long, Long>>>() {
            @Override
            public Promise<Pair<Long, Long>> call() throws Exception {
                // getQuota caps used at total, so the pair never reports more used than available.
                return Promise.forValue(getQuota());
            }
        });
    }

    private <T> Promise<T> ensureQuota(final Promise<T> result) {
        // Fetches quota before it decides whether to hand back the pending operation or an error.
        return promiseGetQuota().also(new Functions.F1<Promise<T>, Pair<Long, Long>>() {
            @Override
            public Promise<T> apply(final Pair<Long, Long> quota) {
                // A warning percent of 0 or less disables the check. For example, with warning 90,
                // total 1000 and used 950, the percentage is 95, so the result is replaced by an
                // InsufficientQuotaException.
                return mSessionDataManager.getQuotaWarningPercent() > 0 &&
                        mSessionDataManager.getQuotaWarningPercent() <= getQuotaPercentage(quota) ?
                        Promise.<T>forError(new InsufficientQuotaException()) : result;
            }
        });
    }

    public Promise<String> recordConfirmedPromise(final ChoiceDefinition choice, final RecordingInfoBundleObject recInfoObject, boolean skipQuota) {
        final CommonInfo selected =  recInfoObject.getSelectedAsset();

        // The parameters are cloned so that changes to the bundle's parameters after this call do
        // not affect the request.
        final RecordParameters parameters = recInfoObject.getRecordParameters().clone();
        // Choice id -401 re-enables the bundle's existing task without a quota check. Any other
        // choice creates a schedule, replacing a series schedule when scheduleId is set.
        return (choice.getChoiceId() == -401)
            ? promiseEnableTask(true, recInfoObject.getRecordingTask(), true)
            : promiseRecord(selected, parameters, skipQuota);
    }

    /**
     * Call the appropriate API to delete a recording as determined by the user's choice.
     *
     * @param choice    user's choice from alert to determine type of deletion
     * @param obj       information about the currently-selected asset
     * @param bool      true if user has chosen to remove season recordings
     * @return the requested deletion operation
     */
    public Promise<String> deleteRecordingConfirmed(final ChoiceDefinition choice,
                                                    final RecordingInfoBundleObject obj,
                                                    final boolean bool) {
        // When bool is false and a task or asset chunk exists, this list is empty and the chunk
        // delete below is used instead.
        final List<? extends TvRecording> currentRecording = getCurrentRecording(bool, obj);
        // The task is preferred over the recorded asset. Both come from the bundle built by
        // createPresentRecordingPromise.
        final RecordChunk recordingTask = obj.getRecordingTask() != null ? obj.getRecordingTask() : obj.getRecordingAsset();
        Promise<String> ret = null;

        // delete using recording task if present and not asset deletion (sub asset deletion is applied below)
        if (!bool && recordingTask != null) {
            ret = promiseDeleteRecording(recordingTask);
        }

        // Returns null when there is no chunk to delete and no season recordings, and also when
        // the matching season recording is missing. Callers must handle a null promise.
        if (ret == null && currentRecording.size() > 0) {
            // The delete_season_recording choice removes only the season recording that matches
            // the selected episode. Any other choice deletes every season recording in the bundle.
            if (choice.getChoiceId() == R.string.delete_season_recording
                && obj.getSelectedAsset() instanceof  Episodic) {
                SeasonRecording sr = obj.getSeasonRecording((Episodic) obj.getSelectedAsset());
                if (sr != null) {
                    ret =  promiseDeleteRecording(sr);
                }
            } else {
                ret = promiseDeleteRecordingList(currentRecording);
            }
        }

        return ret;
    }

    public Promise<String> cancelRecordConfirmed(final ChoiceDefinition choice, final RecordingInfoBundleObject obj, final boolean bool) {
        // bool picks the series schedule over the single one. When the chosen schedule is absent
        // and the choice is not -402, the method returns null.
        final ScheduleBrowse currentRecording = bool ? obj.getSeriesRecordingSchedule() : obj.getRecordingSchedule();
        Promise<String> ret = null;
        // stop schedule flow: disable the recording task for choice -402; cancel the schedule otherwise
        if (choice.getChoiceId() == -402) {
            // Choice id -402 disables the task instead of deleting the schedule, so the schedule
            // itself remains.
            ret = promiseEnableTask(false, obj.getRecordingTask(), false);
        } else if (currentRecording != null) {
            ret = promiseCancelRecording(currentRecording);
        }
        return ret;
    }

    private List<? extends TvRecording> getCurrentRecording(boolean bool, RecordingInfoBundleObject recInfoObject) {
        final RecordChunk recordingTask = recInfoObject.getRecordingTask() != null ? recInfoObject.getRecordingTask() : recInfoObject.getRecordingAsset();
        List<? extends TvRecording> recordings;
        // A single recording or task chunk leads to an empty list. Otherwise the bundle's season
        // recordings are returned, possibly empty.
        if (!bool && recordingTask != null) { // a single recording
            recordings = Collections.emptyList();
        } else
            recordings = recInfoObject.getSeasonRecordings();
        return recordings;
    }

    private String setTaskEnabled(boolean enabled, RecordChunk task) throws JSONException, IOException, EdgeCommException {
        ItvLog.d(TAG, PATH_NDVR_SCHEDULES);

        final JSONObject data = new JSONObject();
        // The back end expects the state as an "ENABLED" or "DISABLED" string, not a boolean.
        data.put("state", enabled ? "ENABLED" : "DISABLED");

        // The task is addressed under its parent schedule, so both task.scheduleId and task.id
        // must be set.
        final String ret = getBody(mRSCommunicator.put(getURL(PATH_NDVR_SCHEDULES + "/" + task.scheduleId + "/rec_tasks/" + task.id), authHeaders(), data.toString()));
        status();
        return ret;
    }

    private void setProtectRecording(boolean protect, RecordChunk recordTask) throws JSONException, IOException, EdgeCommException, InterruptedException {
        ItvLog.d(TAG, PATH_NDVR_SCHEDULES);

        final JSONObject data = new JSONObject();
        // lockAsset is sent as the string "true" or "false", not a JSON boolean.
        data.put("lockAsset", protect ? "true" : "false");

        getBody(mRSCommunicator.put(getURL(PATH_RECORDINGS + "/" + recordTask.id ), authHeaders(), data.toString()));
        status();
        // The sleep follows the status request and blocks the calling network worker for
        // RS_SLEEP_TIMEOUT.
        Thread.sleep(RS_SLEEP_TIMEOUT);
    }

    private String scheduleRecording(CommonInfo selected, RecordParameters parameters) throws JSONException, IOException, EdgeCommException {
        ItvLog.d(TAG, PATH_NDVR_SCHEDULES);
        JSONObject data;
        // For a non-series request, selected must be a TvProgram or the cast throws
        // ClassCastException before any request is sent.
        if (parameters.isSeries) {
            data = createSeriesRecordJSON(selected, parameters);
        } else {
            data = createSingleRecordJSON((TvProgram) selected);
        }
        // POST creates a new schedule. The response body is returned as the promise's value after
        // the status request.
        final String ret = getBody(mRSCommunicator.post(getURL(PATH_NDVR_SCHEDULES), authHeaders(), data.toString()));
        status();
        return ret;
    }

    public boolean isListenerRegistered(RecordingsDataListener listener) {
        // Compares by identity, and references already cleared by the garbage collector never
        // match.
        synchronized (listeners) {
            for (WeakReference<RecordingsDataListener> ref : listeners) {
                if (ref.get() == listener) return true;
            }
        }
        return false;
    }

        private String cancelRecording(ScheduleBrowse programOrSchedule) throws JSONException, IOException, EdgeCommException {
        String scheduleId;
        // An RsSchedule already carries its schedule id as its content id. Other schedules cost
        // one getSchedule lookup, and getString throws if the reply has no "id".
        if (programOrSchedule instanceof RsSchedule) {
            scheduleId = programOrSchedule.getContentId();
        } else {
            JSONObject json = getSchedule(programOrSchedule);
            scheduleId = json.getString("id");
        }
        return cancelRecording(scheduleId);
    }

    private String cancelRecording(String scheduleId) throws IOException, EdgeCommException {
        // Deleting a schedule here leaves the caches as they are. promiseCancelRecording does not
        // invalidate them either.
        String ret = getBody(mRSCommunicator.delete(getURL(PATH_NDVR_SCHEDULES + "/" + scheduleId), authHeaders()));
        status();
        return ret;
    }

    private String deleteRecordingTask(String taskId) throws IOException, EdgeCommException, InterruptedException {
        // The status request and the one-second sleep both happen before the body is returned.
        String ret = getBody(mRSCommunicator.delete(getURL(PATH_TASKS + "/" + taskId), authHeaders()));
        status();
        Thread.sleep(RS_SLEEP_TIMEOUT);
        return ret;
    }

    private String deleteRecording(TvRecording programOrRecording) throws IOException, EdgeCommException, InstantiationException {
        String ret;
        // Season recordings are deleted episode by episode. Anything else is deleted by its own
        // id. One status request follows either way.
        if (programOrRecording instanceof SeasonRecording) {
            ret = deleteSeriesRecording((SeasonRecording) programOrRecording);
        } else {
            ret = deleteSingleRecording(programOrRecording.getId());
        }
        status();
        return ret;
    }

    private String deleteSeriesRecording(SeasonRecording recording) throws IOException, EdgeCommException, InstantiationException {
        String ret = "";
        // Protected episodes are skipped. The returned body is that of the last deleted episode,
        // or empty when every episode is protected.
        if (recording.getRecordings().size() > 0) {
            for (TvRecording rec : recording.getRecordings()) {
                if (!rec.isProtected()){
                    ret = deleteSingleRecording(rec.getId());
                }
            }
        } else {
            // When the episodes are not loaded, the full season is fetched once and deleted. The
            // recursive call's body is not kept, so this path returns an empty string, and a
            // season still without episodes throws.
            SeasonRecording sr = (SeasonRecording) edgeManager.getInfo(recording);
            if (sr.getRecordings().size() > 0) {
                deleteSeriesRecording(sr);
            } else {
                throw new EdgeCommException("Can't delete season recording!");
            }
        }
        return ret;

    }

    private String deleteSingleRecording(String id) throws IOException, EdgeCommException {
        return getBody(mRSCommunicator.delete(getURL(PATH_RECORDINGS + "/" + id), authHeaders()));
    }

    // returns the total and the used quota, the used part capped at the total
    public Pair<Long, Long> getQuota() throws IOException, JSONException, EdgeCommException {
        // Missing fields default to 0. For example, total 100 with used 120 returns (100, 100).
        long total = 0;
        long used = 0;
        Communicator.HttpResponse response = mRSCommunicator.get(getURL(PATH_QUOTA), authHeaders(), null);
        JSONObject root = new JSONObject(getBody(response));
        total = root.optLong("total", 0);
        used = root.optLong("used", 0);
        used = (used > total) ? total : used;
        return Pair.create(total, used);
    }

    private void status() throws IOException, EdgeCommException {
        // requests the schedule status from the RS back end after a change
        getBody(mRSCommunicator.get(getURL(PATH_STATUS), authHeaders(), null));
    }

    private JSONObject getSchedule(ScheduleBrowse programOrSchedule) throws IOException, EdgeCommException, JSONException {
        // Both ids may be passed together. The overload below drops whichever is empty.
        String programId = programOrSchedule.getProgramId();
        String seriesId = programOrSchedule.getSeriesId();
        return getSchedule(programId, seriesId, programOrSchedule.getStartDateTime(), programOrSchedule.getChannelId());
    }

    private JSONObject getSchedule(String programId, String seriesId, long startTime, String channelId) throws IOException, EdgeCommException, JSONException {
        Map<String, Object> map = new HashMap<>();
        // Query parameters are lowercase names. At least one id is required, otherwise
        // EdgeCommException is thrown before any request.
        if (!TextUtils.isEmpty(programId)) {
            map.put("programid", programId);
        }
        if (!TextUtils.isEmpty(seriesId)) {
            map.put("seriesid", seriesId);
        }

        if (map.isEmpty()) {
            throw new EdgeCommException("getSchedule(): Both programId and seriesId are emtpty!");
        }

        // A start time of 0 or less is replaced with the current time. getStartTime returns 0 for
        // series schedules, so those lookups use the current time.
        if (startTime <= 0) {
            startTime = System.currentTimeMillis();
        }
        map.put("startdatetime", startTime);
        map.put("channelid", channelId);

        // Any non-200, non-403 reply throws EdgeCommException with its status code, which
        // getRecordingSchedule inspects for 404 and 500.
        String response = getBody(mRSCommunicator.get(getURL(PATH_SCHEDULES, map), authHeaders(), null));
        return new JSONObject(response);
    }

    private JSONObject createSeriesRecordJSON(CommonInfo selected, RecordParameters params) throws JSONException {
        JSONObject result = new JSONObject();
        // persistedRecordings carries episodesCount. matchingEpisodeType is sent only for
        // new-episodes-only schedules, so leaving it out lets the server apply its default.
        result.put("type", "SERIES_SCHEDULE");
        result.put("seriesId", getSeriesId(selected));
        result.put("persistedRecordings", params.episodesCount);
        result.put("title", "");
        if (params.recordNewEpisodesOnly) {
            result.put("matchingEpisodeType", "FIRST_RUN");
        }

        // A channel restriction is added only for a positive channel id, as a one-element array.
        if (params.matchingChannelId > 0) {
            JSONArray channels = new JSONArray();
            channels.put(params.matchingChannelId);
            result.put("matchingChannelIds", channels);
        }
        return result;
    }

    private JSONObject createSingleRecordJSON(TvProgram selected) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", "SINGLE_SCHEDULE");
        result.put("programId", getProgramId(selected));
        result.put("title", "");

        // recording tasks
        JSONObject recordingTask = new JSONObject();
        // The task object is placed in the array before its fields are filled. That still works
        // because org.json keeps references, so the later puts appear in the output.
        JSONArray recordingTasks = new JSONArray();
        recordingTasks.put(recordingTask);
        result.put("recordingTasks", recordingTasks);
        recordingTask.put("channelId", selected.getChannelId());
        // A single schedule has exactly one task, taken from the program's channel, duration and
        // start time.
        recordingTask.put("duration", selected.getDuration());
        recordingTask.put("startDateTime", selected.getStartDateTime());
        return result;
    }

    /**
     * Static, so consecutive 403 replies are counted across every manager instance. It is reset by
     * any 200 reply and after the second 403.
     */
    private static int releaseCount = 0;

    private static String getBody(Communicator.HttpResponse response) throws EdgeCommException, IOException {
        String ret;
        try {
            // The response is closed even when read throws, and then the read exception
            // propagates.
            ret = response.read();
        } finally {
            response.close();
        }
        if (response.code != 200) {
            // A 403 never throws here; the body is returned to the caller. The first 403 triggers
            // emergencyRelease(false). A second in a row clears provisioning credentials, forgets
            // home fully, triggers emergencyRelease(true) and resets the count.
            if (response.code == 403) {

                releaseCount++;
                ItvLog.d(TAG, "RS request error code = 403. Session renewal is required. ReleaseCount=" + releaseCount);

                if (releaseCount >=2) {
                    releaseCount=0;
                    ItvSession itvSession = ItvSession.getInstance();
                    itvSession.clearProvisionCredentials();
                    itvSession.forgetHome(Promise.Amnesia.FULL);

                    ItvFusionApp.emergencyRelease(true);
                } else {
                    ItvFusionApp.emergencyRelease(false);
                }


            } else {
                // Every other non-200 code throws with the code and body, so callers such as
                // getRecordingSchedule can branch on the code.
                throw new EdgeCommException(response.code, ret);
            }
        } else {
            releaseCount=0;
        }
        return ret;
    }

    private URL getURL(final String path) throws MalformedURLException {
        return getURL(path, null);
    }

    private URL getURL(final String path, Map<String, Object> params) throws MalformedURLException {
        // Optional parameters are added as a query by the edge manager's static helper. A null map
        // adds none.
        return ItvEdgeManager.getURL(mEndPoint + path, params);
    }

    private Map<String, String> authHeaders() {
        // Starts from the edge manager's post auth headers for the scheduler endpoint and adds to
        // that map.
        final Map<String, String> ret = edgeManager.getPostAuthHeadersMap(EndPoint.Id.rs);
        final UserAccountObject user = mUsers.getPrimaryAccount();
        // The credentials are the primary account id and PIN joined by a colon, for example
        // "a1:1234", Base64 encoded without line breaks as HTTP Basic auth expects.
        final String creds = String.format(Locale.ROOT, "%s:%s", user.getAccountId(), user.getPIN());
        try {
            ret.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // UTF-8 must be supported by Java
        }
        // The customer id header is sent with every scheduler request, together with the Basic
        // credentials.
        ret.put("X-Customer-ID", mUsers.getCustomerId());

        return ret;
    }

    private static String getChannelId(CommonInfo info) {
        String channelId;
        // A program's integer channel id is converted to a string. Any type other than a program
        // or schedule gives an empty channel id.
        if (info instanceof TvProgram) {
            channelId = String.valueOf(((TvProgram) info).getChannelId());
        } else if (info instanceof ScheduleBrowse) {
            channelId = ((ScheduleBrowse) info).getChannelId();
        } else {
            channelId = "";
        }
        return channelId;
    }

    private static long getStartTime(CommonInfo info) {
        long startTime = 0;
        // A schedule with a series id gets 0 so that it matches episodes at any start time, both
        // in getRecordings and in getSchedule.
        if (info instanceof TvProgram) {
            startTime = ((TvProgram) info).getStartDateTime();
        } else if (info instanceof ScheduleBrowse && TextUtils.isEmpty(((ScheduleBrowse) info).getSeriesId())) {
            startTime = ((ScheduleBrowse) info).getStartDateTime();
        }
        return startTime;
    }

    public static String getProgramId(CommonInfo info) {
        String programId;
        if (info == null) {
            programId = "";
        } else if (info.getType() == ItvObjectType.SINGLE_RECORDING) {
            programId = info.getContentId();
        } else if (info instanceof TvProgram) {
            programId = ((TvProgram) info).getProgramId();
        } else if (info instanceof ScheduleBrowse) {
            programId = ((ScheduleBrowse) info).getProgramId();
        } else {
            programId = "";
        }
        return programId;
    }

    public static String getSeriesId(CommonInfo selected) {
        String seriesId;
        if (selected == null) {
            return "";
        }

        // A single recording takes its series id from its parent season, and a null parent gives
        // an empty string.
        if (selected.getType() == ItvObjectType.SINGLE_RECORDING) {
            seriesId = getSeriesId(((SingleRecording) selected).getParentSeason());
        } else if (selected instanceof SeasonRecording) {
            seriesId = ((SeasonRecording) selected).getSeriesId();

        } else if (selected instanceof TvAsset && ((TvAsset) selected).getSeasonObject() != null)  {
            seriesId = ((TvAsset) selected).getSeriesId();

        } else if (selected instanceof ItvSeriesObject) {
            seriesId = selected.getContentId();
        } else if (selected instanceof ScheduleBrowse) {
            seriesId = ((ScheduleBrowse) selected).getSeriesId();
        } else {
            seriesId = "";
        }
        return seriesId;
    }

    private RsSchedule getRecordingSchedule(CommonInfo info) throws JSONException, EdgeCommException, IOException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        RsSchedule schedule = null;
        String programId = getProgramId(info);
        String seriesId = getSeriesId(info);

        // we may not have enough information to make this call
        if (!TextUtils.isEmpty(programId) || !TextUtils.isEmpty(seriesId)) {
            String channelId = getChannelId(info);
            long startTime = getStartTime(info);

            JSONObject scheduleJSON;
            try {
                scheduleJSON = getSchedule(programId, seriesId, startTime, channelId);
            } catch (EdgeCommException e) {
                // 404 and 500 both mean "no schedule" and give null. Every other error code is
                // rethrown.
                if (e.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND || e.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    scheduleJSON = null;
                } else {
                    throw e;
                }
            }

            if (scheduleJSON != null) {
                schedule = ItvJSONParser.parse(RsSchedule.class, scheduleJSON);
                // The task and the raw JSON are both attached. The JSON is read later by
                // createSeriesRecParamsFromJSON when an edit bundle is built.
                schedule.setRsTask(RsSchedule.parseRecordingTask(scheduleJSON));
                schedule.setJsonObject(scheduleJSON);
            }
        }
        return schedule;
    }

    @SuppressWarnings("unchecked")
    @Override public <T extends CommonInfo> T get(CommonInfo source) throws EdgeCommException, IOException, InstantiationException {
        T ret = super.get(source);
        // Programs loaded through this manager get their channel from the EPG, which matchers such
        // as isRecordingStatusForProgramChanged read.
        if (ret instanceof TvProgram && mEpg != null) {
            mEpg.setChannelForProgram((TvProgram) ret);
        }
        return ret;
    }

    private static ItvParentObject makeCategory(final String url, final int title) {
        ItvParentObject ret = new ItvPresetObject(url, title);

        // A page size of 2000 matches the other category lists.
        ret.getPagingPromise().setPageSize(2000);
        return ret;
    }

    private static void invalidateChildren(Cacheable.Parent<?> parent) {
        if (parent != null) {
            parent.invalidateChildren();
        }
    }

    private RecordChunk[] getChunks(final PagerPromise<RecordChunk[]> promise) throws InterruptedException, ExecutionException, TimeoutException {
        // checkRefresh comes before waiting, so an expired or invalidated promise reloads first.
        // The call then blocks up to PAGE_CALL_TIMEOUT.
        promise.checkRefresh();
        final SyncAdapter<RecordChunk[]> adapter = new SyncAdapter<>(promise);
        return adapter.get(PAGE_CALL_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private List<CommonInfo> getSchedules(final PagerPromise<List<CommonInfo>> promise) throws InterruptedException, ExecutionException, TimeoutException {
        // Same refresh-then-wait pattern as getChunks, applied to the schedule list.
        promise.checkRefresh();
        final SyncAdapter<List<CommonInfo>> adapter = new SyncAdapter<>(promise);
        return adapter.get(PAGE_CALL_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private Task getRecordingTaskStatus(TvProgram entry, RecordChunk[] futureRecordChunks, RecordChunk recordChunkTemp, boolean isSeries) {
        RecordChunk task = getRecordingTask(entry, futureRecordChunks, recordChunkTemp);
        Task ret = Task.UNSCHEDULED;
        // ASSET_FULL gives an asset state and TASK_DISABLED gives UNSCHEDULED. Any other status of
        // a found chunk counts as recording, and isSeries decides series or single.
        if (task != null) {
            if (task.status == ScheduleStatus.ASSET_FULL) {
                ret = isSeries ? Task.SERIES_ASSET : Task.SINGLE_ASSET;
            } else if (task.status != ScheduleStatus.TASK_DISABLED) {
                ret = isSeries ? Task.SERIES_RECORDING : Task.SINGLE_RECORDING;
            }
        }
        return ret;
    }

    private RecordChunk getRecordingTask(TvProgram entry, RecordChunk[] futureRecordChunks, RecordChunk recordChunkTemp) {
        int i = findRecordChunk(entry, futureRecordChunks, recordChunkTemp);
        // findRecordChunk returns a negative index when nothing matches, which becomes null here.
        return i >= 0 ? futureRecordChunks[i] : null;
    }


    // LISTENERS stuff
    private List<WeakReference<RecordingsDataListener>> listeners = Collections.synchronizedList(new ArrayList<WeakReference<RecordingsDataListener>>());

    /**
     * Listeners are held through weak references, so a listener that is no longer strongly
     * referenced elsewhere is dropped without unregistering. debugTag is only used in logs.
     */
    public abstract static class RecordingsDataListener {
        public static final String TAG = RecordingsDataListener.class.getSimpleName();
        String debugTag;
        public void setDebugTag(String tag) {
            this.debugTag = tag;
        }
        public abstract void onUpdate();
    }

    public boolean markForRecording(EpgPage epgPage) throws InterruptedException, ExecutionException, TimeoutException {
        ItvLog.d(TAG, "markForRecording_A1 enter");
        // The public entry point always honors schedule expiry, so it may defer the work and
        // return false.
        return markForRecording(epgPage, true);
    }

    boolean markForRecording(EpgPage epgPage, boolean considerExpiration) throws ExecutionException, InterruptedException, TimeoutException           {
        ItvLog.d(TAG, "markForRecording_A2 enter");
        PagerPromise<List<CommonInfo>> recSchedPromise = getRsSchedules().getPagingPromise();
        // When the schedule cache has expired, the work is deferred to the shared handler and
        // false is returned. The handler later calls back with considerExpiration false so it
        // never defers again.
        if (considerExpiration && recSchedPromise.isExpired()) {
            ItvLog.d(TAG, "markForRecording_A2 DELAY it");
            MARK_RECORDINGS_HANDLER.markForRecordingDelayed(this, epgPage);
            return false;
        }

        // A direct run makes any pending delayed run redundant, so that run is cancelled.
        cancelDelayedMarkForRecording();

        ItvLog.d(TAG, "markForRecording_A2 in the moment");

        long time = System.currentTimeMillis();
        final ItvList<TvProgram>[] channels = epgPage.getChannels();
        RecordChunk[] futureRecordChunks = null;
        RecordChunk[] pastRecordChunks = null;
        RecordChunk recordChunkTemp = null;
        List<CommonInfo> rs2Schedules = null;
        boolean didChanges = false;

        ItvLog.d(TAG, "markForRecording_A2 22 channel list size: %d", channels.length);

        for (ItvList<TvProgram> channel : channels) {
            // The channel is taken from the first program, and empty channel lists are skipped.
            TvChannel chan = (channel.size() == 0) ? null : channel.get(0).getChannel();

            if (chan != null && chan.isNDVREnabled()) {
                // recordChunkTemp also serves as the loaded flag. Schedules and both chunk arrays
                // are fetched once, at the first NDVR-enabled channel, and pages with no such
                // channel make no requests.
                if (recordChunkTemp == null) {
                    ItvLog.d(TAG, " * markForRecording_A2 retrieve remote recordings");
                    rs2Schedules = getSchedules(recSchedPromise);
                    pastRecordChunks = getChunks(getPastRecordChunks());
                    futureRecordChunks = getChunks(getFutureRecordChunks());
                    // One probe chunk is reused for every search. findRecordChunk overwrites its
                    // fields on each call.
                    recordChunkTemp = new RecordChunk();
                }

                for (TvProgram entry : channel) {
                    // Every program is checked, and there is no early exit, so all changed
                    // programs are updated in one pass.
                    if (isRecordingStatusForProgramChanged(entry, pastRecordChunks, futureRecordChunks, rs2Schedules, recordChunkTemp, time)) {
                        ItvLog.d(TAG, "markForRecording_A2 change in: " + entry.getTitle());
                        didChanges = true;
                    }
                }
            }
        }
        ItvLog.d(TAG, "markForRecording_A2 did changes: " + didChanges);
        return didChanges;
    }

    private boolean isSeriesRecording(RecordChunk[] pastRecordChunks, RecordChunk[] futureRecordChunks, List<CommonInfo> rs2Schedules, TvProgram entry, RecordChunk recordChunkTemp) {
        // Future tasks are searched first and then past recordings. No match at all means not a
        // series.
        RecordChunk task = getRecordingTask(entry, futureRecordChunks, recordChunkTemp);
        if (task == null) {
            task = getRecordingTask(entry, pastRecordChunks, recordChunkTemp);
        }
        if (task == null) return false;

        for (CommonInfo schedule : rs2Schedules) {
            // The schedule list holds RsSchedule objects, so the cast matches how rsSchedules is
            // parsed. A schedule with a series id makes this a series.
            if (schedule.getContentId().equals(task.scheduleId) && !TextUtils.isEmpty(((RsSchedule) schedule).getSeriesId())) {
                return true;
            }
        }

        // another past recording of the same schedule at a different time means a series
        for (RecordChunk pastRecordTask : pastRecordChunks) {
            // For example, two past chunks with schedule id "s1" and starts 1000 and 90000 show
            // that one schedule recorded twice, which is treated as a series.
            if (task.scheduleId.equals(pastRecordTask.scheduleId) && task.startTime != pastRecordTask.startTime) {
                return true;
            }
        }

        // The last fallback is the program's own schedule type: episodes count as series.
        return entry.getScheduleType().equals(TvProgramUnit.ScheduleType.EPISODE);
    }
    private boolean isRecordingStatusForProgramChanged(TvProgram entry, RecordChunk[] pastRecordChunks, RecordChunk[] futureRecordChunks, List<CommonInfo> rs2Schedules, RecordChunk recordChunkTemp, long time) {
        TvChannel chan = entry.getChannel();
        // Programs on channels without NDVR are never updated. The caller already filters
        // channels, but this also guards calls for single programs.
        if (chan == null || !chan.isNDVREnabled()) {
            return false;
        }

        boolean isSeriesRecording = isSeriesRecording(pastRecordChunks, futureRecordChunks, rs2Schedules, entry, recordChunkTemp);
        Task newScheduleState = Task.UNSCHEDULED;

        // A running program may have a future task or a finished asset, so both arrays are
        // searched, future first.
        if (entry.isCurrentlyRunning()) {
            // a currently running program is looked up in the future chunks first and then in the past chunks
            newScheduleState = getRecordingTaskStatus(entry, futureRecordChunks, recordChunkTemp, isSeriesRecording);
            if (newScheduleState == Task.UNSCHEDULED) {
                newScheduleState = getRecordingTaskStatus(entry, pastRecordChunks, recordChunkTemp, isSeriesRecording);
            }
        } else {
            // A program counts as ended only when its end time is before the pass's start time.
            // For example, with end 900 and time 1000 the past chunks are searched, and an
            // ASSET_FULL match gives SINGLE_ASSET or SERIES_ASSET.
            final RecordChunk[] chunks = entry.getEndDateTime() < time ? pastRecordChunks : futureRecordChunks;
            newScheduleState = getRecordingTaskStatus(entry, chunks, recordChunkTemp, isSeriesRecording);
        }

        // The program is updated and the change counted only when its state actually differs,
        // which keeps markForRecording's result accurate.
        if (entry.isScheduled() != newScheduleState) {
            entry.scheduleForRecording(newScheduleState);
            return true;

        }
        return false;
    }

    public void registerListener(RecordingsDataListener listener) {
        synchronized (listeners) {
            // Removing first prevents duplicate registrations and also prunes cleared references.
            // The synchronized list uses itself as its lock, so the nested locking is re-entrant.
            unregisterListener(listener);

            ItvLog.d(RecordingsDataListener.TAG, "registerListener: " + listener.debugTag + " / " + listener);
            listeners.add(new WeakReference<>(listener));
        }
    }

    public boolean unregisterListener(RecordingsDataListener listener) {
        // A null listener changes nothing and returns false.
        if (listener == null) return false;

        boolean ret;
        synchronized (listeners) {
            List<WeakReference<RecordingsDataListener>> toRemove = new ArrayList<>();
            for (WeakReference<RecordingsDataListener> wr : listeners) {
                RecordingsDataListener rl = wr.get();
                // Cleared references are removed along with the listener, so the result can be
                // true even when the listener itself was not registered.
                if (rl == listener || rl == null) {
                    ItvLog.d(RecordingsDataListener.TAG, "unregisterListener: " + (rl != null ? rl.debugTag : null) + " / " + rl);
                    toRemove.add(wr);
                }
            }
            ret = listeners.removeAll(toRemove);
        }
        return ret;
    }

    public void notifyListenersForUpdate() {
        synchronized (listeners) {
            // onUpdate runs synchronously on whichever thread delivered the page update, while the
            // list lock is held.
            for (WeakReference<RecordingsDataListener> wr : listeners) {
                final RecordingsDataListener rl = wr.get();
                if (rl != null) {
                    ItvLog.d(RecordingsDataListener.TAG, "notifyListenersForUpdate: " + Thread.currentThread() + " | " + rl.debugTag + " / " + rl);
                    rl.onUpdate();
                } else {
                    ItvLog.d(RecordingsDataListener.TAG, "notifyListenersForUpdate: weakRef is null");
                }
            }
        }
    }
    // ^ LISTENERS stuff

    private int findRecordChunk(TvProgram program, RecordChunk[] recordChunks, RecordChunk recordChunkTemp) {
        // The probe takes the program's channel and start. The id is set only for TvRecording
        // programs; otherwise it keeps its prior value, which is null on a fresh probe.
        recordChunkTemp.setSchedule(program);
        // The chunk arrays are sorted with RecordChunk.COMPARATOR when each page is built and when
        // pages are accumulated. Past chunks are ordered by id first, so a probe without an id is
        // matched by a linear scan instead of a binary search. A negative result means no chunk was
        // found.
        if (recordChunkTemp.id == null) {
            // The comparator must return 0 for a match. Differences under one second in start time
            // also count as 0.
            for (int i = 0; i < recordChunks.length; i++) {
                if (RecordChunk.COMPARATOR.compare(recordChunks[i], recordChunkTemp) == 0) {
                    return i;
                }
            }
            return -1;
        }
        // When nothing is found, binarySearch returns a negative insertion point, never -1
        // specifically, so callers test for negative values.
        return Arrays.binarySearch(recordChunks, recordChunkTemp, RecordChunk.COMPARATOR);
    }

    public Promise<RecordChunk> findRecordChunk(final CommonInfo selected, final Promise<RecordChunk[]> records) {
        Promise<RecordChunk> ret;
        // Only programs can be matched. Every other type resolves to null without waiting for the
        // chunk promise.
        if (selected instanceof  TvProgram) {
            ret = records.then(edgeManager.getBus().cpu, new Functions.F1<RecordChunk, RecordChunk[]>() {
                @Override
                public RecordChunk apply(RecordChunk[] records) {
                    // A fresh probe is used here, so concurrent lookups on the cpu pipeline do not
                    // share markForRecording's probe.
                    int index = findRecordChunk((TvProgram) selected, records,  new RecordChunk());
                    RecordChunk task = index > -1 ? records[index] : null;
                    return task;
                }
            });

        } else {
            ret = Promise.forValue(null);
        }
        return ret;
    }


    public Promise<RecordChunk> getRecordingAsset(CommonInfo selected) {
        Promise<RecordChunk> ret;
        // Only programs that have already started can have a recorded asset, so future programs
        // resolve to null without loading past chunks.
        if (selected instanceof TvProgram && ((TvProgram) selected).getStartDateTime() <= System.currentTimeMillis()) {
            ret = findRecordChunk(selected, getPastRecordChunks());
        } else {
            ret = Promise.forValue(null);
        }
        return  ret;
    }

    public Promise<PastRecordChunk> getRecordingAsset(final String taskId) {
        return getPastRecordChunks().then(edgeManager.getBus().cpu, new Functions.F1<PastRecordChunk, RecordChunk[]>() {
            @Override
            public PastRecordChunk apply(RecordChunk[] records) {
                for (RecordChunk chunk: records) {
                    // Past chunk arrays are parsed as PastRecordChunk, so the cast holds. The
                    // first chunk whose taskId matches is returned, otherwise null.
                    PastRecordChunk task = (PastRecordChunk) chunk;
                    if (task.taskId.equals(taskId)) {
                        return task;
                    }
                }
                return null;
            }
        });
    }

    public Promise<PastRecordChunk> getRecordingAssetById(final String id) {
        // Unlike the taskId lookup, this search runs on the network pipeline and matches the
        // recording id.
        return getPastRecordChunks().then(edgeManager.getNetwork(), new Functions.F1<PastRecordChunk, RecordChunk[]>() {
            @Override
            public PastRecordChunk apply(RecordChunk[] records) {
                for (RecordChunk i: records) {
                    PastRecordChunk task = (PastRecordChunk) i;
                    if (task.id.equals(id)) {
                        return task;
                    }
                }
                return null;
            }
        });
    }

    public Promise<RecordChunk> getRecordingTask(final CommonInfo selected) {
        return promiseRecordingSchedule(selected).then(new Functions.F1<RecordChunk, RsSchedule>() {
            @Override
            public RecordChunk apply(RsSchedule schedule) {
                // The task is the one attached by getRecordingSchedule from the same schedule
                // JSON, or null when no schedule was found.
                return schedule != null ? schedule.getRsTask() : null;
            }
        });
    }

    public void resync(RecordingsDataManager_v3 upstream) {
        // The upstream communicator and endpoint are shared. Cached lists fetched from the old
        // endpoint are then invalidated.
        mRSCommunicator = upstream.mRSCommunicator;
        mEndPoint = upstream.mEndPoint;
        invalidateCache();
    }

    /**
     * One entry of the past or future chunk arrays. It is also used as a search probe, built with
     * the package-private no-argument constructor and filled by setSchedule.
     */
    public static class RecordChunk {

        private static final ResponseDataMapper RESP_MAPPER = new RecordChunkDataMapper();
        /**
         * Typed empty array passed to toArray so parsed lists become RecordChunk arrays.
         */
        public static final RecordChunk[] EMPTY = new RecordChunk[0];

        public static final Comparator<? super RecordChunk> COMPARATOR = new Comparator<RecordChunk>() {
            @Override
            public int compare(RecordChunk lhs, RecordChunk rhs) {
                long retval = 0L;

                    // ids are compared first when a past recording takes part in the comparison
                    if (lhs.id != null
                        && rhs.id != null
                        && (lhs instanceof PastRecordChunk || rhs instanceof PastRecordChunk)) {
                        // Ids decide the order only when both are set and at least one side is a
                        // past recording. Future tasks and probes without ids fall through to the
                        // time comparison.
                        retval = lhs.id.compareTo(rhs.id);
                        if (retval != 0) return (int) retval;
                    }

                // For example, starts of 1000 and 61000 with no task start give -60000, which
                // returns -60 after the division below. A difference below 1000 ms divides to 0
                // without consulting the channel.
                retval = lhs.startTime - rhs.startTime;
                // Task start times replace program start times only when the program starts differ
                // and both task starts are known.
                if (retval != 0L && lhs.taskStartTime != 0L && rhs.taskStartTime != 0L) {
                    // prefer task start time over program start time
                    // do this only when both elements have a task start time
                    retval = lhs.taskStartTime - rhs.taskStartTime;
                }

                if(retval == 0L) {
                    // Channel ids break ties only when the millisecond difference is exactly zero.
                    return lhs.channelId - rhs.channelId;
                }
                return (int) (retval / 1000L);
            }
        };

        /**
         * Channel id, start times and, for past chunks, id are the fields COMPARATOR and
         * findRecordChunk match on.
         */
        public int channelId;
        public String id;
        public String scheduleId;
        public long startTime;
        /**
         * Parsed from the task id field: the text after its last '@' read as an ISO-8601 time,
         * otherwise 0.
         */
        public long taskStartTime;
        /**
         * ASSET_FULL, TASK_DISABLED and other values decide the Task state in
         * getRecordingTaskStatus. Past chunks always carry ASSET_FULL.
         */
        public ScheduleStatus status;
        public boolean isProtected;
        public String uuid;
        public PlayableUnit playableUnit;

        RecordChunk() {}

        public RecordChunk(ItvJSONParser<?> topParser, JSONObject response) throws JSONException {
            this(topParser, response, RESP_MAPPER);
        }

        public RecordChunk(ItvJSONParser<?> topParser, JSONObject response, ResponseDataMapper mapper) throws JSONException {
            // Each field falls back to the given default when the mapped key is absent, for
            // example an empty schedule id or status INVALID.
            this.id = mapper.valueFor(topParser, response, "CommonInfoUnit.content_id", "");
            this.channelId = mapper.valueFor(topParser, response, "TvProgramUnit.channel_id", 0).intValue();
            this.startTime = mapper.valueFor(topParser, response, "TvProgramUnit.start_date_time", 0L).longValue();
            this.taskStartTime = mapper.valueFor(topParser, response, "TvProgramUnit.task_start_date_time", 0L).longValue();
            this.status = mapper.valueFor(topParser, response, "TvRecordingUnit.status", ScheduleStatus.INVALID);
            this.scheduleId = mapper.valueFor(topParser, response, "TvRecordingsUnit.rec_schedule_id", "");
            this.isProtected = mapper.valueFor(topParser, response, "TvRecordingUnit.lockAsset", false).booleanValue();
            this.uuid = mapper.valueFor(topParser, response, "TvRecordingUnit.uuid", "");

            // The playable part is parsed from the same response with the same mapper, so the
            // PlayableUnit keys mapped below apply.
            playableUnit = new PlayableImpl(mapper, topParser, response);
        }

        public void setSchedule(TvProgram program) {
            this.channelId = program.getChannelId();
            this.startTime = program.getStartDateTime();
            // For a plain program, both start fields take the program start. For a recording, both
            // take the schedule start instead.
            this.taskStartTime = program.getStartDateTime();
            if (program instanceof TvRecording) {
                final TvRecording rec = (TvRecording) program;
                this.id = rec.getId();
                this.startTime = rec.getScheduleStartDateTime();
                this.taskStartTime = rec.getScheduleStartDateTime();
            }
        }

        public void logInfo(String TAG, String label) {
            ItvLog.v(TAG, label + " id: " + id);
            ItvLog.v(TAG, label + " channelId: " + channelId);
            ItvLog.v(TAG, label + " scheduleId: " + scheduleId);
            ItvLog.v(TAG, label + " status: " + status);
            ItvLog.v(TAG, label + " startTime: " + startTime);
        }

        /**
         * Maps the logical keys read by the constructors to scheduler JSON field names and
         * converts some raw values into the needed types.
         */
        protected static class RecordChunkDataMapper extends BaseResponseDataMapper {

            @Override
            public void initResponseMap(HashMap<String, String[]> map) {
                map.put("CommonInfoUnit.content_id", new String[] {"id"});
                map.put("TvProgramUnit.channel_id", new String[] {"channelId"});
                map.put("TvProgramUnit.start_date_time", new String[] {"startDateTime"});
                // The task start is read from the "taskId" field and turned into a time by the
                // transformation below.
                map.put("TvProgramUnit.task_start_date_time", new String[] {"taskId"});
                map.put("TvRecordingUnit.status", new String[] {"state"});
                map.put("TvRecordingsUnit.rec_schedule_id", new String[] {"scheduleId"});
                map.put("TvRecordingUnit.lockAsset", new String[] {"lockAsset"});
                map.put("TvRecordingUnit.uuid", new String[] {"memorizedEpgId"});

                // The playable id and the analytics sub-object id both read "id", the same field
                // as the content id.
                map.put("PlayableUnit.playable_id", new String[] {"id"});
                map.put("PlayableUnit.multiple_playback_resources", new String[] {"resources"});
                map.put("PlayableResource.resource_playback_url", new String[] {"url"});
                map.put("PlayableResource.resource_protocol", new String[] {"protocolInfo"});
                map.put("PlayableResource.resource_padin", new String[] {"padIn"});
                map.put("PlayableResource.resource_padout", new String[] {"padOut"});
                map.put("PlayableResource.resource_start_offset", new String[] {"startOffset"});
                map.put("PlayableResource.resource_end_offset", new String[] {"endOffset"});
                map.put("PlayableResource.resource_encryption", new String[] {"protocolInfo"});

                map.put("PlayableResource.resource_analytics_sub_object_id", new String[] {"id"});

                setTransformation("PlayableResource.resource_encryption", new ResponseDataMapper.ValueTransformation<Boolean, String>(Boolean.valueOf(false), "None") {

                    public String transform(Boolean input) {
                        return (input.booleanValue()) ? "Some" : "None";
                    }
                });

                // Extracts the "encryption" entry from the protocol info string parsed by
                // RecAsset, and gives "None" when it is absent.
                setTransformation("PlayableResource.resource_encryption", new ResponseDataMapper.ValueTransformation<String, String>("", "None") {
                    public String transform(String input) {
                        String regex = "encryption";
                        Map<String, String> encryptionStringElements = RecAsset.parseProtocolInfo(input);
                        if (encryptionStringElements.containsKey(regex)){
                            return encryptionStringElements.get(regex);

                        } else {
                            return "None";
                        }
                    }
                });

                // Extracts the "protocol" entry from the same protocol info string, with an empty
                // string when it is absent.
                setTransformation("PlayableResource.resource_protocol", new ResponseDataMapper.ValueTransformation<String, String>("", "")  {
                    public String transform(String input) {
                        String regex = "protocol";
                        Map<String, String> encryptionStringElements = RecAsset.parseProtocolInfo(input);
                        if (encryptionStringElements.containsKey(regex)){
                            return encryptionStringElements.get(regex);

                        } else {
                            return "";
                        }
                    }
                });
                map.put("PlayableResource.resource_playback_url", new String[] {"url"});

                setTransformation("TvRecordingUnit.status", new ResponseDataMapper.ValueTransformation<String, ScheduleStatus>("", ScheduleStatus.INVALID) {
                    public ScheduleStatus transform(String input) {
                        // Status strings are turned into ScheduleStatus values, and the default is
                        // INVALID.
                        return ScheduleStatus.parse(input);
                    }
                });

                setTransformation("TvProgramUnit.task_start_date_time", new ResponseDataMapper.ValueTransformation<String, Long>("", 0L) {

                    public Long transform(String input) {
                        Long result = defaultValue;
                        if (!input.isEmpty()) {
                            // The '@' must be neither the first nor the last character; otherwise
                            // the result stays 0. A trailing "Z" is replaced by "+00:00" before
                            // parsing, and a parse failure is logged and leaves 0.
                            int i = input.lastIndexOf('@');
                            if (0 < i && i < input.length() - 1) {
                                input = input.substring(i + 1);
                                DateFormat df = RecAsset.ISO8601_FORMAT.take();
                                try {
                                    result = df.parse(input.replace("Z", "+00:00")).getTime();
                                } catch (ParseException ex) {
                                    ItvLog.w(ex.toString(), "failed to parse PastRecordChunk date " + input, ex);
                                }
                                // The pooled DateFormat is handed back after each use, whether or
                                // not parsing succeeded.
                                RecAsset.ISO8601_FORMAT.recycle(df);
                            }
                        }
                        return result;
                    }
                });
            }

        }

    }

    /**
     * Lazily creates and caches one paging promise per chunk list and tracks when it was last
     * invalidated, so the pager can tell when to refetch.
     */
    private class RecordChunkParent implements Cacheable.Parent<RecordChunk[]> {
        private PagerPromise<RecordChunk[]> mPagingPromise;
        private final Cacheable mCachable = Cacheable.DEFAULT;
        private final Class<? extends RecordChunk> mClass;
        private final String mBaseUrl;
        /**
         * Time of the last invalidateChildren call, 0 before the first.
         */
        private long mInvalidateTime;

        RecordChunkParent(String baseUrl, Class<? extends RecordChunk> clazz) {
            mBaseUrl = baseUrl;
            mClass = clazz;
        }

        @Override public boolean isExpired(long timestamp) {
            // Expired when the parent was invalidated at or after the given time, or when the
            // default cache policy has expired.
            return mInvalidateTime >= timestamp || mCachable.isExpired(timestamp);
        }

        @Override public void invalidateChildren() {
            // The time is recorded before the result is forgotten, so the next getState call sees
            // the parent as expired and reloads.
            mInvalidateTime = System.currentTimeMillis();
            if (mPagingPromise != null) {
                mPagingPromise.forgetResult(Promise.Amnesia.FULL);
            }
        }

        @Override public PagerPromise<RecordChunk[]> getPagingPromise() {
            // Created on first access. The constructor and getChunks both reach it through
            // getPagingPromise.
            if (mPagingPromise == null) {
                mPagingPromise = makeRecordChunkPromise(mBaseUrl, mClass);
            }
            return mPagingPromise;
        }

        private PagerPromise<RecordChunk[]> makeRecordChunkPromise(final String baseUrl, final Class<? extends RecordChunk> clazz) {
            final ItvSession session = ItvSession.getInstance();
            return new PagerPromise<>(session, new PagerPromise.PageFactory<RecordChunk[]>() {
                private Long mState;

                @Override
                public Object getState(long currentTime) {
                    // The state changes only when the parent has expired. Between invalidations
                    // the same value is returned, and before the first expiry it is null.
                    if (RecordChunkParent.this.isExpired(currentTime)) {
                        mState = System.currentTimeMillis();
                    }
                    return mState;
                }

                @Override
                public RecordChunk[] getPage(final int offset, final int count, final RecordChunk[] cum, final AtomicInteger fail) throws Exception {
                            // The absolute scheduler URL is used with offset and count added,
                            // bypassing the category URLs.
                            URL url = new URL(session.getEdgeManager().getNextPageUrl(mEndPoint + baseUrl, false, offset, count, null, null));
                            ItvLog.d(TAG, "[pagerpromise] url: %s", url.toString());

                            // Fetched through the edge manager with the scheduler auth headers and
                            // this manager's scheduler communicator.
                            String json = session.getEdgeManager().getJSON(url, authHeaders(), RecordChunkParent.this, RecordChunkParent.this.getOuterManager().mRSCommunicator);

                            JSONArray response = new JSONArray(json);

                            RecordChunk[] result = ItvJSONParser.parseFromArray(response, clazz).toArray(RecordChunk.EMPTY);
                            // Each page is sorted on its own, and accumulate sorts again after
                            // merging, so the full array always stays in comparator order.
                            Arrays.sort(result, RecordChunk.COMPARATOR);
                            return result;
                        }

                @Override
                public RecordChunk[] accumulate(final RecordChunk[] cum, final RecordChunk[] lst) {
                    // The new page is copied first and the accumulated chunks after it, then
                    // everything is re-sorted. For example, 1000 accumulated plus 3 new gives an
                    // array of 1003.
                    final int lstLen = lst.length;
                    final int cumLen = cum.length;
                    final RecordChunk[] ret = (RecordChunk[]) Array.newInstance(lst.getClass().getComponentType(), lstLen + cumLen);
                    System.arraycopy(lst, 0, ret, 0, lstLen);
                    System.arraycopy(cum, 0, ret, lstLen, cumLen);
                    // The component type comes from the new page's array, so arrays of past chunks
                    // keep their subclass type.
                    Arrays.sort(ret, RecordChunk.COMPARATOR);
                    return ret;
                }

                @Override
                public int size(final RecordChunk[] lst) {
                    return lst.length;
                }

                @Override
                public void contentUpdated(RecordChunk[] cum, PagerPromise<RecordChunk[]> promise) {
                    notifyListenersForUpdate();
                    // Only the future task promise reports item hits, with the total accumulated
                    // count.
                    if (promise == mFutureRecordChunks.mPagingPromise) {
                        // only the future chunks report item hits
                        promise.itemHit(cum.length);
                    }
                }
            });
        }

        /**
         * Gives the anonymous page factory explicit access to the enclosing manager's
         * communicator.
         */
        final RecordingsDataManager_v3 getOuterManager() {
            return RecordingsDataManager_v3.this;
        }
    }

    /**
     * Options for creating or editing a schedule. By default a recording is single, new episodes
     * only, 5 kept episodes, any channel and no existing schedule id.
     */
    public static class RecordParameters implements Parcelable {

        public boolean isSeries;
        public boolean forceRecord;
        /**
         * 0 means no channel restriction. Only values above 0 are sent to the server.
         */
        public int matchingChannelId = 0;
        public boolean recordNewEpisodesOnly = true;
        /**
         * Sent as persistedRecordings. createSeriesRecParamsFromJSON sets -1 when the server omits
         * it.
         */
        public int episodesCount = 5;
        boolean repeat = false;
        /**
         * An empty or null value marks a new recording. A set value means promiseRecord deletes
         * that series schedule before it creates a new one.
         */
        public String scheduleId;

        public RecordParameters() {
        }

        public RecordParameters(Parcel in) {
            // Fields are read in the same order writeToParcel writes them. Each flag is a byte
            // that counts as true only when it equals 1.
            isSeries = in.readByte() == 1;
            forceRecord = in.readByte() == 1;
            matchingChannelId = in.readInt();
            recordNewEpisodesOnly = in.readByte() == 1;
            episodesCount = in.readInt();
            repeat = in.readByte() == 1;
            scheduleId = in.readString();
        }

        public RecordParameters(boolean isSeries) {
            this.isSeries = isSeries;
        }

        /**
         * Returns null for null JSON and for any type other than SERIES_SCHEDULE. A missing "type"
         * or "id" throws JSONException.
         */
        public static RecordParameters createSeriesRecParamsFromJSON(JSONObject json) throws JSONException {
            RecordParameters par = null;
            if (json == null) {
                return par;
            }

            String type = json.getString("type");
            if (TextUtils.equals("SERIES_SCHEDULE", type)) {
                par = new RecordParameters();
                par.isSeries = true;
                par.episodesCount = json.optInt("persistedRecordings", -1);
                // Only "FIRST_RUN" means new episodes only, and a missing value counts as "ALL".
                par.recordNewEpisodesOnly = TextUtils.equals("FIRST_RUN", json.optString("matchingEpisodeType", "ALL"));
                JSONArray matchingChannelIds = json.optJSONArray("matchingChannelIds");
                // Only the first listed channel is kept, and an empty or missing list gives 0.
                par.matchingChannelId = (matchingChannelIds != null && matchingChannelIds.length() > 0) ? matchingChannelIds.getInt(0) : 0;
                par.scheduleId = json.getString("id");
            }
            return par;
        }

        @Override
        public RecordParameters clone() {
            RecordParameters ret = new RecordParameters();

            ret.isSeries = this.isSeries;
            ret.forceRecord = this.forceRecord;
            ret.matchingChannelId = this.matchingChannelId;
            ret.recordNewEpisodesOnly = this.recordNewEpisodesOnly;
            ret.episodesCount = this.episodesCount;
            ret.repeat = this.repeat;
            ret.scheduleId = this.scheduleId;

            return ret;
        }

        public static final Creator<RecordParameters> CREATOR = new Creator<RecordingsDataManager_v3.RecordParameters>() {
            @Override
            public RecordParameters createFromParcel(Parcel in) {
                return new RecordParameters(in);
            }

            @Override
            public RecordParameters[] newArray(int size) {
                return new RecordParameters[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each flag is written as 1 or 0.
            dest.writeByte((byte) (this.isSeries ? 1 : 0));
            dest.writeByte((byte) (this.forceRecord ? 1 : 0));
            dest.writeInt(this.matchingChannelId);
            dest.writeByte((byte) (this.recordNewEpisodesOnly ? 1 : 0));
            dest.writeInt(this.episodesCount);
            dest.writeInt((byte) (this.repeat ? 1 : 0));
            dest.writeString(this.scheduleId);
        }

        public boolean isNewRecording() {
            return TextUtils.isEmpty(scheduleId);
        }

        public boolean shouldRecordFromCurrentChannel() {
            return matchingChannelId > 0;
        }
    }

    /**
     * The format string receives the remaining time (total minus used) and the total time, both
     * formatted as hours and minutes. A null context returns an empty string.
     */
    public static String getQuotaString(Context context, int format, Pair<Long, Long> quotaProgress) {
        String ret = "";
        if (context != null) {
            ret = context.getString(
                    format,
                    getFormattedTime(quotaProgress.first - quotaProgress.second, context),
                    getFormattedTime(quotaProgress.first, context));
        }
        return ret;
    }

    public ItvParentObject getRsSchedules() {
        return rsSchedules;
    }

    private static String getFormattedTime(long totalSeconds, Context context) {
        // Treats the value as seconds. For example, 5400 gives 90 total minutes and 1 hour, so the
        // output is hours "1", a space, then minutes "30", each followed by its short unit string.
        final int totalMinutes = (int) (totalSeconds / 60);
        final int totalHours = (int) totalSeconds / 3600;
        final int minutes = totalMinutes % 60;
        final int hours = totalHours;
        StringBuilder sb = new StringBuilder();
        if (hours != 0) {
            sb.append(hours);
            sb.append(context.getString(R.string.hour_short));
            sb.append(" ");
        }
        // Minutes are shown when there are no hours, or when they are non-zero. For example, 0
        // gives "0" minutes, and 3600 gives only the hour part with a trailing space.
        if(hours == 0 || minutes != 0) {
            sb.append(minutes);
            sb.append(context.getString(R.string.minute_short));
        }
        return sb.toString();
    }

    public ItvParentObject getQuotaParent() {
        return quotaParent;
    }

    /**
     * A recorded asset listed from PATH_RECORDINGS. It is always marked ASSET_FULL and also
     * carries its task id and private copies of its playable resources.
     */
    public static class PastRecordChunk extends RecordChunk {

        private static final ResponseDataMapper PAST_RESP_MAPPER = new PastRecordChunkDataMapper();
        public String taskId;

        private ArrayList<PlayableResource> playableResources;

        public PastRecordChunk(ItvJSONParser<?> topParser, JSONObject response) throws JSONException {
            super(topParser, response, PAST_RESP_MAPPER);
            // Task id read with the past mapper. getRecordingAsset(String) matches on it, and the
            // status is then forced to ASSET_FULL.
            this.taskId = PAST_RESP_MAPPER.valueFor(topParser, response, "TvRecordingUnit.srs_task_id", "");
            this.status = ScheduleStatus.ASSET_FULL;

            this.playableResources = new ArrayList<>();
            // The same response is parsed again as a RecAsset to collect its resources. An
            // InstantiationException leaves the list empty.
            try {
                RecAsset recAsset = new RecAsset(topParser, response);

                List<PlayableResource> pResources = recAsset.getMultiplePlayableResources();
                for(PlayableResource pResource: pResources) {
                    playableResources.add(PlayableResource.makePrivate(pResource));
                }
            } catch (InstantiationException ex) {
                // ignore
            }
        }

        public List<PlayableResource> getMultiplePlayableResources() {
            return playableResources;
        }

        protected static class PastRecordChunkDataMapper extends RecordChunk.RecordChunkDataMapper {

            @Override
            public void initResponseMap(HashMap<String, String[]> map) {
                // Inherits every RecordChunk mapping, then overrides the start time and status
                // field names and adds the task id.
                super.initResponseMap(map);
                map.put("TvProgramUnit.start_date_time", new String[] {"programStartDateTime"});
                map.put("TvRecordingUnit.status", new String[] {"status"});
                map.put("TvRecordingUnit.srs_task_id", new String[] {"taskId"});
            }

        }
    }

    /**
     * Runs on the main looper only to post work. The marking itself goes to the cpu pipeline at
     * low priority.
     */
    private static class MarkRecordingsHandler extends Handler {

        /**
         * Upper bound, in seconds, of the random delay.
         */
        private static final int RANDOM_BOUND_SECONDS = 10 * 60;
        /**
         * Latest manager and page. They are read when the message fires, not when it was
         * scheduled.
         */
        private final AtomicReference<RecordingsDataManager_v3> mRecordings = new AtomicReference<>(null);

        private final AtomicReference<EpgPage> epgPage = new AtomicReference<>(null);

        MarkRecordingsHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // No work is posted when no manager has been stored. The manager is read again inside
            // the task.
            RecordingsDataManager_v3 recMan = mRecordings.get();
            if (mRecordings.get() != null) {
                recMan.edgeManager.getBus().cpu.submit(new Pipeline.Task(new Callable<EpgPage>() {
                    @Override
                    public EpgPage call() throws Exception {
                        EpgPage epg = null;
                        RecordingsDataManager_v3 recMan = mRecordings.get();
                        if (recMan != null) {
                            epg  = epgPage.get();
                            if (epg != null) {
                                // considerExpiration is false, so the delayed run does the marking
                                // even if the schedules are still expired.
                                recMan.markForRecording(epg, false);
                            }
                        }
                        return null;
                    }
                }, Pipeline.Priority.LOW));
            }
        }

        void markForRecordingDelayed(RecordingsDataManager_v3 recMan, EpgPage page) {
            // The latest manager and page are stored even when a message is already pending, so
            // the pending run uses the newest page.
            mRecordings.set(recMan);
            epgPage.set(page);

            // A null page or an already pending message schedules nothing new, so at most one
            // delayed run is queued at a time.
            if (page == null || hasMessages(0)) {
                // nothing to do
                return;
            }

            // A delay from 0 to 599 whole seconds.
            int delay = new Random().nextInt(RANDOM_BOUND_SECONDS);
            ItvLog.d(TAG, "markForRecording in " + delay + " seconds");
            sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(delay));

        }

        public void cancelDelayedMarkForRecording() {
            // Removes the pending message, which has code 0.
            removeMessages(0);
        }

    }

    /**
     * Builds the recording info bundle for an asset. It waits for home, runs the recordings
     * filter, the asset lookup and the schedule lookup together, then fills the bundle on the
     * network pipeline.
     */
    public Promise<RecordingInfoBundleObject> createPresentRecordingPromise(CommonInfo assetInfo) {

        final RecordingInfoBundleObject infoBundle = new RecordingInfoBundleObject();
        final CommonInfo entry = assetInfo;
        infoBundle.setSelectedAsset(entry);

        final Promise<RecordingInfoBundleObject> ret = ItvSession.getInstance().home().also(new Functions.F1<Promise<RecordingInfoBundleObject>, ManagerHolder>() {
            @Override
            public Promise<RecordingInfoBundleObject> apply(final ManagerHolder mgr) {

                // All three promises are created up front and combined by the group below. Their
                // order sets the indexes read from futures.
                final Promise[] promises = new Promise[]{
                        getRecordings(entry),
                        getRecordingAsset(entry),
                        promiseRecordingSchedule(entry)
                };

                return new PromiseGroup<>(new Functions.FN<Future<RecordingInfoBundleObject>, Future<Object>>() {
                    @Override
                    public Future<RecordingInfoBundleObject> apply(final Future<Object>... futures) {
                        // get() blocks on each future and may load season details synchronously,
                        // so the bundle is filled on the network pipeline. Any lookup failure
                        // fails the whole bundle.
                        return new Present<>(edgeManager.getNetwork().makePromise(new Callable<Promise<RecordingInfoBundleObject>>() {
                            @Override
                            public Promise<RecordingInfoBundleObject> call() throws Exception {
                                List<SingleRecording> singleRecordings;
                                RecordChunk recordingAsset;
                                RsSchedule rsSchedule;
                                try {
                                    singleRecordings = (List<SingleRecording>) futures[0].get();
                                    recordingAsset = (RecordChunk) futures[1].get();
                                    rsSchedule = (RsSchedule) futures[2].get();
                                } catch (Exception ex) {
                                    return Promise.forError(ex);
                                }

                                ScheduleBrowse schedule;
                                ScheduleBrowse seriesSchedule;
                                SingleRecording singleRec;
                                RecordChunk recTaskInfo = null;
                                final List<SeasonRecording> seasonRecordings = new ArrayList<>();
                                final Map<String, SeasonRecording> recDetailsMap = new HashMap<>();

                                // A schedule entry is single or series depending on whether it has
                                // a series id. A recording entry becomes the single recording.
                                if (entry instanceof ScheduleBrowse) {
                                    if (!TextUtils.isEmpty(((ScheduleBrowse) entry).getSeriesId())) {
                                        seriesSchedule = (ScheduleBrowse) entry;
                                        schedule = null;
                                    } else {
                                        schedule = (ScheduleBrowse) entry;
                                        seriesSchedule = null;
                                    }
                                    singleRec = null;
                                } else if (entry instanceof SingleRecording) {
                                    singleRec = (SingleRecording) entry;
                                    schedule = null;
                                    seriesSchedule = null;
                                } else {
                                    singleRec = null;
                                    schedule = null;
                                    seriesSchedule = null;
                                }

                                if (singleRecordings != null) {
                                    // Season recordings are collected and their details loaded,
                                    // keyed by series id and season number, for example "s1_2".
                                    // The first non-season recording becomes singleRec when the
                                    // entry itself was not one.
                                    for (final SingleRecording singleRecording : singleRecordings) {
                                        if (singleRecording instanceof SeasonRecording) {
                                            try {
                                                seasonRecordings.add((SeasonRecording) singleRecording);
                                                VideoDetails details = SyncAdapter.valueForPromise(singleRecording.getDetailsPromise(mgr));
                                                if (details instanceof SingleRecordingDetails) {
                                                    SeasonRecording parentSeason = ((SingleRecordingDetails) details).getParentSeason();
                                                    if (parentSeason != null) {
                                                        recDetailsMap.put(parentSeason.getSeriesId() + "_" + parentSeason.getSeasonNumber(), parentSeason);
                                                    }
                                                }
                                            } catch (InterruptedException | ExecutionException ignored) {
                                                // skip season recordings whose details can't be loaded
                                            }
                                        } else {
                                            if (singleRec == null) {
                                                singleRec = singleRecording;
                                            }
                                        }
                                    }
                                }
                                // A schedule found by the lookup replaces the one taken from the
                                // entry, as series or single by its series id.
                                if(rsSchedule != null) {
                                    if (!TextUtils.isEmpty(rsSchedule.getSeriesId())) {
                                        seriesSchedule = rsSchedule;
                                    } else {
                                        schedule = rsSchedule;
                                    }
                                }

                                // With no series schedule, season recording, asset or looked-up
                                // schedule, the button offers to record. Anything found switches
                                // it to edit.
                                if (seriesSchedule == null && seasonRecordings.isEmpty() && recordingAsset == null && rsSchedule == null) {
                                    infoBundle.setButtonState(RecordingInfoBundleObject.RecordingButtonState.RECORDING);
                                } else {
                                    // Series parameters are read only from a looked-up schedule's
                                    // JSON, so the edit dialog starts from the server's current
                                    // settings.
                                    if (seriesSchedule != null && rsSchedule != null) {
                                        RecordParameters par = RecordParameters.createSeriesRecParamsFromJSON(rsSchedule.getJsonObject());
                                        seriesSchedule.setRecordParameters(par);
                                    }
                                    infoBundle.setButtonState(RecordingInfoBundleObject.RecordingButtonState.EDIT);
                                }

                                infoBundle.setRsSchedules(rsSchedule != null ? Collections.singletonList(rsSchedule) : Collections.<RsSchedule>emptyList());
                                infoBundle.setRecordingAsset(recordingAsset);
                                // The task comes only from the looked-up schedule, and is null
                                // otherwise.
                                infoBundle.setRecordingTask(rsSchedule != null ? rsSchedule.getRsTask() : recTaskInfo);
                                infoBundle.setRecordingSchedule(schedule);
                                infoBundle.setSeriesRecordingSchedule(seriesSchedule);
                                infoBundle.setSingleRecording(singleRec);
                                infoBundle.setSeasonRecordings(seasonRecordings);
                                infoBundle.setRecDetails(recDetailsMap);
                                final Promise<RecordingInfoBundleObject> val = Promise.forValue(infoBundle);
                                return val;
                            }
                        }));
                    }
                }, Promise.<List<SingleRecording>, Object>upcast(promises[0]), Promise.<RecordChunk, Object>upcast(promises[1]), Promise.<RsSchedule, Object>upcast(promises[2]));
            }
        });
        return ret;
    }

    public Promise<CommonInfo> getMemorizedObjectPromise(final String memorizedEpgId) {
        Promise<CommonInfo> ret = edgeManager.getNetwork().makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                CommonInfo result = null;
                // Looks up an asset by its memorized EPG id on the network pipeline.
                result = getMemorizedObject(memorizedEpgId);
                return Promise.forValue(result);
            }
        });
        return ret;
    }

    public CommonInfo getMemorizedObject(String memorizedEpgId) throws JSONException, MalformedURLException, EdgeCommException {

        // The body has the form {"recordings":{"uuids":[id]}} with a single id.
        JSONObject body = getAssetsMetadataRequestBody(memorizedEpgId);

        JSONArray response = edgeManager.getRecordingAssetsInfo(body);
        // The first parsed item is returned. An empty response makes get(0) throw
        // IndexOutOfBoundsException.
        return (CommonInfo) (new ItvList().parseFromJSONArray(response, false)).get(0);
    }

    private JSONObject getAssetsMetadataRequestBody(String memorizedId) throws JSONException {
        JSONArray uuids = new JSONArray();
        uuids.put(memorizedId);
        JSONObject recordings = new JSONObject();
        recordings.put("uuids", uuids);

        JSONObject body = new JSONObject();
        body.put("recordings", recordings);

        return body;
    }

    public void cancelDelayedMarkForRecording() {
        // Cancels the shared handler's pending run, whichever manager scheduled it.
        MARK_RECORDINGS_HANDLER.cancelDelayedMarkForRecording();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // After base cleanup, a pending delayed run is cancelled so it does not run against this
        // manager.
        cancelDelayedMarkForRecording();
    }


}
