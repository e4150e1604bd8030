/*
 * Publishes the session's recommendation lists to the Android TV launcher. It takes the home
 * ManagerHolder from ItvSession, asks its recommendation manager for one content list per
 * sub-category, and then does the launcher writes as a task on the session bus's serial pipeline.
 * On API level O and above, the continue-watching category goes to the Watch Next table and the
 * other categories go to preview programs on a single preview channel that this class finds or
 * creates. Existing provider rows are matched to the new list by content id: matches are updated,
 * stale rows are deleted and new items are inserted. Below O, each item is posted as a
 * ContentRecommendation notification instead. Static helpers keep the last-update time and
 * parental-lock flag in default shared preferences.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recommendation.app.ContentRecommendation;
import androidx.tvprovider.media.tv.BasePreviewProgram;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TimedUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.tvinput.LiveTVInputService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class RecommendationUpdater {

  private static final String TAG                              = "RecommendationUpdater";
  /**
   * Cap for the pre-O notification loop: isOldRecommendationsLimitReached stops it when index
   * reaches 19, so indices 0 to 18 are posted.
   */
  private static final int    MAX_RECOMMENDATIONS              = 20;
  /**
   * Bit in COLUMN_INTERNAL_PROVIDER_FLAG1 marking a row the user added; updateMovies keeps such a
   * row while it stays browsable, even when it is missing from the new list.
   */
  static final long           FLAG_PROGRAM_ADDED_BY_USER       = 2L;
  /**
   * Action and extra key that buildPendingIntent puts on every launch intent for a recommendation
   * card.
   */
  public static final  String LAUNCHER_RECOMMENDATION_ACTION   = "launcher_recommendation";
  public static final  String MOVIE_URI                        = "launcher_recommendation_movie_uri";
  /**
   * Query parameter on the preview video URI that carries the trailer or playback URI chosen in
   * buildProgram.
   */
  public static final  String PREVIEW_INFO_URI_QUERY_PARAM     = "preview_info_uri";
  public static final String LAST_UPDATED_RECOMMENDATIONS_TIMESTAMP        = "LAST_UPDATED_RECOMMENDATIONS_TIMESTAMP";
  public static final String LAST_UPDATED_RECOMMENDATIONS_PARENTAL_LOCKED  = "LAST_UPDATED_RECOMMENDATIONS_PARENTAL_LOCKED";
  /**
   * Equal to one day, 86,400,000 ms.
   */
  public static final long FORCE_UPDATE_MIN_PERIOD = TimeUnit.DAYS.toMillis(1);

  /**
   * The column order matters: getProgramIds reads positions 1, 2 and 3 as provider id, browsable
   * and flag1 for both tables.
   */
  private static String[]     WATCH_NEXT_PROGRAMS_PROJECTION   = { TvContract.WatchNextPrograms._ID, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, TvContract.WatchNextPrograms.COLUMN_BROWSABLE, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1 };
  private static final String[] PREVIEW_PROGRAMS_PROJECTION      = { TvContract.PreviewPrograms._ID, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, TvContract.PreviewPrograms.COLUMN_BROWSABLE, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1 };

  /**
   * findRecommendationChannel only uses the first row this query returns.
   */
  private static final String[] CHANNELS_PROJECTION   = {
          TvContract.Channels._ID,
          TvContract.Channels.COLUMN_DISPLAY_NAME
  };

  private final Context mContext;

  /**
   * Pixel sizes are resolved once here and passed to UIUtils image URL builders; posterWidth and
   * posterHeight both come from the same dimension, so old-style cards request square images.
   */
  private final int mBGPictureWidth;
  private final int mBGPictureHeight;
  private final int posterWidth;
  private final int posterHeight;
  private final int newRecommendationPosterHeight;
  private final int newRecommendationPosterHorizontalWidth;
  private final int newRecommendationPosterVerticalWidth;
  private final int mRecommendationChannelLogoWidth;
  private final int mRecommendationChannelLogoHeight;

  private final String liveTv;
  private final String onDemand;
  /**
   * When true, buildProgram may use the content's own URI as the preview video for free,
   * purchased, running or restartable items that have no trailer.
   */
  private final boolean mPreviewFreeVodAndLiveTv;
  private NotificationManager mNotifManager;

  private final ComponentName mComponentName;

  /**
   * Ordered column names for contentValuesToCsv, which appends any unseen key, so the list can
   * grow at runtime.
   */
  static List<String> KEYS;

  static {
    KEYS = new ArrayList<>();
    KEYS.add("weight");
    KEYS.add("title");
    KEYS.add("short_description");
    KEYS.add("type");
    KEYS.add("season_display_number");
    KEYS.add("episode_display_number");
    KEYS.add("release_date");
    KEYS.add("live");
    KEYS.add("start_time_utc_millis");
    KEYS.add("end_time_utc_millis");
    KEYS.add("canonical_genre");
    KEYS.add("duration_millis");
    KEYS.add("intent_uri");
    KEYS.add("poster_art_aspect_ratio");
    KEYS.add("poster_art_uri");
    KEYS.add("logo_uri");
    KEYS.add("episode_title");
    KEYS.add("availability");
    KEYS.add("searchable");
    KEYS.add("logo_content_description");
    KEYS.add("internal_provider_id");
    KEYS.add("channel_id");
    KEYS.add("preview_video_uri");
    KEYS.add("watch_next_type");
    KEYS.add("last_engagement_time_utc_millis");
    KEYS.add("last_playback_position_millis");
  }

  static char CSV_SEPARATOR = ',';

  /**
   * Shared across instances; updateMovies clears it at the start of each sync so
   * contentValuesToCsv prints its header line again.
   */
  static boolean IS_CVS_HEADER_PRINTED = false;

  public RecommendationUpdater(Context context) {
    mContext = context;

    Resources res = mContext.getResources();
    mBGPictureWidth = res.getDimensionPixelSize(R.dimen.recommendation_background_picture_width);
    mBGPictureHeight = res.getDimensionPixelSize(R.dimen.recommendation_background_picture_height);

    posterWidth = res.getDimensionPixelSize(R.dimen.playback_overlay_height);
    posterHeight = res.getDimensionPixelSize(R.dimen.playback_overlay_height);

    newRecommendationPosterHeight = res.getDimensionPixelSize(R.dimen.recommendation_poster_height);
    newRecommendationPosterHorizontalWidth = res.getDimensionPixelSize(R.dimen.recommendation_poster_horizontal_width);
    newRecommendationPosterVerticalWidth = res.getDimensionPixelSize(R.dimen.recommendation_poster_vertical_width);
    mRecommendationChannelLogoWidth = res.getDimensionPixelSize(R.dimen.recommendation_channel_logo_width);
    mRecommendationChannelLogoHeight = res.getDimensionPixelSize(R.dimen.recommendation_channel_logo_height);

    liveTv = res.getString(R.string.stripe_livetv_recommendations);
    onDemand = res.getString(R.string.on_demand);
    mPreviewFreeVodAndLiveTv = res.getBoolean(R.bool.launcher_preview_free_vod_and_livetv);

    // The field is still null at this point in the constructor, so the service lookup runs for
    // every new instance.
    if (mNotifManager == null) {
      mNotifManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    mComponentName = new ComponentName(mContext, LiveTVInputService.class);
  }

  /**
   * Fetches the current recommendations and populates them into the launcher recommendations
   */
  public void updateRecommendations(final Runnable onComplete) {

    final ItvSession instance = ItvSession.getInstance();

    final Promise<ManagerHolder> managerHolderPromise = instance.home();

    // Carries the manager from the first stage to the later callbacks; onError also uses it to
    // tell whether the failure came from the home promise itself.
    final AtomicReference<ManagerHolder> managerRef = new AtomicReference<>();

    managerHolderPromise.also(new Functions.F1<Promise<List<List<CommonInfo>>>, ManagerHolder>() {
      @Override
      public Promise<List<List<CommonInfo>>> apply(ManagerHolder manager) {

        managerRef.set(manager);

        // With no recommendation manager the chain resolves to an empty list, which onArrival
        // treats as nothing to publish.
        if (manager.recommendations != null) {
          return manager.recommendations.promiseRecommendations(true);
        } else {
          return Promise.forValue(Collections.<List<CommonInfo>>emptyList());
        }
      }
    }).subscribe(new Promise.AbstractCallback<List<List<CommonInfo>>>() {
      @Override
      protected void onArrival(final List<List<CommonInfo>> value) {

        // Existing launcher rows and notifications are left untouched in this case.
        if (isEmpty(value)) {
          // If we receive empty value, we will not fill recommendations. We must wait until there will be some recommendations
          ItvLog.d(TAG, "Received empty recommendations value=" + value);
          onComplete.run();
          return;
        }

        // Provider writes and the blocking image loads in getOldRecommendationsBuilder run on the
        // serial pipeline, not on the promise callback; Watch Next is rebuilt before the preview
        // channel.
        instance.getBus().serial.submit(new Pipeline.Task(() -> {
          try {
            ManagerHolder manager = managerRef.get();
            if (manager.recommendations != null) {
              if (isOreoOrAbove()) {
                showWatchNextRecommendations(manager, manager.recommendations, value);
              }
              showRecommendations(manager, manager.recommendations, value, true);
            } else {
              ItvLog.d(TAG, "ManagerHolder.recommendations is null");
            }
          } catch (Exception e) {
            ItvLog.e(TAG, "Unable to update recommendations!", e);
          }
          onComplete.run();
          return null;
        }, Pipeline.Priority.CRITICAL));
      }

      @Override
      protected void onError(Exception exception) {
        ItvLog.d(TAG, "Can't show recommendations!", exception);

        // A null reference means the home promise failed before apply ran, so its cached failure
        // is dropped and the next call can request home again.
        if (managerRef.get() == null) {
          instance.forgetHome(Promise.Amnesia.FAILURES_ONLY);
        }
        onComplete.run();
      }
    });
  }

  /**
   * Returns true for null, for an empty outer list, or when every inner list is null or empty; for
   * example [[], null] is empty but [[], [x]] is not.
   */
  static boolean isEmpty(final List<List<CommonInfo>> value) {
    if (value != null && value.size() != 0) {
      for (List<CommonInfo> list : value) {
        if (list != null && list.size() > 0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Categories and value lists are matched by index. Only the first continue-watching category is
   * used, and only if a list exists at its index.
   */
  private void showWatchNextRecommendations(ManagerHolder manager, MXRecommendationManager recommendations, List<List<CommonInfo>> value) {
    List<ItvParentObject> categories = recommendations.getAllSubCategories();
    for (int i = 0; i < categories.size(); i++) {
      ItvParentObject category = categories.get(i);
      if (VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(category) && i < value.size()) {
        populateWatchNextRecommendations(value.get(i), manager);
        break;
      }
    }
  }

  /**
   * Passes -1 as channel id because Watch Next rows are not bound to a channel; buildProgram sets
   * a channel only for preview programs.
   */
  void populateWatchNextRecommendations(List<CommonInfo> continueWatchingList, ManagerHolder manager) {
    updateMovies(-1, manager, getProgramIds(TvContract.WatchNextPrograms.CONTENT_URI, WATCH_NEXT_PROGRAMS_PROJECTION), continueWatchingList, true);
  }

  /**
   * On O and above, value is rebuilt from category index i only when a list exists at i, the
   * category is not continue watching and it allows showing content in recommendations. Below O,
   * every list passes through unchanged.
   */
  private void showRecommendations(ManagerHolder manager, MXRecommendationManager recommendations, List<List<CommonInfo>> value, boolean processAppicons) {
    List<ItvParentObject> categories = recommendations.getAllSubCategories();
    if (isOreoOrAbove()) {
      // Remove 'continue watching' category content for Oreo - it is handled by separate channel
      List<List<CommonInfo>> strippedValue = new ArrayList<>();
      for (int i = 0; i < categories.size(); i++) {
        ItvParentObject category = categories.get(i);
        if (i < value.size() && !VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(category) && category.showContentInRecommendations()) {
          strippedValue.add(value.get(i));
        }
      }
      value = strippedValue;
    }

    // The only call here passes true, so an empty result after stripping leaves the preview
    // channel as it is instead of deleting all its programs.
    if (processAppicons && isEmpty(value)) {
      ItvLog.v(TAG, "Will not update recommendations with EMPTY LIST");
      return;
    }
    List<CommonInfo> combinedRecommendations = ListUtils.combineLists(2, value);
    // AppLibraryItem entries are dropped from the combined list before anything is written.
    List<CommonInfo> recommendationsWithoutAppLibraryItems = filterAppLibraryItems(combinedRecommendations);
    populateRecommendations(recommendationsWithoutAppLibraryItems, manager);
  }

  private void populateRecommendations(List<CommonInfo> recommendations, ManagerHolder manager) {

    int count = recommendations.size();
    if (isOreoOrAbove()) {
      updateMovies(findOrCreateRecommendationChannel(mContext, manager), manager, getProgramIds(TvContract.PreviewPrograms.CONTENT_URI, PREVIEW_PROGRAMS_PROJECTION), recommendations, false);
    } else {
      // Each notification uses its list position as id, so a later run with the same index
      // replaces the earlier card.
      for (int index = 0; index < count && !isOldRecommendationsLimitReached(index); ++index) {
        CommonInfo recommendation = recommendations.get(index);
        getOldRecommendationsBuilder(index, recommendation);
      }
    }
  }

  private List<CommonInfo> filterAppLibraryItems(List<CommonInfo> combinedRecommendations) {
    List<CommonInfo> recommendationsWithoutAppLibraryItems = new ArrayList<>();

    for (CommonInfo info : combinedRecommendations) {
      if (!(info instanceof AppLibraryItem)) {
        recommendationsWithoutAppLibraryItems.add(info);
      }
    }
    return recommendationsWithoutAppLibraryItems;
  }

  /**
   * Snapshot of one existing provider row, filled by getProgramIds; the defaults mean browsable
   * and not user-added.
   */
  private static class Movie {
    String contentId;
    long programId;

    boolean isBrowsable = true;
    int flag1 = 0;

    @Override
    public String toString() {
      return super.toString();
    }

    public boolean isAddedByUser() {
      return (flag1 & FLAG_PROGRAM_ADDED_BY_USER) != 0;
    }
  }

  // return < 0 if not found
  private static int findUpdate(Movie movie, List<CommonInfo> recommendations) {
    for (int i = 0; i < recommendations.size(); ++i) {
      CommonInfo matching = recommendations.get(i);
      if (matching.getContentId().equals(movie.contentId)) {
        return i;
      }
    }
    return -1;
  }

  static Uri buildProgramUri(long programId, boolean watchNext) {
    return watchNext ? TvContractCompat.buildWatchNextProgramUri(programId) : TvContractCompat.buildPreviewProgramUri(programId);
  }

  /**
   * Rewrites the whole row with fresh values; weight is the item's position in the new list.
   */
  private void updateMovie(Movie movie, CommonInfo commonInfo, boolean watchNext, ManagerHolder manager, long channelId, String prefix, int weight) {
    // overwrite with latest data
    ContentValues contentValues = buildProgram(manager, channelId, commonInfo, watchNext, weight);
    getContentResolver().update(buildProgramUri(movie.programId, watchNext), contentValues, null, null);

    movie.contentId = commonInfo.getContentId();
  }

  private void deleteMovie(Movie movie, boolean watchNext, String prefix) {
    getContentResolver().delete(buildProgramUri(movie.programId, watchNext), null, null);
  }

  // add, remove, update recommendations by comparing DB list with new list
  private void updateMovies(
          long channelId, ManagerHolder manager, List<Movie> dbList, List<CommonInfo> recommendations, boolean watchNext) {

    String watchNextStr = watchNext ? "WatchNext: " : "PreviewProgram: ";

    // A copy, so nulling matched slots below leaves the list that findUpdate searches unchanged
    // and keeps indices aligned.
    List<CommonInfo> recommendationSet = new ArrayList<>(recommendations);

    // Reset debug header state
    IS_CVS_HEADER_PRINTED = false;
    // For each program in DB
    for (Movie movie : dbList) {
      int update = findUpdate(movie, recommendations);
      if (update < 0) {     // not found in the new list
        // Deletes a row unless it was added by the user and is still browsable.
        if (!movie.isAddedByUser() || !movie.isBrowsable) {
          deleteMovie(movie, watchNext, watchNextStr);
        }
      } else {
        updateMovie(movie, recommendations.get(update), watchNext, manager, channelId, watchNextStr, update);

        // mark it so we don't reinsert
        recommendationSet.set(update, null);
      }
    }

    // Inserts go to the table root; updates and deletes use per-row URIs from buildProgramUri.
    Uri channelsUri = watchNext ? TvContract.WatchNextPrograms.CONTENT_URI : TvContract.PreviewPrograms.CONTENT_URI;

    // For anything left over
    for (int i = 0; i < recommendationSet.size(); i++) {
      CommonInfo recommendation = recommendationSet.get(i);
      if (recommendation != null) {  // null means it was updated so don't re-insert
        final ContentValues contentValues;

        contentValues = buildProgram(manager, channelId, recommendation, watchNext, i);

        Uri insertedChannelUri = getContentResolver().insert(channelsUri, contentValues);

        // The new row id is parsed from the URI the provider returns.
        long programId = ContentUris.parseId(insertedChannelUri);
        Movie newMovie = new Movie();
        newMovie.programId = programId;
        newMovie.contentId = recommendation.getContentId();
      }
    }
  }

  private void debugPrintProgramData(Uri uri) {
  }

  /**
   * Loads every row of the given table as a Movie. A null cursor or any exception gives an empty
   * list, which makes updateMovies insert every recommendation as new.
   */
  private List<Movie> getProgramIds(Uri channelsUri, String[] projection) {
    try (Cursor cursor = getContentResolver().query(
            channelsUri,
            projection,
            null,
            null,
            null
    )) {

      if (cursor == null) {
        return Collections.emptyList();
      }

      List<Movie> programIds = new ArrayList<>(cursor.getCount());

      // The _ID column has the same name in the preview and Watch Next tables, so the preview
      // constant works for both queries.
      int idIdx = cursor.getColumnIndex(TvContractCompat.PreviewPrograms._ID);
      int idIdxProviderId = cursor.getColumnIndex(projection[1]);
      int idIdxBrowsable = cursor.getColumnIndex(projection[2]);
      int idIdxflag1 = cursor.getColumnIndex(projection[3]);

      while (cursor.moveToNext()) {
        Movie newMovie = new Movie();
        newMovie.programId = cursor.getLong(idIdx);
        newMovie.contentId = cursor.getString(idIdxProviderId);
        newMovie.isBrowsable = cursor.getInt(idIdxBrowsable) != 0;
        newMovie.flag1 = cursor.getInt(idIdxflag1);
        programIds.add(newMovie);
      }
      return programIds;
    } catch (Exception e) {
      ItvLog.e(TAG, "Unable to getProgramIds: ", e);
    }
    return Collections.emptyList();
  }

  private boolean isOldRecommendationsLimitReached(int index) {
    return !isOreoOrAbove() && index == (MAX_RECOMMENDATIONS - 1);
  }

  static boolean isOreoOrAbove() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * A preview-type channel named with the recommendations title, whose app link opens
   * SingleActivity.
   */
  private static Channel.Builder makeChannelBuilder(Context context, ManagerHolder manager) {
    return new Channel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName(context.getString(R.string.recommendations_title))
            .setAppLinkIntent(RecommendationUpdater.getActivityIntent(context));
  }

  /**
   * Takes the first channel row returned. When a manager is given, it rewrites that row with the
   * current type, name and app link; each call also stores the logo again and requests the channel
   * be browsable. It returns the channel as read before those writes, or null when there is no
   * row.
   */
  static Channel findRecommendationChannel(Context context, ManagerHolder manager) {

    try (Cursor cursor = context.getContentResolver().query(
            TvContract.Channels.CONTENT_URI,
            CHANNELS_PROJECTION,
            null,
            null,
            null
    )) {
      if (cursor != null && cursor.moveToFirst()) {

        Channel channel = Channel.fromCursor(cursor);
        ItvLog.i(TAG, "findRecommendationChannel isBrowsable: " + channel.isBrowsable());
        long channelId = channel.getId();
        // update Channel
        if (manager != null) {
          Channel.Builder builder = RecommendationUpdater.makeChannelBuilder(context, manager);
          context.getContentResolver().update(
                  TvContractCompat.buildChannelUri(channelId),
                  builder.build().toContentValues(),
                  null,
                  null
          );
        }

        RecommendationUpdater.updateChannelLogo(channelId, context);
        TvContract.requestChannelBrowsable(context, channelId);
        return channel;
      }
    }
    return null;
  }

  /**
   * Inserts a new preview channel, parses its id from the returned URI, then sets the logo and
   * requests that it be browsable.
   */
  private static long createRecommendationChannel(Context context, ManagerHolder manager) {
    final Channel.Builder builder = RecommendationUpdater.makeChannelBuilder(context, manager);

    Uri insert = context.getContentResolver().insert(
            TvContractCompat.Channels.CONTENT_URI,
            builder.build().toContentValues()
    );

    long channelId = ContentUris.parseId(insert);

    RecommendationUpdater.updateChannelLogo(channelId, context);
    TvContract.requestChannelBrowsable(context, channelId);
    return channelId;
  }

  private static long findOrCreateRecommendationChannel(Context context, ManagerHolder manager) {
    Channel channel =  findRecommendationChannel(context, manager);
    if (channel != null) {
      return channel.getId();
    } else {
      return RecommendationUpdater.createRecommendationChannel(context, manager);
    }
  }

  /**
   * The logo is the app's launcher icon, converted to a bitmap.
   */
  private static void updateChannelLogo(final long channelId, Context context) {
    ChannelLogoUtils.storeChannelLogo(
            context, channelId,
            UIUtils.convertToBitmap(context, R.mipmap.ic_launcher)
    );
  }

  /**
   * Updates only the flag column of an existing Watch Next row, so later syncs keep it while it
   * stays browsable.
   */
  private void addUserFavoriteToWatchNext(long programId) {
    WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
    // indicate this was added by the user so we keep it separate from the recommendations and don't
    // trample it when changes are received
    builder.setInternalProviderFlag1(FLAG_PROGRAM_ADDED_BY_USER);
    getContentResolver().update(RecommendationUpdater.buildProgramUri(programId, true), builder.build().toContentValues(), null, null);
  }

  /**
   * Builds the provider row for one item. The type and extra fields depend on which interfaces the
   * item implements, and the return value is the ContentValues used for both insert and update.
   */
  private ContentValues buildProgram(final ManagerHolder manager, long channelId, CommonInfo commonInfo, boolean watchNext, int weight) {

    final BasePreviewProgram.Builder builder;

    if (watchNext) {
      builder = new WatchNextProgram.Builder();
    } else {
      // Weight is the negated position, so position 0 gets weight 0 and position 3 gets -3,
      // ranking earlier items higher.
      builder = new PreviewProgram.Builder().setChannelId(channelId).setWeight(weight * -1);
    }

    int type = 0;
    boolean isLiveTv = false;

    // Set program info fields based on information type
    if (commonInfo instanceof TvSeason) {
      final TvSeason season = (TvSeason) commonInfo;

      // if the season number is not positive it is unknown, therefore show as tv series instead
      if (season.getNumber() > 0) {
        type = TvContractCompat.PreviewPrograms.TYPE_TV_SEASON;
        builder.setSeasonNumber(season.getNumber());
      } else {
        type = TvContractCompat.PreviewPrograms.TYPE_TV_SERIES;
      }

    } else if (commonInfo instanceof TvProgram) {
      final TvProgram program = (TvProgram) commonInfo;

      // Only a currently running program gets start and end times and is later marked live.
      if (program.isCurrentlyRunning()) {
        isLiveTv = true;
        builder.setStartTimeUtcMillis(program.getStartDateTime()).setEndTimeUtcMillis(program.getEndDateTime());
      }

      if (program.getChannel() != null) {
        builder.setLogoUri(Uri.parse(
                UIUtils.getImageUrl(
                        manager.edge,
                        program.getChannel(), ImageUsage.CH_LOGO,
                        mRecommendationChannelLogoWidth, mRecommendationChannelLogoHeight, false
                )))
        .setLogoContentDescription(program.getChannel().getTitle());
      }

      if (program instanceof Episodic) {
        // The same object as program, cast to Episodic.
        final Episodic episodic = (Episodic) commonInfo;

        // negative numbers count as unset
        int episodeNumber = Math.max(0, episodic.getEpisodeNumber());
        int seasonNumber = Math.max(0, episodic.getSeasonNumber());

        // Both numbers must be positive; otherwise the type stays at its initial value 0 and no
        // episode fields are set.
        if (episodeNumber > 0 && seasonNumber > 0) {
          type = TvContractCompat.PreviewPrograms.TYPE_TV_EPISODE;
          builder.setEpisodeNumber(episodeNumber).setSeasonNumber(seasonNumber).setEpisodeTitle(episodic.getEpisodeTitle());
        }
      }

    } else if (commonInfo instanceof ItvVodSeriesObject) {
      type = TvContractCompat.PreviewPrograms.TYPE_TV_SERIES;

    } else {
      type = TvContractCompat.PreviewPrograms.TYPE_MOVIE;
    }

    // The default poster is vertical 2:3 using the DETAILS image; when the item has an S_DESC
    // image it switches to horizontal width, S_DESC and 16:9.
    int width = newRecommendationPosterVerticalWidth;
    ImageUsage imageUsage = ImageUsage.DETAILS;
    int aspectRatio = TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3;

    if (commonInfo.hasImage(ImageUsage.S_DESC)) {
      width = newRecommendationPosterHorizontalWidth;
      imageUsage = ImageUsage.S_DESC;
      aspectRatio = TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9;
    }

    builder.setPosterArtAspectRatio(aspectRatio);

    if (watchNext) {
      WatchNextProgram.Builder wnProgramBuilder = (WatchNextProgram.Builder) builder;
      // Last engagement time is set to 0 for every Watch Next row built here.
      wnProgramBuilder.setLastEngagementTimeUtcMillis(0);

      // VOD series are marked as the next item of the series, everything else as continue watching
      if (commonInfo instanceof ItvVodSeriesObject) {
        wnProgramBuilder.setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT);
      } else {
        wnProgramBuilder.setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
      }
    }

    if (commonInfo instanceof Genre) {
      builder.setCanonicalGenres(TvUtils.getCanonicalGenres(commonInfo));
    }

    if (commonInfo instanceof TimedUnit) {
      TimedUnit timedUnit = (TimedUnit) commonInfo;
      // Duration is held in seconds and stored in milliseconds, for example 5400 s becomes
      // 5,400,000 ms.
      builder.setDurationMillis((int)TimeUnit.SECONDS.toMillis(timedUnit.getDuration()));
      builder.setLive(isLiveTv);
    }

    if (commonInfo instanceof Playable) {
      Playable playable = (Playable) commonInfo;
      builder.setLastPlaybackPositionMillis((int)TimeUnit.SECONDS.toMillis(playable.getPosition()));
    }

    String trailer = null;
    if (commonInfo instanceof VideoDetails) {
      VideoDetails videoDetails = (VideoDetails) commonInfo;
      builder.setReleaseDate(videoDetails.getYear());
      // A trailer counts only when hasTrailer is true and its URL is non-empty.
      if (videoDetails.hasTrailer() && !TextUtils.isEmpty(videoDetails.getTrailer())) {
        trailer = videoDetails.getTrailer();
      }
    }

    if (mPreviewFreeVodAndLiveTv) {
      // Without a trailer, preview free or purchased VOD or a running or restartable LiveTV program
      if (TextUtils.isEmpty(trailer)) {
        // Purchasable is checked first, so an item that is both Purchasable and a TvProgram
        // follows only the purchase rule.
        if (commonInfo instanceof Purchasable) {
          Purchasable purchasable = (Purchasable) commonInfo;
          if (purchasable.isFree() || purchasable.isPurchased()) {
            trailer = commonInfo.getUri();
          }
        } else if (commonInfo instanceof TvProgram) {
          TvProgram program = (TvProgram) commonInfo;
          if (program.isCurrentlyRunning() || program.isRestartEnabled()) {
            trailer = commonInfo.getUri();
          }
        }
      }
    }

    // The preview URI is the recommendation channel URI with this app's input id and the trailer
    // as query parameters. Each call to getRecommendationChannelUri queries the channel table
    // again, and rewrites that channel when a manager is given.
    if (!TextUtils.isEmpty(trailer)) {
      Uri channelUri = getRecommendationChannelUri(mContext, manager);
      Uri intentUri = channelUri.buildUpon()
              .appendQueryParameter(TvContract.PARAM_INPUT, TvContract.buildInputId(mComponentName))
              .appendQueryParameter(PREVIEW_INFO_URI_QUERY_PARAM, trailer)
              .build();
      builder.setPreviewVideoUri(intentUri);
    } else {
      builder.setPreviewVideoUri(null);
    }

    // Content is paid only when it is neither free nor purchased; only then is a formatted rent
    // price shown as the offer price.
    int availability = TvContractCompat.PreviewPrograms.AVAILABILITY_AVAILABLE;
    if (commonInfo instanceof Purchasable) {
      Purchasable purchasable = (Purchasable) commonInfo;

      if (!purchasable.isFree()) {
        if (!purchasable.isPurchased()) {
          availability = TvContractCompat.PreviewPrograms.AVAILABILITY_PAID_CONTENT;

          builder.setOfferPrice(
                  UIUtils.formatRentPriceDuration(purchasable, true, mContext, manager.sessionData)
          );
        }
      }
    }

    // The internal provider id is the content id that findUpdate matches against on the next sync.
    builder
            .setType(type)
            .setAvailability(availability)
            .setIntent(
                    buildPendingIntent(
                            commonInfo))
            .setInternalProviderId(commonInfo.getContentId())
            .setPosterArtUri(Uri.parse(
                    UIUtils.getImageUrl(
                            manager.edge,
                            commonInfo, imageUsage, width, newRecommendationPosterHeight, false
                    )))
            .setTitle(commonInfo.getTitle())
            .setDescription(commonInfo.getDescription())
            .setSearchable(true);

    // The cast matches the builder chosen at the top of this method by the same flag.
    if (watchNext) {
      return ((WatchNextProgram.Builder) builder).build().toContentValues();
    }

    return ((PreviewProgram.Builder) builder).build().toContentValues();
  }

  /**
   * Posts one pre-O recommendation notification. Live programs are labelled with the live TV
   * string and everything else with the on-demand string.
   */
  private void getOldRecommendationsBuilder(int index, CommonInfo recommendation) {
    final Intent intent = buildPendingIntent(recommendation);

    String cardType = (recommendation instanceof TvProgram) ? liveTv : onDemand;

    final ItvEdgeManager edge = ItvSession.getInstance().getEdgeManager();

    String backgroundPictureUrl = UIUtils.getBackgroundImageUrl(edge, recommendation, mBGPictureWidth, mBGPictureHeight);
    String postwerPictureUrl = UIUtils.getCardImageUrl(edge, recommendation, posterWidth, posterHeight);

    Bitmap bitmap = null;
    if (!TextUtils.isEmpty(postwerPictureUrl)) {
      try {
        // Blocks until the image promise resolves; any failure leaves bitmap null, and the card is
        // posted without a content image.
        bitmap = SyncAdapter.valueForPromise(ImagePromise.forURL(postwerPictureUrl)).bitmap;
      } catch (Exception ignored) {
        ItvLog.d(TAG, "Cant decode bitmap", ignored);
      }
    }

    final ContentRecommendation.Builder builder = new ContentRecommendation.Builder();
    if (bitmap != null) {
      builder.setContentImage(bitmap);
    }

    // The index serves as id tag, request code and notification id, tying each slot to one card.
    builder.setIdTag("Video " + index).setTitle(
            recommendation.getTitle()).setText(cardType).setSourceName(cardType).setBadgeIcon(
            R.drawable.ic_app_badge
    ).setBackgroundImageUri(backgroundPictureUrl)
            .setColor(ResourcesCompat.getColor(mContext.getResources(), R.color.lb_default_brand_color, null))
            .setContentIntentData(
                    ContentRecommendation.CONTENT_INTENT_TYPE_ACTIVITY,
                    intent,
                    index,
                    null
            );

    Notification notification = builder.build().getNotificationObject(mContext.getApplicationContext());
    mNotifManager.notify(index, notification);
  }

  /**
   * The intent opens SingleActivity with the recommendation action, the item itself and its URI,
   * so the activity can open the item directly.
   */
  private Intent buildPendingIntent(CommonInfo commonInfo) {
    Intent intent = getActivityIntent(mContext);

    intent.putExtra("NotificationId", -2);
    intent.putExtra("movie_details", commonInfo);

    intent.putExtra(RecommendationUpdater.MOVIE_URI, commonInfo.getUri());
    intent.setAction(RecommendationUpdater.LAUNCHER_RECOMMENDATION_ACTION);
    return intent;
  }

  /**
   * Finds or creates the channel on every call and turns its id into a channel URI.
   */
  private static Uri getRecommendationChannelUri(Context context, ManagerHolder manager) {
    long channelId = RecommendationUpdater.findOrCreateRecommendationChannel(context, manager);
    return TvContract.buildChannelUri(channelId);
  }

  private static Intent getActivityIntent(Context context) {
    return new Intent(context, SingleActivity.class);
  }

  /**
   * Builds a CSV dump of a row. The header line with all KEYS is written when the static flag is
   * false, and again for each key of this row not yet in KEYS. The values line follows KEYS order,
   * with each value in quotes.
   */
  private String contentValuesToCsv(ContentValues contentValues) {

    StringBuilder csv = new StringBuilder();

    // Build header string
    for (String key : contentValues.keySet()) {
      if (IS_CVS_HEADER_PRINTED && KEYS.contains(key)) {
        continue;
      }
      IS_CVS_HEADER_PRINTED = true;

      if (!KEYS.contains(key)) {
        KEYS.add(key);
      }

      csv.append("Keys of ContentValues: ");
      for (String str : KEYS) {
        csv.append(str);
        csv.append(CSV_SEPARATOR);
      }
      // Replaces the trailing separator with a newline to end the header line.
      csv.setCharAt(csv.length() - 1, '\n');
    }

    csv.append("Values of ContentValues: ");

    for (String key : KEYS) {
      csv.append('\"');
      csv.append(contentValues.get(key));
      csv.append('\"');
      csv.append(CSV_SEPARATOR);
    }
    csv.setCharAt(csv.length() - 1, '\n');
    return csv.toString();
  }

  private ContentResolver getContentResolver() {
    return mContext.getContentResolver();
  }

  public static long getLastUpdatedTimestamp(Context ctx) {
    // Defaults to 0 when no update has been recorded.
    return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(LAST_UPDATED_RECOMMENDATIONS_TIMESTAMP, 0);
  }

  public static void setLastUpdatedNow(Context ctx) {
    // apply writes asynchronously, so a read right after this call sees the new value from memory.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putLong(LAST_UPDATED_RECOMMENDATIONS_TIMESTAMP, System.currentTimeMillis())
            .apply();
  }

  public static boolean getLastUpdatedParentalFlag(Context ctx) {
    // Defaults to false when no flag has been stored.
    return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(LAST_UPDATED_RECOMMENDATIONS_PARENTAL_LOCKED, false);
  }

  public static void setLastUpdatedParentalFlag(Context ctx, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putBoolean(LAST_UPDATED_RECOMMENDATIONS_PARENTAL_LOCKED, value)
            .apply();
  }
}
