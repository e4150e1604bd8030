/*
 * Serves search suggestions to the Android search framework as a read-only content provider. A
 * query takes its text from the first selection argument and an optional limit parameter, then
 * runs the static search. That search fans the text out to each searchable returned by the
 * session's search manager, resolves each result through the edge manager, then merges and ranks
 * all partial results. The query thread blocks until that promise finishes, and buildCursor turns
 * each ranked item into one row following Contract.SUGGESTION_COLUMNS. onCreate caches the
 * authority, MIME types and image size that getType and the image URLs rely on; insert, update and
 * delete change nothing.
 */
package com.vallenex.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Assert;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class SearchContentProvider extends ContentProvider {
    private static final String TAG = "SearchContentProvider";

    /**
     * Used when the request carries no limit, or one that does not parse as an integer.
     */
    private static final int DEFAULT_SEARCH_LIMIT = 10;

    /**
     * Match codes for mUriMatcher: the suggestion path itself, or that path with one extra
     * segment.
     */
    private static final int LIST_URI = 1;
    private static final int ITEM_URI = 2;

    private final UriMatcher mUriMatcher = new UriMatcher(android.content.UriMatcher.NO_MATCH);
    private String mAuthority;
    private String mContentTypeList;
    private String mContentTypeItem;

    /**
     * Pixel sizes read from resources in onCreate and passed to every image URL request.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Column names for the suggestion cursor, mostly the framework's SearchManager suggestion
     * columns. The index comments give each column's position, which buildRow must follow when
     * adding values.
     */
    public static final class Contract {
        //our keys
        public static final String KEY_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
        public static final String KEY_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
        public static final String KEY_IS_LIVE = SearchManager.SUGGEST_COLUMN_IS_LIVE;
        public static final String KEY_IMAGE = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;

        //standard ones
        public static final String KEY_TITLE = SearchManager.SUGGEST_COLUMN_TEXT_1;

        public static final String KEY_DESCRIPTION = SearchManager.SUGGEST_COLUMN_TEXT_2;
        public static final String KEY_MIME_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
        public static final String KEY_BO_URI = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
        public static final String KEY_BO_TYPE = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;

        public static final String[] SUGGESTION_COLUMNS = {
                KEY_TITLE,              //0
                KEY_DESCRIPTION,        //1
                KEY_IMAGE,              //2
                KEY_MIME_TYPE,          //3
                KEY_YEAR,               //4
                KEY_DURATION,           //5
                KEY_IS_LIVE,            //6
                KEY_BO_URI,             //7
                KEY_BO_TYPE,            //8
        };
    }

    /**
     * Resolves the session's ManagerHolder, asks its search manager for the searchables matching
     * the query and roots, and starts one paged search per searchable. Each page is post-processed
     * by filterTVSources. PromiseGroup then hands all those futures to combinedSearch, which
     * yields the merged, ranked list paired with the managers, so callers can still reach the edge
     * manager.
     */
    public static Promise<Pair<ManagerHolder, List<CommonInfo>>> search(final String query, final int queryLimit,
                                                                        final boolean resolveVodSeriesEpisode,
                                                                        final ItvObjectType... searchRoot) {
        final ItvSession session = ItvSession.getInstance();

        return session
                .home()
                .also(new Functions.F1<Promise<Pair<ManagerHolder, List<CommonInfo>>>, ManagerHolder>() {
                    @NonNull
                    @Override
                    public Promise<Pair<ManagerHolder, List<CommonInfo>>> apply(
                            final ManagerHolder managers
                    ) {
                        final List<ItvParentObject> searchables = managers.search.getSearchables(query,
                                null, searchRoot);

                        final List<Promise<List<CommonInfo>>> fullSearches = new ArrayList<>(
                                searchables.size());
                        for (final ItvParentObject searchable : searchables) {
                            // Sets the page size on the searchable's own paging promise, so
                            // queryLimit applies to each searchable's page.
                            searchable.getPagingPromise().setPageSize(queryLimit);
                            fullSearches.add(
                                    searchable.getPagingPromise().then(
                                            session.getBus().cpu,
                                            new Functions.F1<List<CommonInfo>, List<CommonInfo>>() {
                                                @NonNull
                                                @Override
                                                public List<CommonInfo> apply(
                                                        final List<CommonInfo> input
                                                ) {
                                                    return filterTVSources(managers, input,
                                                            resolveVodSeriesEpisode);
                                                }
                                            }
                                    )
                            );
                        }

                        return new PromiseGroup<>(
                                combinedSearch(managers, query),
                                fullSearches
                        );
                    }
                });
    }

    @Override
    public boolean onCreate() {
        // Asserted non-null because every resource read below comes from it.
        final Context currentContext = getContext();
        Assert.assertNotNull(currentContext);

        final String suggestionsPath = SearchManager.SUGGEST_URI_PATH_QUERY;
        final Resources resources = currentContext.getResources();

        mAuthority = resources.getString(R.string.search_provider_authority);

        mUriMatcher.addURI(mAuthority, suggestionsPath, LIST_URI);
        mUriMatcher.addURI(mAuthority, suggestionsPath + "/*", ITEM_URI);

        // Yields e.g. vnd.android.cursor.dir/<authority>.search_suggest_query; Locale.ROOT keeps
        // the formatting independent of the device locale.
        mContentTypeList = String.format(
                Locale.ROOT,
                "%s/%s.%s",
                ContentResolver.CURSOR_DIR_BASE_TYPE,
                mAuthority,
                suggestionsPath
        );

        mContentTypeItem = String.format(
                Locale.ROOT,
                "%s/%s.%s",
                ContentResolver.CURSOR_ITEM_BASE_TYPE,
                mAuthority,
                suggestionsPath
        );

        mImageWidth = resources.getDimensionPixelSize(R.dimen.details_image_width);
        mImageHeight = resources.getDimensionPixelSize(R.dimen.vod_details_image_height);
        return true;
    }

    @Override
    public Cursor query(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder
    ) {
        // Delegates with no cancellation signal, so a search started this way cannot be cancelled
        // through a listener.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public Cursor query(
            final Uri uri,
            final String[] projection,
            final Bundle queryArgs,
            final CancellationSignal cancellationSignal
    ) {
        // Only logs. The base ContentProvider implementation unpacks the bundle into selection,
        // selection arguments and sort order, then calls the legacy query overload below.
        ItvLog.d(TAG, String.format(
                Locale.ROOT,
                "query() (uri: %s) (queryArgs: %s)",
                uri,
                ItvLog.describe(queryArgs)
        ));

        return super.query(uri, projection, queryArgs, cancellationSignal);
    }

    @Override
    public Cursor query(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder,
            final CancellationSignal cancellationSignal
    ) {
        // The search text arrives as the first selection argument. A missing array or an empty
        // first value ends the call with IllegalArgumentException before any search starts.
        final String query = (selectionArgs != null && selectionArgs.length > 0)
                ? selectionArgs[0]
                : null;

        if (TextUtils.isEmpty(query)) {
            throw new IllegalArgumentException("Empty search query");
        }

        // A missing limit makes parseInt receive null and throw, as does text like "abc"; both
        // leave the limit at 10, while "?limit=5" gives 5.
        int limit = DEFAULT_SEARCH_LIMIT;
        try {
            limit = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
        } catch (Exception ex) {
            //can be missing or NaN
        }

        // Resolves series episodes and passes no search roots.
        final Promise<Pair<ManagerHolder, List<CommonInfo>>> searchTask = search(query, limit, true);

        if (cancellationSignal != null) {
            // Cancelling the request cancels the search promise started above.
            cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    ItvLog.d(TAG, "Cancel search for: " + query);

                    searchTask.cancel();
                }
            });
        }

        try {
            // Blocks the calling thread until the promise settles; interruption, an execution
            // failure or a timeout in the wait falls through to the null return.
            return buildCursor(SyncAdapter.<Pair<ManagerHolder, List<CommonInfo>>>valueForPromise(searchTask));
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            //null makes system return an empty response
        }

        return null;
    }

    /**
     * Replaces each candidate with the edge manager's resolved form and keeps the original when
     * resolution throws. The output therefore has the same size and order as the input, and
     * nothing is dropped.
     */
    public static List<CommonInfo> filterTVSources(
            final ManagerHolder holder,
            final List<CommonInfo> candidates,
            final boolean resolveVodSeriesEpisode
    ) {
        final ItvEdgeManager edgeManager = holder.edge;
        final List<CommonInfo> result = new ArrayList<>();

        for (final CommonInfo info : candidates) {
            CommonInfo postProcessed = info;

            try {
                postProcessed = edgeManager.resolveSearchResult(info, resolveVodSeriesEpisode);
            } catch (Exception ex) {
                ItvLog.d(TAG, "Can't resolve search for " + info, ex);
            }

            result.add(postProcessed);
        }

        return result;
    }

    /**
     * Formats one result's search fields for logging; the uri shown is that of
     * PlaybackUtils.getSeries(info), not of info itself.
     */
    private String describeInfo(
            final CommonInfo info
    ) {
        return String.format(
                Locale.ROOT,
                "(title: %s) (year: %d) (duration: %d) (isLive: %s) (subtitle: %s) (uri: %s) (class: %s)",
                PlaybackUtils.getSearchTitle(info),
                PlaybackUtils.getYearNumber(info),
                PlaybackUtils.getDuration(info),
                PlaybackUtils.isLive(info),
                PlaybackUtils.getSubtitle(info),
                PlaybackUtils.getSeries(info).getUri(),
                info.getClass()
        );
    }

    private Cursor buildCursor(
            final Pair<ManagerHolder, List<CommonInfo>> searchResult
    ) {
        final ManagerHolder holder = searchResult.first;
        final List<CommonInfo> candidates = searchResult.second;

        // Sized up front for one row per candidate.
        final MatrixCursor out = new MatrixCursor(Contract.SUGGESTION_COLUMNS, candidates.size());

        for (final CommonInfo result : candidates) {
            buildRow(holder, result, out.newRow());
        }

        return out;
    }

    private void buildRow(
            final ManagerHolder holder,
            final CommonInfo info,
            final MatrixCursor.RowBuilder rowBuilder
    ) {
        // Values must be added in exactly the order of Contract.SUGGESTION_COLUMNS, since the row
        // builder assigns them by position; the live flag is stored as 1 or 0.
        rowBuilder.add(PlaybackUtils.getSearchTitle(info));
        rowBuilder.add(PlaybackUtils.getSubtitle(info));
        rowBuilder.add(getImageUrl(info, holder));
        rowBuilder.add(PlaybackUtils.getMimeType(info));
        rowBuilder.add(PlaybackUtils.getYearNumber(info));
        rowBuilder.add(PlaybackUtils.getDuration(info));
        rowBuilder.add(PlaybackUtils.isLive(info) ? 1 : 0);
        rowBuilder.add(info.getUri());
        rowBuilder.add(info.getType());
    }

    /**
     * The provider is read-only, so delete reports zero rows affected.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        // Depends on onCreate having registered the paths; any URI outside the two patterns gets
        // null.
        switch (mUriMatcher.match(uri)) {
            case LIST_URI:
                return mContentTypeList;
            case ITEM_URI:
                return mContentTypeItem;
            default:
                return null;
        }
    }

    /**
     * The image comes from PlaybackUtils.getSeries of the item. Types counted by isLiveTvObject
     * use the background image and all others the card image, both at the size cached in onCreate.
     */
    private String getImageUrl(CommonInfo commonInfo, final ManagerHolder holder) {
        commonInfo = PlaybackUtils.getSeries(commonInfo);
        return isLiveTvObject(commonInfo)
                ? UIUtils.getBackgroundImageUrl(holder.edge, commonInfo, mImageWidth, mImageHeight)
                : UIUtils.getCardImageUrl(holder.edge, commonInfo, mImageWidth, mImageHeight);
    }

    /**
     * Decides the background-versus-card choice in getImageUrl; only these four types count.
     */
    private static boolean isLiveTvObject(final CommonInfo commonInfo) {
        switch (commonInfo.getType()) {
            case SEASON:
            case TV_CHANNEL:
            case TV_SCHEDULE:
            case MOVIE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Used by the ranking comparator to place VOD objects ahead of other objects of equal rank.
     */
    private static boolean isVodObject(final CommonInfo commonInfo) {
        switch (commonInfo.getType()) {
            case VOD_SERIES:
            case VOD_SEASON:
            case ASSET:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when both duration and year are non-zero; the comparator ranks such items ahead of
     * others with the same title-match result.
     */
    private static boolean hasAllInfo(final CommonInfo commonInfo) {
        return PlaybackUtils.getDuration(commonInfo) != 0 && PlaybackUtils.getYearNumber(commonInfo) != 0;
    }

    /**
     * Ranks results by a chain of tie-breakers, each used only when the previous one ties. The
     * order is: a case-insensitive exact title match, then items with both duration and year, then
     * live items, then VOD objects, then the newer year, and finally the items' positions in
     * origOrder.
     */
    public static Comparator<? super CommonInfo> preferExactMatchLive(
            final String theQuery,
            final List<CommonInfo> origOrder
    ) {
        String query = theQuery;
        return new Comparator<CommonInfo>() {
            // The query is quoted so regex characters in it match literally, and matches()
            // requires the whole title to equal it: query "news" matches "News" but not "Evening
            // News".
            private Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);

            private int useOrigOrder(final CommonInfo o1, final CommonInfo o2, final List<CommonInfo> list) {
                // Difference of positions in the list; indexOf scans the list on every call.
                return list.indexOf(o1) - list.indexOf(o2);
            }

            private int preferVod(final CommonInfo o1, final CommonInfo o2) {
                final boolean o1IsVod = isVodObject(o1);
                final boolean o2IsVod = isVodObject(o2);

                if ((o1IsVod && o2IsVod) || (!o1IsVod && !o2IsVod)) {
                    return preferYear(o1, o2);
                } else {
                    return o1IsVod ? -1 : 1;
                }
            }

            private int preferYear(final CommonInfo o1, final CommonInfo o2) {
                // The negated difference puts newer years first: 2020 against 2018 gives -2, so
                // the 2020 item sorts ahead.
                final int diff = -1 * (PlaybackUtils.getYearNumber(o1) - PlaybackUtils.getYearNumber(o2));
                return diff == 0 ? useOrigOrder(o1, o2, origOrder) : diff;
            }

            private int preferLive(final CommonInfo o1, final CommonInfo o2) {
                final boolean o1IsLive = PlaybackUtils.isLive(o1);
                final boolean o2IsLive = PlaybackUtils.isLive(o2);

                if ((o1IsLive && o2IsLive) || (!o1IsLive && !o2IsLive)) {
                    return preferVod(o1, o2);
                } else {
                    return o1IsLive ? -1 : 1;
                }
            }

            private boolean matchTitle(final CommonInfo commonInfo) {
                return pattern.matcher(PlaybackUtils.getSearchTitle(commonInfo)).matches();
            }

            @Override
            public int compare(final CommonInfo o1, final CommonInfo o2) {
                final boolean o1MatchTitle = matchTitle(o1);
                final boolean o2MatchTitle = matchTitle(o2);

                if ((o1MatchTitle && o2MatchTitle) || (!o1MatchTitle && !o2MatchTitle)) {
                    final boolean o1HasEpg = hasAllInfo(o1);
                    final boolean o2HasEpg = hasAllInfo(o2);

                    if ((o1HasEpg && o2HasEpg) || (!o1HasEpg && !o2HasEpg)) {
                        return preferLive(o1, o2);
                    } else {
                        return o1HasEpg ? -1 : 1;
                    }

                } else {
                    return o1MatchTitle ? -1 : 1;
                }
            }
        };
    }

    /**
     * The combining function given to PromiseGroup. It reads each partial future, merges the lists
     * through ListUtils.combineLists and sorts the merged list with preferExactMatchLive, using
     * that same list as the original order.
     */
    private static Functions.FN<Future<Pair<ManagerHolder, List<CommonInfo>>>, Future<List<CommonInfo>>>
    combinedSearch(
            final ManagerHolder managers,
            final String query
    ) {
        return new Functions.FN<Future<Pair<ManagerHolder, List<CommonInfo>>>, Future<List<CommonInfo>>>() {
            @NonNull
            @Override
            public Future<Pair<ManagerHolder, List<CommonInfo>>> apply(
                    final Future<List<CommonInfo>>[] input
            ) {
                final List<List<CommonInfo>> allResults = new ArrayList<>(input.length);

                for (final Future<List<CommonInfo>> partial : input) {
                    try {
                        // A failed partial search is left out rather than failing the whole
                        // search, so results from the other searchables still come back.
                        allResults.add(partial.get());
                    } catch (Exception error) {
                        //skip exceptions when invoking partial queries
                    }
                }

                final List<CommonInfo> combinedResult = ListUtils.combineLists(1, allResults);

                Collections.sort(combinedResult, preferExactMatchLive(query, combinedResult));

                // Pairs the managers with the ranked list and wraps the pair in Present as the
                // Future the group expects.
                return new Present<>(Pair.create(managers, combinedResult));
            }
        };
    }

    /**
     * The provider is read-only, so nothing is inserted and null is returned.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int update(
            final Uri uri,
            final ContentValues values,
            final String selection,
            final String[] selectionArgs
    ) {
        return 0;
    }
}
