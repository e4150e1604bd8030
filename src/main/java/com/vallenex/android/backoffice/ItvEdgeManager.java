/*
 * Acts as the client gateway to the backoffice HTTP services: it builds endpoint URLs, attaches
 * authorization headers, sends GET, POST and DELETE requests through the bus's HTTP communicator,
 * and turns the JSON replies into arrays, objects and app models. A session must be set up first,
 * through provisioning and then getSession or getGuestSession. That step fills sessionResult,
 * which supplies the edge and image addresses, the endpoints and the Authorization header that
 * later requests depend on. Most request helpers retry once after a 403 by renewing the session
 * through doAutoLogin, and raise EdgeCommException for statuses of 400 or more. The class also
 * chains promises that load detail screens for VOD and live TV items. Mutable state includes
 * URL-keyed page counters, cached root and favorite-label lists, a cached UUID token, bookmark
 * timestamps and static values such as apiLevel that are shared by every instance; resync copies
 * much of this state from an older instance.
 */
package com.vallenex.android.backoffice;

import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.Bus;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRating;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.backoffice.configurables.SearchStripeObject;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieDetailsObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.tv.TvInfoBundleObject;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SeasonRecordingDetails;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.UrlChannelTypesHelper;
import com.vallenex.android.utils.VersionNumber;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.android.utils.urlcache.Binary;
import com.vallenex.android.utils.urlcache.UrlCacheDbHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered through the Singleton interface; hashClass returns the runtime class, so each
 * concrete class is looked up under its own key.
 */
public class ItvEdgeManager implements Singleton {

    /**
     * Header names used in requests and responses. AUTHORIZATION is read from the session response
     * and is the key that addAuthHeader checks for. The three "mn-" names are read only from the
     * customer response in getCustomerResult.
     */
    public static final class HeaderKey {
        public static final String AUTHORIZATION = "Authorization";
        private static final String CUSTOMER_TOKEN = "mn-customer";
        private static final String PACKAGES_TOKEN = "mn-packages";
        private static final String SERVICES_TOKEN = "mn-services";
    }

    /**
     * Ordinal API levels chosen by setApiLevel from the server version string. The values rise
     * with server version (SERVER_54=1 up to SERVER_10570=7), so checks such as apiLevel >=
     * SERVER_60 mean "this server version or newer".
     */
    public static final int SERVER_103 = 5;
    public static final int SERVER_10402 = 6;

    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;
    public static final int SSL_TUNNEL_PORT = 4447;
    /**
     * Largest number of items asked for in one request. getPageWithNormalizedRequests caps each
     * page at this size, and incrementPage moves a URL's page counter forward only after a page of
     * at least this many items.
     */
    public static final int REQUEST_PAGE_SIZE = 50;
    /**
     * Default total that getAll asks for. With 50 items per page it allows pages 0 to 40, which is
     * 41 requests and at most 2050 items.
     */
    public static final int REQUEST_PAGE_SIZE_ALL = 2000;

    /**
     * URL fragments for which getURLString adds a "restricted" query parameter taken from the
     * parental-control state, unless the URL already carries "restricted=".
     */
    private static final Pattern[] MATCH_ADD_RESTRICTED = {
            Pattern.compile("/api/content/item/season/"),
            Pattern.compile("/api/content/item/season_ppv/"),
            Pattern.compile("/api/recording/season/")
    };

    private static final Pattern QUERY_RESTRICTED = Pattern.compile("restricted=");
    private static final String TAG = "ItvEdgeManager";
    /**
     * Four minutes, or 240,000 ms. Cacheable parsers use it as a cache lifetime, and
     * getSearchDateFrom rounds search start times down to a multiple of it, so searches made in
     * the same window send the same dateFrom value.
     */
    public static final long CACHE_EXPIRE_MILLIS = TimeUnit.MINUTES.toMillis(4);
    /**
     * Path segment placed after both the edge address and the login address before any API path is
     * added.
     */
    private static final String SERVICE = "xtv-ws-client";
    private static final String ROOT = "/api/content/list";
    private static final String GET_RATINGS = "/api/content/list/ratings";
    public static final String SEARCH_VOD = "/api/content/search/vod";
    public static final String SEARCH_LIVE_TV = "/api/content/search/tv_schedule";
    public static final String SEARCH_LIVE_TV_PPV = "/api/content/searchPPV/tv_schedule";
    public static final String SEARCH_RECORDINGS_v3 = "/api/content/search/customer_recording";
    private static final int SERVER_54 = 1;
    private static final int SERVER_56 = 2;
    private static final int SERVER_57 = 3;

    /**
     * Static and shared by every instance. It stays at 1 (SERVER_54) until setApiLevel runs during
     * session initialisation, and the bookmark-list and recording-bookmark features check it.
     */
    private static int apiLevel = 1;

    public static final int SERVER_60 = 4;
    public static final int SERVER_10570 = 7;
    private static final String PURCHASE = "/api/content/purchase";
    private static final String PPV_SP_PURCHASE = "/api/content/purchaseSP";
    private static final String PPV_ADMT_PURCHASE = "/api/content/purchasePPB";
    private static final String PPV_PPH_PURCHASE = "/api/content/purchasePPH";
    private static final String PPV_SINGLE_EVENT_PURCHASE = "/api/content/purchasePPV";
    private static final String PPV_SINGLE_EVENT_CANCEL = "/api/content/cancel";
    private static final String PARAM_RESTRICTED = "restricted";
    private static final String PARAM_SHOW_ADULT = "showAdultContent";
    public static final String PARAM_PAGE = "page";
    public static final String PARAM_SIZE = "size";
    public static final String WATCH_LIST = "/api/user/favorites/labels";
    private static final String PARAM_SEARCH = "searchText";
    private static final String PARAM_SEARCH_FILTERS = "fields";
    private static final String PARAM_CONTENT_ID = "contentId";
    private static final String PARAM_CONTENT_ID_SIMILAR = "contentID";
    private static final String PARAM_CONTENT_TYPE = "contentType";
    private static final String PARAM_DATE_FROM = "dateFrom";
    private static final String PARAM_DATE_TO = "dateTo";
    private static final String PARAM_CUTV_DATE_FROM = "ctvDateFrom";
    private static final String PARAM_RECORDING_IMAGE = "images";
    private static final String PARAM_LIVE_TV_IMAGE = "episodeImages";
    private static final String PARAM_PRIMARY_SOURCE_DETAILS = "primarySourceDetails";
    private static final String PARAM_PLAYBACK_RESOURCES = "playbackResources";
    /**
     * Appended directly to the edge address in getAsqData, with no slash handling, and the query
     * text follows it as given.
     */
    private static final String ASQ_BASE_URL = "dataservices/servlet/clientQuery?action=";
    private static final String PARAM_VOD_FILTERS = "filters";
    private static final String PARAM_VOD_FILTERS_GROUP_BY = "groupBy";
    private static final String PARAM_VOD_FILTERS_GROUP_BY_VALUE = "series";
    private static final String PARAM_VOD_FILTERS_LANG = "lang";
    /**
     * Static and changed by setApiLevel: it becomes true on servers at level SERVER_60 or above.
     * Search, getAll and getNextPageUrl read it to decide whether to send groupBy=series.
     */
    private static boolean DEFAULT_GROUP_BY = false;
    private static final String VOD_FILTERS_URL = "/api/content/vod/filter";
    private static final String NAV_PANEL_URL = "/nav_panel_all/0";
    private static final String STRIPE_ITEM_URL = "/stripe_item/";
    private static final String PAGE_ITEM_URL = "/page_item/";
    private static final String PURCHASE_PAGE_URL = "/api/content/item/page_item/";
    public static final String SIMILAR_TITLES = "/api/content/similars";
    public static final String SIMILAR_TITLES_PPV = "/api/content/similarsPPV";

    private static final String PROVISION_CREDENTIALS = "/api/v1/provision/credentials";
    private static final String PROVISION_TOKEN_AUTHENTICATION = "/api/v1/provision/token/oauth/";
    private static final String PROVISION_DEVICE = "/api/v1/provision/device";
    private static final String SESSION = "/api/v1/session/";
    private static final String GUEST_SESSION = "/api/v1/guest-session?deviceToken=";
    private static final String GET_NEW_TOKEN = "/api/login/token";
    private static final String GET_DEVICE_VUID = "/api/multirights/devices";
    private static final String TRACKING_INFO = "/api/user/stats/ins";
    private static final String GET_ACCOUNT = "/api/userdata/getAccount";
    private static final String UPDATE_ACCOUNT = "/api/userdata/setAccount";
    private static final String USER_DATA = "/api/userdata/";
    /**
     * Templates whose ##CONTENT_ID##, ##POSITION## and ##ISWATCHED## markers are filled by
     * String.replace before the URL is built. IS_WATCHED already holds a '?', so joinUrlString
     * adds further parameters with '&'.
     */
    private static final String BOOKMARK = "/api/user/bookmark/##CONTENT_ID##/##POSITION##";
    private static final String BOOKMARK_GET = "/api/user/bookmark/##CONTENT_ID##";
    private static final String BOOKMARKS_LIST_URL = "/api/user/list/bookmarks/";
    private static final String IS_WATCHED = "/api/user/bookmark/##CONTENT_ID##/##POSITION##?isWatched=##ISWATCHED##";
    private static final String CUSTOMER = "/api/v1/customer";
    private static final String GET_RECORDING_ASSETS_INFO = "/api/recording/list";
    public static final String GET_RECORDING_SCHEDULES_INFO_v3 = "/api/rec_schedules/list/all";
    public static final String GET_RECORDING_ASSETS_INFO_v3 = "/api/recording/list/all";
    public static final String GET_RECORDING_SEASON_ASSETS_INFO_v3 = "/api/recording/list/season";
    public static final String GET_RECORDING_SINGLE_ASSETS_INFO_v3 = "/api/recording/list/single";
    public static final String GET_SEASON_SCHEDULE_INFO_v3 = "/api/content/item/series/";
    public static final String GET_SINGLE_SCHEDULE_INFO_v3 = "/api/content/item/tv_schedule/";
    private static final String BINGE = "/api/content/bingeNext";
    private static final String DELETE_ACCOUNT = "/api/userdata/deleteAccount";
    public static final String ASSISTED_LOGIN_CODE = "xtv-ws-client/api/v1/provision/code";
    public static final String ASSISTED_LOGIN_GET_CODE = "xtv-ws-client/api/v1/provision/getCode";
    private static final String CACHE_TOKEN = "/api/login/cache/token/";

    private static final String THUMBNAIL_WIDTH = "?width=";
    private static final String THUMBNAIL_HEIGHT = "&height=";
    private static final String THUMBNAIL_BLUR = "&blur=";

    // Smart Highlight
    private static final String SH_VIDEO_DETAILS = "/v2/minerva/video";

    private static final String SH_METADATA_SERVER = "https://vp-api-dev.tok.tv";


    private static final String RECORDING_SEASON_GET_URL = "/api/recording/season/";
    public static final String LIVE_SEASON_GET_URL = "/api/content/item/season/";
    public static final String LIVE_SEASON_GET_URL_PPV = "/api/content/item/season_ppv/";
    public static String LIVE_EPISODE_GET_URL = "/api/content/item/episode/";
    public static String LIVE_EPISODE_GET_URL_PPV = "/api/content/item/episode_ppv/";
    public static String MOVIE_GET_URL = "/api/content/item/movie/";


    /**
     * Device description that provisionCredentials, provisionTokenAuthCredentials,
     * provisionDevice, getSession and getToken call methods on. It must be set through
     * setDeviceData before any of them run.
     */
    private DeviceFollowData deviceData;

    /**
     * Construction time in milliseconds. epgRequestTime starts with the same value, and
     * getReverseEpg asks for the schedule between the two.
     */
    private long startTime;
    private long epgRequestTime;
    /**
     * Lazy VOD favorite-label id. Null means it has not been looked up yet; "-1" means it was
     * looked up and no VOD label exists; any other value is the label id used by the watch-list
     * add and remove calls.
     */
    private String mVodFavoriteLabelId;
    /**
     * Page counters keyed by url.hashCode(), read and written only while holding the array's own
     * lock. Two different URLs with the same hash share a counter. resync passes the same array to
     * the new instance.
     */
    private SparseIntArray mHash;
    /**
     * Favorite labels cached after the first successful fetch. Only resync overwrites the cache;
     * later changes on the server are not fetched again.
     */
    private JSONArray mAllFavoriteLabels;
    private String edgeUrl;
    private String imagesUrl;
    /**
     * Null until initSessionResult runs. While it is null, addAuthHeader and getGetAuthHeadersMap
     * send no Authorization header, and the methods that read endpoints from it throw.
     */
    private SessionResult sessionResult;
    private boolean purchaseAllowed = false;
    private ItvList<ItvRootObject> rootList;
    private long lastBookmarkTime;
    private long lastCuTVBookmarkTime;
    private long lastWatchListTime;
    /**
     * Public and filled from outside. When it is not empty, getRootSearchables filters it instead
     * of building the default searchable list.
     */
    public ItvList<ItvRootObject> searchList = new ItvList<ItvRootObject>();
    /**
     * Static values overwritten each time a session is initialised: the CAS host:port and the
     * Widevine license base URL read by getWidevineLicenseUrl.
     */
    public static String CAS_SERVER = null;
    public static String WIDEVINE_BASE_URL = null;
    private final ItvSession mSession;
    private final Bus mBus;
    private final EdgeUrlCommunicator communicator;
    private final SessionDataManager sessionDataManager;
    private final UrlCacheDbHelper dbHelper;
    private final String loginUrl;
    /**
     * Cached after the first successful lookup in getUUIDToken and appended to every configuration
     * address.
     */
    private String uuidToken;


    public Pipeline getNetwork() {
        return mBus.network;
    }

    public ItvEdgeManager(String itvUrl, String port, boolean secure, ItvSession session,
                          SessionDataManager sessionDataManager) {
        loginUrl = makeAddress(itvUrl, port, secure) + "/";
        mSession = session;
        mBus = mSession.getBus();
        communicator = mBus.http;
        dbHelper = mSession.getDbHelper();
        this.sessionDataManager = sessionDataManager;
        startTime = System.currentTimeMillis();
        epgRequestTime = startTime;
        mHash = new SparseIntArray();
        EndPoint.PREFER_HTTP = !secure;
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    /**
     * Returns "<base>?deviceId=<token>" only when both the Widevine base from the session and the
     * device token are non-empty, and null otherwise. The token is inserted as given, with no URL
     * encoding.
     */
    public static String getWidevineLicenseUrl(String deviceToken) {
        if (!TextUtils.isEmpty(WIDEVINE_BASE_URL) && !TextUtils.isEmpty(deviceToken)) {
            return String.format(Locale.ROOT, "%s?deviceId=%s", WIDEVINE_BASE_URL, deviceToken);
        }
        return null;
    }

    private static boolean isVod(String url) {
        // Plain substring test on the whole URL, so "vod" or "similars" anywhere in it, host
        // included, makes the URL count as VOD.
        return url.contains("vod") || url.contains("similars");
    }

    /**
     * Builds the final query string in a fixed order: the parental "restricted" flag where needed,
     * then the season image flags, then the channel-type helper for non-VOD URLs, then the sorted
     * parameters. The caller's map is changed in place. Example: a season URL with {page=0} and a
     * locked parental control ends with
     * episodeImages=true&page=0&playbackResources=true&primarySourceDetails=true&restricted=true,
     * because joinUrlString sorts the keys.
     */
    public static String getURLString(String url, Map<String, Object> getParameters) {
        if (shouldAddRestricted(url)) {
            if (getParameters == null) {
                getParameters = new HashMap<String, Object>();
            }

            ParentalControlManager parentalControlManager = ItvSession.getInstance().getParental();
            // A missing parental-control manager counts as locked, so content stays restricted
            // until parental state is available.
            boolean restricted = parentalControlManager == null || parentalControlManager.isLocked();
            getParameters.put(PARAM_RESTRICTED, restricted);
        }

        // Only season URLs add flags here. A map is certain to exist for them only when the
        // restricted branch above created it or the caller passed one.
        addSeasonImageParam(url, getParameters);

        String resultString;
        if (!isVod(url)) {
            resultString = UrlChannelTypesHelper.addParamToUrlIfNeeded(url, getParameters);
        } else {
            resultString = url;
        }

        return joinUrlString(resultString, getParameters);
    }

    /**
     * Keys are sorted, so the same parameters always produce the same string; getWithCache uses
     * that string as its cache key. Null values and values that become empty strings are skipped.
     * Keys and values are URI-encoded. Example: ("a?x=1", {b=2}) gives "a?x=1&b=2".
     */
    public static String joinUrlString(String url, Map<String, Object> getParameters) {
        String resultString = url;
        if (getParameters != null && getParameters.size() > 0) {
            StringBuilder urlBuilder = new StringBuilder(url);
            urlBuilder.append(url.contains("?") ? '&' : '?');
            ArrayList<String> keys = new ArrayList<String>(getParameters.keySet());
            Collections.sort(keys);

            for (String key : keys) {
                Object value = getParameters.get(key);
                if (value == null) {
                    continue;
                }

                String str = String.valueOf(value);
                if (TextUtils.isEmpty(str)) {
                    continue;
                }

                urlBuilder.append(Uri.encode(key));
                urlBuilder.append('=');
                urlBuilder.append(Uri.encode(str));
                urlBuilder.append('&');
            }

            // Removes the last '&'. If every value was skipped, it removes the '?' or '&' added
            // above instead, so ("a", {k=null}) returns "a".
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            resultString = urlBuilder.toString();
        }

        return resultString;
    }

    /**
     * Live and PPV season pages ask for episode images, primary source details and playback
     * resources. Recording season pages ask for images and playback resources.
     */
    private static void addSeasonImageParam(String url, Map<String, Object> getParameters) {
        if (url.contains(LIVE_SEASON_GET_URL) || url.contains(LIVE_SEASON_GET_URL_PPV)) {
            getParameters.put(PARAM_LIVE_TV_IMAGE, true);
            getParameters.put(PARAM_PRIMARY_SOURCE_DETAILS, true);
            getParameters.put(PARAM_PLAYBACK_RESOURCES, true);
        } else if (url.contains(RECORDING_SEASON_GET_URL)) {
            getParameters.put(PARAM_RECORDING_IMAGE, true);
            getParameters.put(PARAM_PLAYBACK_RESOURCES, true);
        }
    }

    public static URL getURL(String url, Map<String, Object> getParameters) throws MalformedURLException {
        return new URL(getURLString(url, getParameters));
    }

    public Bus getBus() {
        return mBus;
    }

    /**
     * Adds the session Authorization header to the given map, which is changed in place, before
     * the request.
     */
    private Communicator.HttpResponse get(URL url, Map<String, String> header)
            throws IOException {
        return communicator.get(url, addAuthHeader(header), null);
    }

    /**
     * Passes the headers unchanged, so no Authorization header is added on this path.
     */
    private Communicator.HttpResponse getAsq(URL url, Map<String, String> header)
            throws IOException {
        return communicator.get(url, header, null, true);
    }

    /**
     * Only parsers that implement Cacheable use the URL cache; any other parser goes straight to
     * get(), which adds authorization. A cached entry that has not expired is replayed as a
     * synthetic 200 response; an expired entry is queued for deletion and fetched again. A failed
     * cache lookup is logged and handled as a miss.
     */
    private Communicator.HttpResponse getWithCache(URL url, Map<String, String> headers,
                                                   Object parser, AbsUrlCommunicator communicator) throws IOException {
        Communicator.HttpResponse client_response = null;

        String urlString = url.toString();
        boolean isCachedItem = parser instanceof Cacheable;

        if (!isCachedItem) {
            client_response = get(url, headers);
            return client_response;
        }

        Binary cachedEntry = null;
        try {
            cachedEntry = dbHelper.getCachedEntry(urlString);
        } catch (Exception e) {
            ItvLog.d(TAG, "Unable to getCachedEntry: " + urlString);
        }

        if (cachedEntry != null) {
            Cacheable c = (Cacheable) parser;
            boolean expired = c.isExpired(cachedEntry.getTimestamp());
            if (!expired) {
                String encoding = cachedEntry.isGzipped() ? "gzip" : "identity";

                client_response = new Communicator.HttpResponse(200, cachedEntry.getPayloadStream(), null,
                        encoding, cachedEntry.getMimeType(), url, null);
            } else {
                dbHelper.postDelete(urlString);
            }
        }

        if (client_response == null) {
            // On a miss the headers are sent as given, without addAuthHeader. The response is then
            // routed through writeCache so it can be stored.
            client_response = communicator.get(url, headers, null, false);
            client_response = writeCache(urlString, client_response);
        }

        return client_response;
    }


    private Communicator.HttpResponse post(URL url, Map<String, String> header, String jsonData)
            throws IOException {
        return communicator.post(url, addAuthHeader(header), jsonData);
    }

    /**
     * Stores only successful responses. The whole body is read into memory and queued for storage
     * with its MIME type, gzip flag and the current time. The caller gets a new response over
     * those bytes, because the original stream has already been used up.
     */
    private Communicator.HttpResponse writeCache(String urlString, Communicator.HttpResponse client_response)
            throws IOException {
        if (client_response.isSuccess()) {
            String encoding = client_response.getContentEncoding();
            String mimeType = client_response.getMimeType();
            byte[] raw = client_response.readByes();
            boolean gzipped = "gzip".equals(encoding);

            Binary binary = new Binary(mimeType, raw, gzipped, System.currentTimeMillis());
            dbHelper.postPut(urlString, binary, Pipeline.Priority.MEDIUM);

            InputStream entry = new ByteArrayInputStream(raw);
            if(gzipped) {
                // Stored bytes keep their compressed form; the in-memory stream is unwrapped here
                // so the caller reads plain content.
                entry = new GZIPInputStream(entry);
            }

            client_response = new Communicator.HttpResponse(client_response.code, entry, null,
                    encoding, mimeType, client_response.getConnectionUrl(), null);
        }
        return client_response;
    }

    public static String makeAddress(String server, String port, boolean ssl) {
        StringBuilder b = new StringBuilder();
        if (server != null && !server.isEmpty()) {
            b.append(ssl ? "https://" : "http://");
            b.append(server);
            b.append(":");
            b.append(port);
        }
        return b.toString();
    }

    public static Triple<Boolean, String, String> splitAddress(String fullUrl) {
        String portS;
        String serverS;
        if (fullUrl.endsWith("/")) {
            fullUrl = fullUrl.substring(0, fullUrl.length() - 1);
        }

        boolean sslSet = fullUrl.startsWith("http") && !fullUrl.startsWith("https");
        boolean ssl = !sslSet;

        int dc = fullUrl.indexOf("//");
        int col = fullUrl.lastIndexOf(":");
        if (col < dc) col = -1;

        if (dc > -1) dc += 2;
        else dc = 0;

        if (col != -1) {
            portS = fullUrl.substring(col + 1);
            serverS = fullUrl.substring(dc, col);
        } else {
            serverS = fullUrl.substring(dc);
            portS = sslSet ? String.valueOf(DEFAULT_HTTP_PORT) : String.valueOf(DEFAULT_HTTPS_PORT);
        }

        return Triple.of(ssl, serverS, portS);
    }

    private String getAddress() {
        // Edge base URL from the session endpoints; it is null before initSessionResult.
        return edgeUrl;
    }

    private String getLoginAddress() {
        return loginUrl + SERVICE;
    }

    public String getProvisionServer() {
        return loginUrl;
    }

    /**
     * Account lookup path is <service>/api/userdata/getAccount/<accountId>. When there is no
     * current account, or it is not the primary one, the primary account's PIN is appended as one
     * more path segment.
     */
    private String buildGetAccountURL(UserAccountObject uao) {
        StringBuilder uaoUrl = new StringBuilder(getServiceAddress()).append(GET_ACCOUNT)
                .append('/').append(uao.getAccountId());

        ItvSession session = mSession;
        UserAccountObject current = session.getSessionData().getCurrentAccount();

        if (current == null || !current.isPrimaryAcc()) {
            uaoUrl.append('/').append(session.getUsers().getPrimaryAccount().getPIN());
        }

        return uaoUrl.toString();
    }

    private URL getGetAccountAddress(UserAccountObject uao) throws MalformedURLException {
        return getURL(buildGetAccountURL(uao), null);
    }

    private URL getUpdateAccountAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + UPDATE_ACCOUNT, null);
    }

    private URL getNewTokenAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_NEW_TOKEN, null);
    }

    private URL getTrackingAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + TRACKING_INFO, null);
    }

    private static final String ACCOUNT = "/api/v1/account";

    /**
     * appendPath makes sure exactly one slash separates the edge base and the service segment.
     */
    private String getServiceAddress() {
        return appendPath(getAddress(), SERVICE);
    }

    private URL getRootAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + ROOT, null);
    }

    private URL getPurchaseAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + PURCHASE, null);
    }

    public URL getPurchaseSingleEventAddress(String contentId) throws MalformedURLException {
        return getURL(getServiceAddress() + PPV_SINGLE_EVENT_PURCHASE + '/' + contentId, null);
    }

    public URL getCancelSingleEventAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + PPV_SINGLE_EVENT_CANCEL, null);
    }

    private URL getBulkGetAddress(ItvRootObject rootObj) throws MalformedURLException {
        return getURL(getServiceAddress() + rootObj.getListBulk(), null);
    }

    private URL getRecordingAssetsInfoAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_RECORDING_ASSETS_INFO, null);
    }

    public URL getVodFiltersAddress(Integer page, boolean restricted, Integer size, List<VodFilterItem> filters, boolean showAdultFilters) throws MalformedURLException {
        return getURL(getServiceAddress() + VOD_FILTERS_URL, getFiltersPostfix(page,
                restricted, size, filters, showAdultFilters));
    }

    /**
     * Fetches <service>/api/login/cache/token/, expects a "token" root object and keeps its "uuid"
     * field. A missing field raises JSONException.
     */
    private String getUUIDToken() throws EdgeCommException, IOException, JSONException {
        if (uuidToken == null) {
            JSONObject tokenObj = parseObject(getServiceAddress() + CACHE_TOKEN, "token");
            uuidToken = tokenObj.getString("uuid");
        }
        return uuidToken;
    }

    private String getStripesConfigAddress(String stripesUrl) throws EdgeCommException, IOException, JSONException {
        String STRIPES_SERVICE_NAME = "/api/config/stripes/";

        String stripesAddress = appendPath(getSessionResult().getEndPointUrl(EndPoint.Id.epgCache),
                STRIPES_SERVICE_NAME) + getUUIDToken();
        ItvLog.d(TAG, "getStripesConfigAddress(): mStripesConfigAddress = " + stripesAddress);
        return appendPath(stripesAddress, stripesUrl);
    }

    private String getAppLibraryStripeAddress() throws EdgeCommException, IOException, JSONException {
        String EXT_APP_SERVICE_NAME = "/api/config/extapps/";

        // Same pattern with the extapps service name, and no further path after the UUID token.
        String appLibraryAddress = appendPath(getSessionResult().getEndPointUrl(EndPoint.Id.epgCache),
                EXT_APP_SERVICE_NAME) + getUUIDToken();

        ItvLog.d(TAG, "getAppLibraryStripeAddress(): mAppLibraryAddress = " + appLibraryAddress);

        return appLibraryAddress;
    }

    private String getThinkStuffAddress() throws EdgeCommException, IOException, JSONException {
        String EXT_THINK_STUFF_SERVICE_NAME = "/api/config/thinkstuff_base/";

        // Same pattern with the thinkstuff_base service name; getThinkStuffConfiguration reads the
        // reply as plain text.
        String stripesConfigAddress = appendPath(getSessionResult().getEndPointUrl(EndPoint.Id.epgCache),
                EXT_THINK_STUFF_SERVICE_NAME) + getUUIDToken();

        ItvLog.d(TAG, "getThinkStuffAddress(): stripesConfigAddress = " + stripesConfigAddress);

        return stripesConfigAddress;
    }

    public static String getPurchasePageUri(String id) {
        return appendPath(PURCHASE_PAGE_URL, id);
    }

    public JSONArray getAppsConfiguration() throws JSONException, EdgeCommException, IOException {
        // Goes through parseArray, so the first attempt uses the no-auth path and the JSON reply
        // must hold an "apps" array.
        return parseArray(getURLString(getAppLibraryStripeAddress(), new HashMap<>()), "apps", getGetHeadersMap());
    }

    /**
     * Adds up to four comma-separated id lists to the map: subscribed services, service packages,
     * channel packages and SVOD packages. An empty list adds no key.
     */
    public void getSubscribedPackagesParams(Map<String, Object> getParams) {
        getSubscribedServiceIdListParams(getParams);
        getSubscribedServicePackagesListParams(getParams);
        getSubscribedChannelPackagesListParams(getParams);
        getSubscribedSVODPackagesListParams(getParams);
    }

    private String mServicesFingerprint;
    /**
     * Joins the subscription parameter values in sorted-key order with no separator, and caches
     * the result for the rest of the instance's life. Example: service packages "7" and services
     * "1,2" sort as ...ServicePackages before ...Services, giving "71,2".
     */
    public String getServicesFingerprint() {
        if (mServicesFingerprint == null) {
            Map<String, Object> params = new HashMap<>();
            getSubscribedPackagesParams(params);
            List<String> keys = new ArrayList<>(params.keySet());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder();
            for (String key : keys) {
                sb.append(params.get(key));
            }
            mServicesFingerprint = sb.toString();
        }
        return mServicesFingerprint;
    }

    private JSONObject getConfiguration(String stripesUrl)
            throws JSONException, EdgeCommException, IOException {
        // Every configuration request carries the session's region id and device type.
        Map<String, Object> getParams = getRegionAndDeviceTypeParams(
                sessionDataManager.getRegionId(),
                mSession.getDeviceType().getFollowArgType());

        // navigation stripes and page_item requests also carry the subscription parameters
        if (stripesUrl.equalsIgnoreCase(NAV_PANEL_URL) ||
                stripesUrl.equalsIgnoreCase(PAGE_ITEM_URL + "0")) {
            getSubscribedPackagesParams(getParams);
        }

        // The configuration JSON must have a "content" root; its object is returned.
        return parseObject(getURLString(getStripesConfigAddress(stripesUrl), getParams), "content", getGetHeadersMap());
    }

    private String getThinkStuffConfiguration() throws JSONException, EdgeCommException, IOException {
        // Plain-text GET through the string get() helper. It has no 403 retry, and any non-success
        // status raises EdgeCommException.
        return get(getURLString(getThinkStuffAddress(), null), null);
    }

    /**
     * Parses a line-based text file into ThinkStuffSettings. Trimmed lines that start with '#' or
     * '<' are skipped. Each remaining line is split on whitespace, and the first token is taken as
     * the key and the second as the value, but only for keys in SUPPORTED_KEYS. Example: "  key
     * 3000 extra" gives key -> "3000" and drops "extra"; a repeated key keeps its last value.
     */
    public ThinkStuffSettings getThinkStuffSettings() throws JSONException, EdgeCommException, IOException {
        String thinkStuffConfiguration = getThinkStuffConfiguration();
        List<String> thinkStuffSupportedKeys = ThinkStuffSettings.SUPPORTED_KEYS;

        Map<String, String> thinkStuffConfigHashMap = new HashMap<>();

        if (thinkStuffConfiguration != null) {
            String[] thinkStuffConfigArray = thinkStuffConfiguration.split("\\r?\\n");

            for (String attribute : thinkStuffConfigArray) {
                String attributeTrimmed = attribute.trim();
                if (!attributeTrimmed.startsWith("#") && !attributeTrimmed.startsWith("<")) {
                    String[] attributeConfigArray = attributeTrimmed.split("\\s+");
                    if (attributeConfigArray.length > 1) {
                        String key = attributeConfigArray[0];
                        String value = attributeConfigArray[1];
                        if (thinkStuffSupportedKeys.contains(key)) {
                            thinkStuffConfigHashMap.put(key, value);
                        }
                    }
                }
            }
        }

        ItvLog.d(TAG, "getThinkStuffSettings(): resultMap = " + thinkStuffConfigHashMap);

        return new ThinkStuffSettings(ItvFusionApp.getInstance(), thinkStuffConfigHashMap,
                sessionDataManager.hasStreamsaverDisable());
    }

    private String getVideoQualityLevelsAddress() throws EdgeCommException, IOException, JSONException {
        String conf_resolution_service_name = "/api/config/quality_levels/";
        return appendPath(getSessionResult().getEndPointUrl(EndPoint.Id.epgCache),
                conf_resolution_service_name) + getUUIDToken();
    }

    public List<VideoQualityLevel> getVideoQualityLevels() throws JSONException, EdgeCommException, IOException {
        // Expects a "levels" root whose "level" array holds one JSON object per quality level;
        // each object is turned into a VideoQualityLevel in order.
        JSONObject response = parseObject(getVideoQualityLevelsAddress(), "levels");
        List<VideoQualityLevel> qualityLevelsList = new ArrayList<>();

        if (response != null) {
            JSONArray qualityLevelsArray = response.getJSONArray("level");
            for (int i = 0; i < qualityLevelsArray.length(); i++) {
                JSONObject levelContent = qualityLevelsArray.getJSONObject(i);
                qualityLevelsList.add(VideoQualityLevel.parseExceptional(levelContent));
            }
        }
        return qualityLevelsList;
    }

    private Map<String, Object> getRegionAndDeviceTypeParams(String regionId, String deviceType) {
        // Both keys are always put, even when a value is null; joinUrlString later drops null
        // values.
        Map<String, Object> getParams = new HashMap<String, Object>(2);
        getParams.put("regionId", regionId);
        getParams.put("deviceType", deviceType);
        return getParams;
    }

    private void getSubscribedServiceIdListParams(Map<String, Object> getParams) {
        final String subscribedServices = sessionDataManager.getSubscribedServicesIdList();
        // Only a non-empty list adds the parameter.
        if (!subscribedServices.isEmpty()) {
            getParams.put("subscribedServices", subscribedServices);
        }
    }

    public void getSubscribedServicePackagesListParams(Map<String, Object> getParams) {
        // Joins package ids with commas; for example ids 3 and 5 give "3,5". With no packages the
        // key is not added.
        StringBuilder servicePackagesIdStrBuilder = new StringBuilder();
        for (IdTitle servicePackageItem : sessionDataManager.getCustomerResult().getSubscribedServicePackages()) {
            if (servicePackagesIdStrBuilder.length() > 0) {
                servicePackagesIdStrBuilder.append(",");
            }
            servicePackagesIdStrBuilder.append(servicePackageItem.getId());
        }
        if (servicePackagesIdStrBuilder.length() > 0) {
            getParams.put("subscribedServicePackages", servicePackagesIdStrBuilder.toString());
        }
    }

    public void getSubscribedChannelPackagesListParams(Map<String, Object> getParams) {
        StringBuilder channelPackagesIdStrBuilder = new StringBuilder();
        for (ChannelPackage channelItem : sessionDataManager.getCustomerResult().getChannelPackageList()) {
            if (channelPackagesIdStrBuilder.length() > 0) {
                channelPackagesIdStrBuilder.append(",");
            }
            channelPackagesIdStrBuilder.append(channelItem.getId());
        }
        if (channelPackagesIdStrBuilder.length() > 0) {
            getParams.put("subscribedChannelPackages", channelPackagesIdStrBuilder.toString());
        }
    }

    public void getSubscribedSVODPackagesListParams(Map<String, Object> getParams) {
        StringBuilder svodPackagesIdStrBuilder = new StringBuilder();
        for (IdTitle svodItem : sessionDataManager.getCustomerResult().getSVODPackageList()) {
            if (svodPackagesIdStrBuilder.length() > 0) {
                svodPackagesIdStrBuilder.append(",");
            }
            svodPackagesIdStrBuilder.append(svodItem.getId());
        }
        if (svodPackagesIdStrBuilder.length() > 0) {
            getParams.put("subscribedSVODPackages", svodPackagesIdStrBuilder.toString());
        }
    }

    /**
     * Turns alternating key/value arguments into a map. An odd count throws
     * IllegalArgumentException; keys go through String.valueOf, and a later duplicate key
     * overwrites the earlier one.
     */
    private Map<String, Object> makeParams(Object... paramsIn) {
        final int len = paramsIn.length;
        if (len % 2 != 0)
            throw new IllegalArgumentException("Keys and Values array must even number of elements");

        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < len; i += 2) {
            String key = String.valueOf(paramsIn[i]);
            Object value = paramsIn[i + 1];
            params.put(key, value);
        }
        return params;
    }

    private String getSearchAddress(ItvRootObject rootObj) {
        return getServiceAddress() + rootObj.getSearch();
    }

    private URL getGetRatingsAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_RATINGS, null);
    }

    /**
     * Sends {"purchase":{"content","price","share","purchaseItems"}}, with the price as a string
     * and share taken from the session's VOD sharing setting, then passes it to purchase with no
     * coupon code.
     */
    public String sendPurchaseFromPurchasePage(PurchasePageItem ppi) throws JSONException, EdgeCommException, IOException {
        JSONObject obj = new JSONObject();

        JSONObject innerObj = new JSONObject();
        innerObj.put("content", ppi.getUri());
        innerObj.put("price", String.valueOf(ppi.getPrice()));

        innerObj.put("share", ItvSession.getInstance().getSessionData().isVodPurchaseShared());
        innerObj.put("purchaseItems", ppi.getJSONPurchaseItems());

        obj.put("purchase", innerObj);

        String result = purchase(obj, ppi.getType(), null, ppi.getPrice());
        ItvLog.d(TAG, result);
        return result;
    }

    /**
     * Wraps the reply as {"httpCode":N,"payload":<body>}. The body is inserted as raw text, so the
     * result parses as JSON only when the body is itself JSON. An IOException leaves the
     * {"httpCode": 0 } default.
     */
    public String purchaseSinglePpvEvent(String contentId, Map<String, String> header, String jsonData) {
        String result = "{\"httpCode\": 0 }";
        Communicator.HttpResponse response = null;
        try {
            response = post(getPurchaseSingleEventAddress(contentId), header, jsonData);
            String s = response.read();
            result = "{\"httpCode\":" + Integer.toString(response.code) + ",\"payload\":" + s + "}";
            ItvLog.w(TAG, "parseList " + response.code);
            ItvLog.w(TAG, "Payload :" + s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A status below 400 returns the raw body as is. Other statuses return {"httpCode":N}, and an
     * IOException returns httpCode 0.
     */
    public String cancelSinglePpvEvent(Map<String, String> header, String jsonData) {
        String result = "{\"httpCode\": 0 }";
        Communicator.HttpResponse response = null;
        try {
            response = post(getCancelSingleEventAddress(), header, jsonData);
            if (response.code < 400) {
                String s = response.read();
                return s;
            } else {
                result = "{\"httpCode\":" + Integer.toString(response.code) + "}";
                ItvLog.w(TAG, "parseList " + response.code);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean doAutoLogin() {
        return doAutoLogin(null);
    }

    /**
     * Renews the session using the saved device token and account id. If either is missing, or the
     * renewal fails, it calls emergencyRelease(true) and returns false.
     */
    private boolean doAutoLogin(Map<String, String> header) {
        ProvisionCredentialsResult data = mSession.getSavedProvisionCredentials();
        SessionDataManager sdm = mSession.getSessionData();
        if (data == null || sdm == null) {
            ItvFusionApp.emergencyRelease(true);
            return false;
        }

        String sessionId = sdm.getAccountId();

        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(data.getDeviceToken())) {

            ItvFusionApp.emergencyRelease(true);
            return false;
        }

        try {
            getSession(sessionId, data.getDeviceToken());
            ItvLog.d(TAG, "SUCCESS silently renew session token");
        } catch (Exception e) {
            ItvLog.d(TAG, "Unable silently renew session token!", e);
            ItvFusionApp.emergencyRelease(true);
            return false;
        }

        // Removing the old Authorization entry from the caller's map lets the retry receive the
        // new token, because addAuthHeader adds the header only when the key is absent.
        if (header != null) {
            try {
                header.remove(HeaderKey.AUTHORIZATION);
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Builds the most specific error it can from the body: a "MinervaError" object comes first,
     * then a body with "errorCode" or "provisionStatus". A body that is not JSON, or has neither
     * key, gives an error made only from the code and the raw body.
     */
    public static EdgeCommError makeError(int code, String body) {
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("MinervaError")) {
                return new EdgeCommError(json.getJSONObject("MinervaError"));
            } else if (json.has("errorCode") || json.has("provisionStatus")) {
                return new EdgeCommError(json, true);
            }
        } catch (JSONException ignored) {
        }
        return new EdgeCommError(code, body);
    }

    private static Map<String, String> getGetHeadersMap() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json; charset=UTF-8");
        return headers;
    }

    /**
     * Adds the session Authorization header only when a session exists and the endpoint is unknown
     * or uses token login. Endpoints with another login mode get just the Accept header.
     */
    public Map<String, String> getGetAuthHeadersMap(EndPoint.Id endPointId) {
        Map<String, String> headers = getGetHeadersMap();
        if (sessionResult != null) {
            EndPoint endPoint = sessionResult.getEndPoint(endPointId);
            if (endPoint == null || endPoint.isTokenLogin()) {
                headers.putAll(sessionResult.getAuthorizationHeader());
            }
        }
        return headers;
    }


    /**
     * Fixed plain-text headers with no authorization; the endpoint argument does not change the
     * result.
     */
    public Map<String, String> getAsqHeaderMap(EndPoint.Id endPointId) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "text/plain; charset=UTF-8");
        headers.put("Content-Type", "text/html; charset=UTF-8");
        return headers;
    }

    public Map<String, String> getPostAuthHeadersMap(EndPoint.Id endPointId) {
        Map<String, String> headers = getGetAuthHeadersMap(endPointId);
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }

    private Map<String, String> getPostAuthHeadersMap() {
        return getPostAuthHeadersMap(EndPoint.Id.edge);
    }

    public void setApiLevel(String serverVersion) {
        try {
            String serv_ver_clear = serverVersion.replaceAll("[a-zA-Z]", "");
            VersionNumber serv_version = new VersionNumber(serv_ver_clear);
            if (serv_version.equalOrGreaterThan(new VersionNumber("10.5.7.0"))) {
                apiLevel = SERVER_10570;
            } else if (serv_version.equalOrGreaterThan(new VersionNumber("10.4.0.2"))) {
                apiLevel = SERVER_10402;
            } else if (serv_version.equalOrGreaterThan(new VersionNumber("10.3"))) {
                apiLevel = SERVER_103;
            } else if (serv_version.equalOrGreaterThan(new VersionNumber("6.0"))) {
                apiLevel = SERVER_60;
            } else if (serv_version.equalOrGreaterThan(new VersionNumber("5.7"))) {
                apiLevel = SERVER_57;
            } else if (serv_version.equalOrGreaterThan(new VersionNumber("5.6"))) {
                apiLevel = SERVER_56;
            } else {
                apiLevel = SERVER_54;
            }
        } catch (NumberFormatException e) {
            // can't parse, fall back to the 6.0 level
            apiLevel = 4;
            ItvLog.w(TAG, String.format("Cant parse server version '%s'", serverVersion), e);
        }
        // Recomputed on every call, including after the parse fallback, so group-by follows the
        // level that was just chosen.
        DEFAULT_GROUP_BY = apiLevel >= SERVER_60;
    }

    /**
     * Posts the short device JSON. 200 returns the "followUp" object, 404 returns an empty object,
     * and any other status throws. There is no 403 retry.
     */
    private JSONObject getToken() throws IOException, EdgeCommException, JSONException {
        Communicator.HttpResponse response = post(getNewTokenAddress(),
                getPostAuthHeadersMap(),
                deviceData.toSmallJSON().toString());
        String body = response.read();
        if (response.code == 200) {
            JSONObject json = new JSONObject(body);
            return json.getJSONObject("followUp");
        } else if (response.code == 404) {
            return new JSONObject();
        }
        throw new EdgeCommException(response.code);
    }

    /**
     * Posts tracking JSON and returns the raw body only on 200; any other status throws. There is
     * no 403 retry.
     */
    public String sendTrackingInfo(JSONObject json) throws EdgeCommException, IOException {
        Communicator.HttpResponse response = post(getTrackingAddress(),
                getPostAuthHeadersMap(),
                json.toString());
        String body = response.read();
        if (response.code == 200) {
            return body;
        }
        throw new EdgeCommException(response.code);
    }

    public ItvList<ItvRootObject> getRoot() throws EdgeCommException, IOException {
        // The root list is passed through Ppv.addPpvConfig before parsing, and the parsed list
        // replaces the cached rootList.
        JSONArray jlist = parseList(getRootAddress());
        JSONArray jlist_temp = Ppv.addPpvConfig(sessionDataManager, jlist);
        rootList = new ItvList<ItvRootObject>().parseFromJSONArray(jlist_temp, ItvRootObject.class, ItvList.NO_IGNORE_TYPES);
        return rootList;
    }

    /**
     * Loads the root list lazily, but only off the main thread; on the main thread with nothing
     * cached it returns null without any network call. Network errors also give null. It returns
     * the first root entry with a matching type.
     */
    public ItvRootObject getRoot(ItvObjectType type) {
        if (rootList == null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                if (getRoot() == null)
                    return null;
            } catch (EdgeCommException | IOException ignore) {
                return null;
            }
        }

        if (rootList == null) {
            return null;
        }

        for (ItvRootObject iro : rootList) {
            if (iro.getType() == type) {
                return iro;
            }
        }
        return null;
    }

    /**
     * A non-empty searchList takes priority and is filtered to supported types; otherwise the
     * default list is built.
     */
    public List<ItvRootObject> getRootSearchables() {
        if (searchList.size() > 0) {
            ItvList<ItvRootObject> rootSearchable = new ItvList<>();
            for (ItvRootObject obj : searchList) {
                if (isSearchableSupported(obj)) {
                    rootSearchable.add(obj);
                }
            }
            return rootSearchable;
        }
        return getMandatorySearchables();
    }

    /**
     * Needs rootList to be loaded, since it is iterated without a null check. Each searchable root
     * entry gets a new SearchStripeObject, which replaces the stripe on the shared object.
     * Recording and live-channel entries are then added and the list is ordered LIVE_TV, VOD, DVR,
     * LIVE_CHANNEL.
     */
    private List<ItvRootObject> getMandatorySearchables() {
        ItvList<ItvRootObject> rootList2 = new ItvList<>();
        for (ItvRootObject lst : rootList) {
            if (isSearchableSupported(lst) && lst.isSearchable()) {
                lst.searchStripeObject = new SearchStripeObject();
                rootList2.add(lst);
            }
        }

        ItvRootObject recordings = new ItvRootObject(ItvObjectType.DVR, SEARCH_RECORDINGS_v3, true, new SearchStripeObject());
        if (isSearchableSupported(recordings)) {
            rootList2.add(recordings);
        }

        ItvRootObject liveTv = new ItvRootObject(ItvObjectType.LIVE_CHANNEL, "", true, new SearchStripeObject());
        if (isSearchableSupported(liveTv)) {
            rootList2.add(liveTv);
        }

        return ListUtils.sortListByType(rootList2, ItvObjectType.LIVE_TV, ItvObjectType.VOD, ItvObjectType.DVR, ItvObjectType.LIVE_CHANNEL);
    }

    /**
     * A type is searchable only when its data manager exists in the session; types other than the
     * four listed never are.
     */
    private boolean isSearchableSupported(ItvRootObject value) {
        boolean isSupported;
        switch (value.getType()) {
            case LIVE_TV:
            case LIVE_CHANNEL:
                isSupported = mSession.getEpg() != null;
                break;
            case VOD:
                isSupported = mSession.getVodStorefrontManager() != null;
                break;
            case DVR:
                isSupported = mSession.getRecordings_v3() != null;
                break;
            default:
                isSupported = false;
                break;
        }
        return isSupported;
    }

    public ItvList<ItvRootObject> getRootList() {
        return rootList;
    }

    public static int getApiLevel() {
        return apiLevel;
    }

    /**
     * Posts an empty body to the bookmark URL. A 403 triggers one auto-login and a retry with a
     * new header map. Statuses of 400 or more throw, but IOException is only logged. Successful
     * ASSET and TV_SCHEDULE bookmarks stamp their last-bookmark time, which callers can compare to
     * refresh lists.
     */
    public void setBookmark(Playable playable) throws EdgeCommException {
        try {

            URL url = getSetBookmarkUrl(playable);
            Communicator.HttpResponse response = post(url, new HashMap<>(), "");
            response.read();
            ItvLog.d(TAG, "setBookmark (" + playable + ") to position=" + playable.getPosition() + " | response code " + response.code);

            if (response.code == 403) {
                ItvLog.i(TAG, "setBookmark " + response.code);
                if (doAutoLogin()) {
                    response = post(url, new HashMap<>(), "");
                    response.read();
                }
            }

            if (response.code >= 400) {
                ItvLog.w(TAG, "setBookmark response code " + response.code);
                throw new EdgeCommException(response.code);
            }

            if (playable.getType() == ItvObjectType.ASSET) {
                setVodBookmarkTimeNow();
            }

            if (playable.getType() == ItvObjectType.TV_SCHEDULE) {
                setCuTVBookmarkTimeNow();
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Runs on the network pipeline. With a receiver pair it uses that server and token; otherwise
     * it uses this session's edge and Authorization value. The request goes straight to the
     * communicator, so addAuthHeader is not applied, and the outcome is only logged; the promise
     * resolves to null.
     */
    public Promise<Void> setChromeCastBookmark(final Pair<String, String> close, final ItvObjectType type, final String contentId, final int position,
                                               final boolean isWatched) {
        return mBus.network.makePromise(() -> {
            String serverAddress;
            String accessToken;
            URL bookmarkUrl;
            Communicator.HttpResponse response;

            Map<String, Object> params = getBookmarkParametersMap(type);

            if (close != null) {
                serverAddress = close.first;
                accessToken = close.second;
            } else {
                serverAddress = getAddress();
                Map<String, String> authHeaderMap = sessionResult.getAuthorizationHeader();
                accessToken = authHeaderMap.get(HeaderKey.AUTHORIZATION);
            }

            ItvLog.d(TAG, close != null ? "Set Chromecast bookmark using reciver" : "Set Chromecast bookmark using sender");
            bookmarkUrl = isWatched
                    ? getSetWatchedUrl(appendPath(serverAddress, SERVICE), contentId, position, params, true)
                    : getBookmarkURL(appendPath(serverAddress, SERVICE), contentId, position, params);

            Map<String,String> authHeaderMap = new HashMap<>();
            authHeaderMap.put("Content-Type", "application/json; charset=UTF-8");
            authHeaderMap.put(HeaderKey.AUTHORIZATION, accessToken);

            response = communicator.post(bookmarkUrl, authHeaderMap, "");
            if(response.code == 200) {
                ItvLog.d(TAG, "Chromecast bookmark succeeded");
            } else {
                ItvLog.d(TAG, "Chromecast bookmark failed");
            }
            return null;
        });
    }

    /**
     * Sends the items one after another. Watched items use the watched URL with isWatched=true,
     * others use the position bookmark. An IOException skips to the next item, and non-error
     * statuses are not checked.
     */
    public Promise<Void> setBulkBookmarks(final List<? extends Playable> playableList) {
        return mBus.network.makePromise(() -> {
            URL url;
            if (playableList != null && playableList.size() > 0) {
                for (Playable playable : playableList) {
                    try {
                        if (playable.isWatched()) {
                            url = getSetWatchedUrl(playable, playable.getPosition(), playable.isWatched());
                        } else {
                            url = getSetBookmarkUrl(playable);
                        }
                        post(url, new HashMap<>(), "").read();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        });
    }

    public void setWatched(Playable playable, int position, boolean isWatched) throws EdgeCommException {
        // Items with no end-credits duration are skipped without any request.
        if (playable.getEndCreditsDuration() <= 0) {
            ItvLog.d(TAG, "setWatched for playable SKIPPED! " + playable);
            return;
        }
        try {
            URL url = getSetWatchedUrl(playable, position, isWatched);
            Communicator.HttpResponse response = post(url, new HashMap<>(), "");
            response.read();
            ItvLog.d(TAG, "watched response code " + response.code);
            if (response.code >= 400) {
                throw new EdgeCommException(response.code);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Returns the stored position in seconds or whatever unit the server uses, or 0 when the
     * request fails, the status is not 200, or the body has no "bookmark" object. A 403 is retried
     * once after clearing Authorization from the header map.
     */
    public int getRecordingsBookmark(TvRecording recording) {
        int position = 0;
        try {
            URL url = getGetUrlBookmark(recording.getId(), recording.getType());
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/xml");
            Communicator.HttpResponse response = get(url, headers);
            String body = response.read();
            ItvLog.d(TAG, "getBookmark (" + recording + ") response code " + response.code);
            if (response.code == 403) {
                ItvLog.i(TAG, "getBookmark " + response.code);
                if (doAutoLogin(headers)) {
                    response = get(url, headers);
                    body = response.read();
                }
            }

            if (response.code == 200) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.has("bookmark")) {
                        position = json.getJSONObject("bookmark").optInt("position", 0);
                    }
                } catch (JSONException ignored) {
                    ItvLog.w(TAG, "get recordings bookmark failed to parse " + body);
                }
            }
        } catch (IOException e) {
            ItvLog.w(TAG, "Unable to get bookmark", e);
        }
        return position;
    }

    private URL getGetUrlBookmark(String contentId, ItvObjectType type) throws MalformedURLException {
        // Builds <service>/api/user/bookmark/<id>; getURL then appends the mapped type parameter.
        String url = getServiceAddress() + BOOKMARK_GET.replace("##CONTENT_ID##", contentId);
        Map<String, Object> parametersMap = getBookmarkParametersMap(type);
        return getURL(url, parametersMap);
    }

    private URL getSetBookmarkUrl(Playable playable) throws MalformedURLException {
        Map<String, Object> parametersMap = getBookmarkParametersMap(playable.getType());

        int position = playable.getPosition();
        // A single recording saved at position 0 is stored at its padded duration instead.
        if (playable.getType().equals(ItvObjectType.SINGLE_RECORDING) && position == 0) {
            ItvLog.d(TAG, "set bookmark position = duration");
            position = playable.getDurationWithPads();
        }

        return getBookmarkURL(getServiceAddress(), playable.getPlayableId(), position,
                parametersMap);
    }

    /**
     * For example, id "42" and position 120 fill the template as
     * <service>/api/user/bookmark/42/120, and the type parameter is added by getURL.
     */
    private URL getBookmarkURL(String serviceAddress, String playableId, int position, Map<String, Object> parameters) throws MalformedURLException {
        String url = serviceAddress + BOOKMARK.replace("##CONTENT_ID##", String.valueOf(playableId))
                .replace("##POSITION##", String.valueOf(position));
        return getURL(url, parameters);
    }

    private URL getSetWatchedUrl(Playable playable, int position, boolean isWatched) throws MalformedURLException {
        Map<String, Object> parametersMap = getBookmarkParametersMap(playable.getType());

        return getSetWatchedUrl(getServiceAddress(), playable.getPlayableId(), position, parametersMap,
                isWatched);
    }

    /**
     * The template already contains "?isWatched=<flag>", so the type parameter follows with '&',
     * as in .../bookmark/42/300?isWatched=true&type=....
     */
    private URL getSetWatchedUrl(String serviceAddress, String playableId, int position, Map<String, Object> parameters, boolean isWatched) throws MalformedURLException {
        String url = serviceAddress + IS_WATCHED.replace("##CONTENT_ID##", String.valueOf(playableId))
                .replace("##POSITION##", String.valueOf(position))
                .replace("##ISWATCHED##", String.valueOf(isWatched));
        return getURL(url, parameters);
    }

    /**
     * Folds related types into the three bookmark categories: MOVIE, ASSET and VOD become VOD;
     * TV_SCHEDULE and TV_CHANNEL become TV_SCHEDULE; SINGLE_RECORDING becomes RECORDING. Any other
     * type is sent as its own lowercased name.
     */
    private Map<String, Object> getBookmarkParametersMap(ItvObjectType type) {
        Map<String, Object> parametersMap = new HashMap<>();
        switch (type) {
            case MOVIE:
            case ASSET:
            case VOD:
                type = ItvObjectType.VOD;
                break;
            case TV_SCHEDULE:
            case TV_CHANNEL:
                type = ItvObjectType.TV_SCHEDULE;
                break;
            case SINGLE_RECORDING:
                type = ItvObjectType.RECORDING;
                break;
        }
        parametersMap.put("type", type.toString().toLowerCase(Locale.ROOT));
        return parametersMap;
    }

    public String getChildrenUrl(CommonInfo obj) {
        return getServiceAddress() + obj.getChildren();
    }

    /**
     * Schedule browse items are addressed by series id or program id under the v3 schedule paths;
     * every other type uses its own URI under the service address.
     */
    private String getDetailsUrl(CommonInfo obj) {
        String retStr = null;
        switch (obj.getType()) {
            case SERIES_SCHEDULE:
                retStr = GET_SEASON_SCHEDULE_INFO_v3 + ((ScheduleBrowse) obj).getSeriesId();
                break;
            case SINGLE_SCHEDULE:
                retStr = GET_SINGLE_SCHEDULE_INFO_v3 + ((ScheduleBrowse) obj).getProgramId();
                break;
            default:
                retStr = obj.getUri();
                break;
        }
        return getServiceAddress() + retStr;
    }

    private String getTrailerUrl(VideoDetails obj) {
        return getServiceAddress() + obj.getTrailer();
    }

    private Map<String, Object> getSearchPostfix(String searchString, boolean restricted, Integer page, Integer size) {
        Map<String, Object> getParams = getPagingPostfixWithParams(page, restricted, size);
        getParams.put(PARAM_SEARCH, searchString);
        return getParams;
    }

    private Map<String, Object> getPagingPostfix(Integer page) {
        // Fixed defaults of unrestricted=false and 50 items per page.
        return getPagingPostfixWithParams(page, false, 50);
    }

    private Map<String, Object> getPagingPostfixWithParams(Integer page, boolean restricted, Integer size) {
        return getPagingPostfixWithParams(page, restricted, size, false, false, false, null, null);
    }

    /**
     * Base of every paging query: restricted and showAdultContent from
     * getRestrictionPostfixParams, then page, size and playbackResources. searchText and fields
     * are added only when not empty, and groupBy=series only when requested.
     */
    private Map<String, Object> getPagingPostfixWithParams(Integer page, boolean restricted, Integer size,
                                                           boolean groupBy, boolean showAdult, boolean showPlaybackResources
            , String searchText, String getFilters) {
        Map<String, Object> getParams = getRestrictionPostfixParams(restricted, showAdult);
        getParams.put(PARAM_PAGE, page);
        getParams.put(PARAM_SIZE, size);
        getParams.put(PARAM_PLAYBACK_RESOURCES, showPlaybackResources);
        if (searchText != null && !searchText.equals(""))
            getParams.put(PARAM_SEARCH, searchText);
        if (!TextUtils.isEmpty(getFilters)) {
            getParams.put(PARAM_SEARCH_FILTERS, getFilters);
        }
        if (groupBy) {
            getParams.put(PARAM_VOD_FILTERS_GROUP_BY, PARAM_VOD_FILTERS_GROUP_BY_VALUE);
        }

        return getParams;
    }

    /* Smart Highlight*/
    public ItvSmartHighlightData getSmartHighlightData(String url, String appId, String accessToken, String contentId)
            throws IOException, EdgeCommException, JSONException {
        // Uses its own Accept and Content-Type headers with no Authorization and no 403 retry. The
        // values are joined into the query without encoding. A status of 400 or more throws before
        // the body is read; otherwise the JSON becomes ItvSmartHighlightData.
        Communicator.HttpResponse response;
        String lang = UIUtils.getCurrentLanguageCode();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json; charset=UTF-8");
        headers.put("Content-Type", "text/html; charset=UTF-8");
        URL getUrl = getURL(url + SH_VIDEO_DETAILS +
                "?contentid=" + contentId +
                "&appid=" + appId +
                "&protocol=" + getProtocol().name() +
                "&lang=" + lang +
                "&key=" + accessToken, null);
        response = communicator.get(getUrl, headers, null, true);
        if (response.code >= 400) {
            ItvLog.w(TAG, "getSmartHighlightData() " + response.code);
            throw new EdgeCommException(response.code);
        }
        String body = response.read();

        JSONObject json = new JSONObject(body);
        ItvSmartHighlightData itvSmartHighlightData = new ItvSmartHighlightData(json);
        return itvSmartHighlightData;
    }

    /**
     * Adult content is asked for only when all three hold: the request is unrestricted, the
     * session allows adult channels, and the caller asks for it. For example, restricted=false
     * with adult channels allowed and showAdultGet=false sends showAdultContent=false.
     */
    private Map<String, Object> getRestrictionPostfixParams(boolean restricted, boolean showAdultGet) {
        Map<String, Object> restrictionParams = new HashMap<>();
        restrictionParams.put(PARAM_RESTRICTED, restricted);
        boolean showAdult = !restricted && mSession.isAdultChannelsAllowed();
        showAdult = showAdult && showAdultGet;
        restrictionParams.put(PARAM_SHOW_ADULT, showAdult);
        return restrictionParams;
    }

    /**
     * True when the caller asks for adult filters or when the comma-joined filter id string
     * contains "1101" as a substring.
     */
    private boolean containsAdultFilter(String filtersData, boolean showAdultFilters) {
        filtersData = (filtersData != null ? filtersData : "");
        return showAdultFilters || filtersData.contains("1101");
    }

    /**
     * Joins the filter ids with commas, for example [12, 7] gives "12,7". Group-by is always on
     * for this query, and the language sent is the device locale's ISO-639-2 code.
     */
    private Map<String, Object> getFiltersPostfix(Integer page, boolean restricted, Integer size, List<VodFilterItem> filters, boolean showAdultFilters) {
        StringBuilder urlFilters = new StringBuilder();
        if (filters != null && filters.size() > 0) {
            for (int i = 0; i < filters.size(); i++) {
                urlFilters.append(filters.get(i).getId());
                if (i != (filters.size() - 1)) {
                    urlFilters.append(',');
                }
            }
        }
        String filterCoded = urlFilters.toString();
        Map<String, Object> getParams = getPagingPostfixWithParams(page, restricted, size, true,
                containsAdultFilter(filterCoded, showAdultFilters), false, null, null);
        if (!TextUtils.isEmpty(filterCoded)) {
            // The builder object is stored as the value; joinUrlString turns it into a string with
            // String.valueOf.
            getParams.put(PARAM_VOD_FILTERS, urlFilters);
        }

        getParams.put(PARAM_VOD_FILTERS_LANG, java.util.Locale.getDefault().getISO3Language());

        return getParams;
    }

    private Map<String, Object> getEpgPagingPostfix(Integer page) {
        Map<String, Object> getParams = getPagingPostfix(page);
        // Every EPG page starts from epgRequestTime, which is fixed at construction or copied by
        // resync, not from the current time.
        getParams.put(PARAM_DATE_FROM, String.valueOf(epgRequestTime));
        return getParams;
    }

    private Map<String, Object> getTimeFramePostfix(long start, long end) {
        // Asks for one item per minute of the span, and at least one. For example, a 90-minute
        // span (5,400,000 ms) gives size 90, and the 1 ms span from getCurrentEpgSchedule gives
        // size 1.
        return makeParams(PARAM_SIZE, (int) Math.max(1, (end - start) / 60000),
                PARAM_DATE_FROM, start,
                PARAM_DATE_TO, end);
    }

    /**
     * The builder is called with showAdult=false, then showAdultContent is overwritten with the
     * caller's flag as it stands, without the session's adult check.
     */
    public Map<String, Object> getAllPostfix(boolean restricted, boolean showAdultModeEnabled, int maxPageSize, boolean groupByEnabled) {
        boolean showAdult = false;
        Map<String, Object> result = getPagingPostfixWithParams(0, restricted, maxPageSize, groupByEnabled, showAdult, false, null, null);
        result.put(PARAM_SHOW_ADULT, showAdultModeEnabled);

        return result;
    }

    private int getCurrentPage(String url) {
        synchronized (mHash) {
            return mHash.get(url.hashCode(), 0);
        }
    }

    private void incrementPage(String url, JSONArray result) {
        incrementPage(url, result.length(), REQUEST_PAGE_SIZE);
    }

    /**
     * Advances the counter only after a full page. A short page leaves it unchanged, so the next
     * call asks for the same page again; for example, 50 results move page 0 to 1, while 30
     * results keep page 0.
     */
    private void incrementPage(String url, int currentSize, int maxSize) {
        if (currentSize < maxSize) return;
        synchronized (mHash) {
            mHash.put(url.hashCode(), mHash.get(url.hashCode(), 0) + 1);
        }
    }


    /**
     * Rounds the time down to a multiple of the cache expiry interval.
     */
    private long getSearchDateFrom(long originalTime) {
        // Example: 1,000,000 ms minus (1,000,000 % 240,000 = 40,000) gives 960,000.
        return originalTime - (originalTime % CACHE_EXPIRE_MILLIS);
    }

    /**
     * @param searchStr     - search string query
     * @param restricted    - restriction flag of the request
     * @param rootObj       - root to search in
     * @param page          - current page index
     * @param size          - number of fetched items
     * @param time          - time to load schedules for, ts in milliseconds
     * @param searchFilters - fields to search in
     * @return search result items of the requested page
     * @throws EdgeCommException,
     * @throws IOException,
     */
    public JSONArray getNextSearchPage(String searchStr, boolean restricted, ItvRootObject rootObj,
                                       int page, int size, long time,
                                       String searchFilters) throws EdgeCommException, IOException {
        // Adds type-specific filters to the search query. Live TV gets a rounded dateFrom and,
        // when the customer has catch-up, ctvDateFrom=0. DVR and VOD get groupBy=series on servers
        // at level 6.0 or above. With PPV enabled, live results also get PPV URLs added.
        String url = getSearchAddress(rootObj);
        Map<String, Object> getParams = getSearchPostfix(searchStr, restricted, page, size);
        switch (rootObj.getType()) {
            case LIVE_TV:
                String liveDateFrom = String.valueOf(getSearchDateFrom(time));
                getParams.put(PARAM_DATE_FROM, liveDateFrom);
                if (sessionDataManager.hasCatchupTV()) {
                    getParams.put(PARAM_CUTV_DATE_FROM, "0");
                }
                break;
            case DVR:
            case VOD:
                if (DEFAULT_GROUP_BY) {
                    getParams.put(PARAM_VOD_FILTERS_GROUP_BY, PARAM_VOD_FILTERS_GROUP_BY_VALUE);
                }
                break;
        }
        if (!TextUtils.isEmpty(searchFilters)) {
            getParams.put(PARAM_SEARCH_FILTERS, searchFilters);
        }
        JSONArray jlist = parseList(getURL(url, getParams), rootObj);
        if (mSession != null && mSession.getSessionData() != null &&
                mSession.getSessionData().isPpvEnabled() && rootObj.getType() == ItvObjectType.LIVE_TV) {
            jlist = mSession.getPpvController().addMoviePpvUrl(mSession.getSessionData(), jlist);
        }

        return jlist;
    }

    public JSONArray getCurrentEpgSchedule(TvChannel tvChn) throws EdgeCommException, IOException {
        // Asks for the one-minute window starting now, so the result holds the program airing at
        // this moment.
        long time = System.currentTimeMillis();
        return getTimeFrame(time, time + 1, tvChn);
    }

    /**
     * Pages through a channel's schedule using the per-URL counter, so repeated calls return the
     * following pages.
     */
    public JSONArray getNextEpgPage(TvChannel asset) throws EdgeCommException, IOException {
        String url = getChildrenUrl(asset);
        int page = getCurrentPage(url);
        JSONArray result = parseList(getURL(url, getEpgPagingPostfix(page)), asset);
        incrementPage(url, result);
        return result;
    }

    /**
     * @param currentSelections - selections from any root
     * @param root              - root to query
     * @return list of items with full details from selections
     * @throws EdgeCommException
     * @throws IOException
     */
    public JSONArray getAsBulk(List<? extends CommonInfo> currentSelections, ItvRootObject root) throws EdgeCommException, IOException {
        String[] uris = new String[currentSelections.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = currentSelections.get(i).getUri();
        }
        return getAsBulk(uris, root);
    }

    /**
     * Posts {"multibrowse":{"urilist":{"uri":[...]}}} to the root's bulk endpoint. A JSONException
     * while building the body is only logged.
     */
    public JSONArray getAsBulk(String[] uris, ItvRootObject root) throws EdgeCommException, IOException {
        JSONObject body = new JSONObject();
        JSONObject multibrowse = new JSONObject();
        JSONObject urilist = new JSONObject();

        try {
            urilist.put("uri", new JSONArray(Arrays.asList(uris)));
            multibrowse.put("urilist", urilist);
            body.put("multibrowse", multibrowse);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

        return parseBulkGet(root, body);
    }

    public JSONObject getDetails(CommonInfo uo) throws EdgeCommException, IOException {
        return parseObject(getDetailsUrl(uo));
    }

    /**
     * Returns the details of the first child, or an empty object when there are no children or
     * parsing fails.
     */
    public JSONObject getFirstPlayable(CommonInfo itvObjectType) throws EdgeCommException, IOException {
        JSONObject res = new JSONObject();
        try {
            String url = getChildrenUrl(itvObjectType);
            JSONArray list = parseList(getURL(url, null), itvObjectType);
            if (list.length() > 0) {
                CommonInfo child = ItvJSONParser.parse(ItvCommonObject.class, list.getJSONObject(0));
                res = getDetails(child);
            }
        } catch (JSONException | NoSuchMethodException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        return res;
    }

    public JSONObject getTrailer(VideoDetails video) throws EdgeCommException, IOException {
        return parseObject(getTrailerUrl(video));
    }

    /**
     * Spans startTime to epgRequestTime. Both are set to the same value in the constructor, so the
     * window then asks for size 1. Errors give an empty array.
     */
    public JSONArray getReverseEpg(TvChannel tvChannel) {
        try {
            return getTimeFrame(startTime, epgRequestTime, tvChannel);
        } catch (EdgeCommException e) {
            return new JSONArray();
        } catch (IOException e) {
            return new JSONArray();
        }
    }

    public JSONArray getTimeFrame(long from, long to, TvChannel tvChannel) throws EdgeCommException, IOException {
        JSONArray time_frame_data = null;
        String url = getChildrenUrl(tvChannel);
        Map<String, Object> getParams = getTimeFramePostfix(from, to);
        Integer size = (Integer) getParams.get(PARAM_SIZE);
        // The size comes from getTimeFramePostfix and controls how many 50-item pages are fetched.
        time_frame_data = getPageWithNormalizedRequests(tvChannel, url, getParams, 0, size);
        ItvLog.d(TAG, "reverse epg for " + tvChannel.getCallSign() + " from " + from + " to " + to + " contains " + time_frame_data.length() + " items");
        return time_frame_data;
    }

    public JSONArray getAll(CommonInfo obj) throws EdgeCommException, IOException {
        boolean hasExplicit = false;
        return getAll(obj, hasExplicit);
    }

    public JSONArray getAll(CommonInfo obj, boolean restricted) throws EdgeCommException, IOException {
        // Fetches up to REQUEST_PAGE_SIZE_ALL items, with showAdult false and group-by following
        // the server level.
        return getAll(obj, restricted, false, REQUEST_PAGE_SIZE_ALL, DEFAULT_GROUP_BY);
    }

    /**
     * The showUnrestricted argument is sent as the restricted flag.
     */
    public JSONArray getAll(CommonInfo obj, boolean showUnrestricted, boolean showAdult, int maxPageSize, boolean groupByEnabled) throws EdgeCommException, IOException {
        String url = getChildrenUrl(obj);
        Map<String, Object> postfix = getAllPostfix(showUnrestricted, showAdult, maxPageSize, groupByEnabled);
        postfix.put(PARAM_SHOW_ADULT, showAdult);
        return getPageWithNormalizedRequests(obj, url, postfix, 0, maxPageSize);
    }

    /**
     * Splits a large request into pages of at most 50 items and asks for pages firstPage to
     * firstPage + size/50, inclusive. It stops early on an empty page or a short one. Examples:
     * size 30 gives one request of 30; size 90 gives pages 0 and 1 of 50 each, so up to 100 items;
     * size 2000 gives up to 41 pages. Later pages are appended to the array from the first page.
     */
    protected final JSONArray getPageWithNormalizedRequests(CommonInfo obj, String url,
                                                                  Map<String, Object> params, int firstPage, int size)
            throws EdgeCommException, IOException {
        int pageEndIdx = firstPage + (size / REQUEST_PAGE_SIZE);
        int fullPageSize = Math.min(size, REQUEST_PAGE_SIZE);
        JSONArray items = null;
        int lastCnt = 0;
        int page = firstPage;
        HashMap<String, Object> getParams = null;
        JSONArray next = null;
        for (; page <= pageEndIdx; page++) {
            getParams = new HashMap<>(params);
            getParams.put(PARAM_PAGE, page);
            getParams.put(PARAM_SIZE, fullPageSize);
            next = parseList(getURL(url, getParams), obj);
            lastCnt = next.length();
            if (lastCnt == 0) {
                break;
            }
            if (items != null) {
                for (int j = 0; j < lastCnt; j++) {
                    try {
                        items.put(next.get(j));
                    } catch (JSONException ignored) {
                    }
                }
            } else {
                items = next;
            }

            if (lastCnt < fullPageSize) {
                break;
            }
        }
        // No items at all gives an empty array, never null.
        if (items == null) {
            items = new JSONArray();
        }
        ItvLog.d(TAG, "%s reached end (page: %d) with (items: %d) (total items: %d). (max page index: %d)",
                obj, page, lastCnt, items.length(), pageEndIdx);

        return items;
    }

    /**
     * Posts the bulk body with 403 retry. The reply's "contents.content" can be an array or a
     * single object; a single object is wrapped in a one-item array. Any IO or JSON failure
     * becomes EdgeCommException.
     */
    private JSONArray parseBulkGet(ItvRootObject rootObj, JSONObject data) throws EdgeCommException, IOException {
        JSONArray jbrowse = null;

        URL url = getBulkGetAddress(rootObj);

        Map<String, String> headers = getPostAuthHeadersMap();

        try {
            String jsontext = data.toString();
            Communicator.HttpResponse response = post(url, headers, jsontext);

            String body = response.read();

            if (response.code == 403) {
                ItvLog.i(TAG, "bulk " + response.code);
                if (doAutoLogin(headers)) {
                    response = post(url, headers, jsontext);
                    body = response.read();
                }
            }

            if (response.code >= 400) {
                ItvLog.w(TAG, "bulk " + response.code);
                throw new EdgeCommException(response.code);
            }

            ItvLog.i(TAG, "response length " + body.getBytes().length);
            JSONObject result = new JSONObject(body);
            JSONObject jesult = result.getJSONObject("contents");
            jbrowse = jesult.optJSONArray("content");
            if (jbrowse == null) {
                jbrowse = new JSONArray();
                jbrowse.put(jesult.getJSONObject("content"));
            }

        } catch (IOException | JSONException e) {
            throw new EdgeCommException(e);
        }

        return jbrowse;
    }

    public JSONArray parseList(URL url) throws EdgeCommException {
        return parseList(url, null);
    }

    /**
     * Prefers "favoriteContent" over "content". A single object is wrapped; a missing list gives
     * an empty array, and a missing "contents" throws JSONException.
     */
    public JSONArray parseList(JSONObject response) throws JSONException {
        JSONObject contents = response.getJSONObject("contents");
        JSONArray browseArray = null;
        if (contents.has("favoriteContent")) {
            browseArray = contents.optJSONArray("favoriteContent");
        } else {
            browseArray = contents.optJSONArray("content");
        }
        if (browseArray == null) {
            browseArray = new JSONArray();
            JSONObject singleEntry = contents.optJSONObject("content");
            if (singleEntry != null) {
                browseArray.put(singleEntry);
            }
        }
        return browseArray;
    }

    /**
     * The obj argument is passed to getWithCache, so Cacheable items are read from the URL cache.
     * A malformed body gives an empty array rather than an exception; IO failures are thrown.
     */
    public JSONArray parseList(URL url, CommonInfo obj) throws EdgeCommException {

        JSONArray browseArray = null;

        try {
            Map<String, String> params = getGetAuthHeadersMap(EndPoint.Id.edge);
            String body = getJSON(url, params, obj, communicator);
            browseArray = parseList(new JSONObject(body));
        } catch (IOException e) {
            logW(e);
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            logW(e);
            browseArray = new JSONArray();
        }
        return browseArray;
    }

    /**
     * The first attempt can come from the cache. The 403 retry calls get() directly, bypassing the
     * cache, after doAutoLogin has cleared the old token from params.
     */
    public String getJSON(URL url, Map<String, String> params, Object obj, AbsUrlCommunicator communicator) throws EdgeCommException, IOException {
        String body;
        Communicator.HttpResponse response = getWithCache(url, params, obj, communicator);
        body = response.read();
        if (response.code == 403) {
            ItvLog.i(TAG, "getJSON " + response.code);
            if (doAutoLogin(params)) {
                response = get(url, params);
                body = response.read();
            }
        }
        if (response.code >= 400) {
            ItvLog.w(TAG, "getJSON " + response.code);
            throw new EdgeCommException(response.code, body);
        }
        return body;
    }

    /**
     * A null or empty URI fails with 404 without making a request.
     */
    public JSONObject parseUri(String uri) throws EdgeCommException, IOException {
        if (uri == null || uri.isEmpty())
            throw new EdgeCommException(404);
        return parseObject(getServiceAddress() + uri);
    }

    private JSONObject parseObject(String url) throws EdgeCommException, IOException {
        return parseObject(url, "content");
    }

    private JSONObject parseObject(String url, String expectedRootTag) throws EdgeCommException, IOException {
        Map<String, String> params = getGetAuthHeadersMap(EndPoint.Id.edge);
        return parseObject(url, expectedRootTag, params);
    }

    /**
     * GET with one 403 retry. Statuses of 400 or more carry the code and body in the error. The
     * body must hold the expected root tag, and a missing tag is reported as EdgeCommException.
     * The EdgeCommException thrown inside the try is not caught by the IO/JSON catch, so it
     * reaches the caller unchanged.
     */
    private JSONObject parseObject(String url, String expectedRootTag, Map<String, String> params) throws EdgeCommException, IOException {
        JSONObject contents = null;
        URL getUrl = getURL(url, null);
        try {
            Communicator.HttpResponse response = get(getUrl, params);
            String body = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "parseObject " + response.code);
                if (doAutoLogin(params)) {
                    response = get(getUrl, params);
                    body = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "parseObject response code: " + response.code);
                throw new EdgeCommException(new EdgeCommError(response.code, body));
            }
            JSONObject jesult = new JSONObject(body);
            contents = jesult.getJSONObject(expectedRootTag);
        } catch (IOException | JSONException e) {
            logW(e);
            throw new EdgeCommException(e);
        }
        return contents;
    }

    /**
     * The first request uses the no-auth path; the retry after 403 uses get(), which adds
     * authorization. An empty root tag means the whole body is a top-level JSON array.
     */
    private JSONArray parseArray(String url, String expectedRootTag, Map<String, String> params)
            throws EdgeCommException, IOException {
        JSONArray result;
        URL getUrl = getURL(url, null);
        try {
            Communicator.HttpResponse response = getAsq(getUrl, params);
            String body = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "parseObject " + response.code);
                if (doAutoLogin(params)) {
                    response = get(getUrl, params);
                    body = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "parseObject response code: " + response.code);
                throw new EdgeCommException(new EdgeCommError(response.code, body));
            }
            result = TextUtils.isEmpty(expectedRootTag)
                    ? new JSONArray(body)
                    : new JSONObject(body).getJSONArray(expectedRootTag);
        } catch (IOException | JSONException e) {
            logW(e);
            throw new EdgeCommException(e);
        }
        return result;
    }

    private static void logW(Throwable e) {
        ItvLog.w(TAG, e.toString());
    }

    /**
     * Returns the raw body. Any non-success status throws, and there is no 403 retry.
     */
    private String get(String url, Map<String, String> params)
            throws EdgeCommException, IOException {
        String contents;
        URL getUrl = getURL(url, null);
        try {
            Communicator.HttpResponse response = get(getUrl, params);
            contents = response.read();

            if (!response.isSuccess()) {
                ItvLog.w(TAG, "[getinfo(string)] response code: " + response.code);
                throw new EdgeCommException(new EdgeCommError(response.code, contents));
            }
        } catch (IOException e) {
            logW(e);
            throw new EdgeCommException(e);
        }
        return contents;
    }

    @Deprecated
    public String getThumbnail(CommonInfo info, ImageUsage usage, int height, int width) {
        return getThumbnail(info, usage, height, width, 0, 0);
    }

    /**
     * No default URL and no tags, so only the image-prefix path below can produce a result.
     */
    public String getThumbnail(CommonInfo assetInfo, ImageUsage usage,
                               int height, int width, int quality, int compression) {
        return getThumbnail(assetInfo, usage, height, width, quality, compression,
                null, Collections.<String>emptySet(), Collections.<String>emptySet());
    }

    /**
     * Builds an image URL in one of two ways. When tags are used and at least one is given, it
     * builds a resizer URL from defaultResult, a type hint and the content id. Otherwise it uses
     * the asset's own image prefix and suffix. It returns null when the asset or a matching image
     * is missing.
     */
    public String getThumbnail(CommonInfo assetInfo, ImageUsage usage,
                               int height, int width, int quality, int compression,
                               String defaultResult, Collection<String> mtags,
                               Collection<String> otags) {
        if (assetInfo == null)
            return null;

        String path = null;
        // With neither quality nor compression set, the format is left empty so the image's own
        // format is used later; otherwise PNG is asked for.
        String type = quality <= 0 && compression <= 0 ? "" : "png";

        String contentId = assetInfo.getContentId();
        String contentIdStr = assetInfo.getType().toString();

        boolean useTags = false;

        // Live TV schedules asked for with USE_TAGS are addressed by program id under the
        // "EPG_PROGRAM" hint. Other types use tags only when their object type enables them.
        if (usage.equals(ImageUsage.USE_TAGS) && isAssetLiveTV(assetInfo)) {
            contentId = RecordingsDataManager_v3.getProgramId(assetInfo);
            contentIdStr = "EPG_PROGRAM";
            useTags = true;
        } else if (useImageTags(assetInfo)) {
            useTags = true;
        }

        if (useTags && hasImageTags(mtags, otags)) {
            // defaultResult is passed as the resizer's base URL, so an empty value makes
            // makeNewImageResizerUrl return "".
            return makeNewImageResizerUrl(height, width, quality, compression,
                    defaultResult, contentIdStr, contentId, mtags, otags, type);
        }

        ItvCommonObject.Image aii = assetInfo.getImage(usage);
        if (aii != null) {
            if (TextUtils.isEmpty(type))
                type = aii.format;
            // Example: prefix "p", 200x300, quality 0, compression 0, suffix "s" and format "jpg"
            // give "p/200/300/0/0/s.jpg".
            path = aii.prefix + '/' + height
                    + '/' + width
                    + '/' + quality
                    + '/' + compression
                    + '/' + aii.suffix
                    + '.' + type;
        }
        return path;
    }

    public boolean isAssetLiveTV(CommonInfo info) {
        return info.getType() == ItvObjectType.TV_SCHEDULE;
    }

    /**
     * Builds an image resizer url from the service url, the asset and the requested size.
     */
    public static String makeNewImageResizerUrl(int h, int w, int q, int c,
                                                String url, String assetTypeHint,
                                                String assetId, Collection<String> mtags,
                                                Collection<String> otags, String type) {
        // Example: url "u", hint "EPG_PROGRAM", id "9", sizes 200/300, quality 80, compression 1,
        // type "png" and mtags [a, b] give "u/EPG_PROGRAM/9/200/300/80/1?type=png&mtags=a,b".
        if (TextUtils.isEmpty(url)) {
            ItvLog.w(TAG, "Image service URL is empty!");
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (!TextUtils.isEmpty(assetTypeHint)) {
            builder.append('/').append(assetTypeHint);
        }
        builder.append('/').append(assetId);
        builder.append('/').append(h);
        builder.append('/').append(w);
        builder.append('/').append(q);
        builder.append('/').append(c);

        // If the base already has a query, the first added parameter starts with '&'; each
        // parameter added after it does the same.
        boolean hasParams = url.contains("?");

        if (!TextUtils.isEmpty(type)) {
            addParameter(builder, hasParams, "type", Collections.singletonList(type));
            hasParams = true;
        }
        if (mtags.size() > 0) {
            addParameter(builder, hasParams, "mtags", mtags);
            hasParams = true;
        }
        if (otags.size() > 0) {
            addParameter(builder, hasParams, "otags", otags);
        }

        return builder.toString();
    }

    private static boolean useImageTags(CommonInfo itvCommonObject) {
        return itvCommonObject != null
                && itvCommonObject.getType().useImageTags();
    }

    private static boolean hasImageTags(Collection<String> mtags, Collection<String> otags) {
        return !mtags.isEmpty() || !otags.isEmpty();
    }

    /**
     * Encodes each value on its own and joins them with commas, then removes the last comma.
     * Callers pass only non-empty collections; an empty one would remove the '=' instead.
     */
    private static void addParameter(StringBuilder builder, boolean hasParams, String key,
                                     Collection<?> values) {
        builder.append(hasParams ? '&' : '?');
        builder.append(key).append('=');
        for (Object value : values) {
            builder.append(Uri.encode(String.valueOf(value))).append(',');
        }
        builder.deleteCharAt(builder.length() - 1);
    }

    private Point fixAspect(int width, int height, double aspect) {
        double curAspect = (float) width / height;
        if (curAspect < aspect) {
            height = (int) (width / aspect);
        } else {
            width = (int) (height * aspect);
        }
        return new Point(width, height);
    }

    /**
     * Adds blur=<isLandscape> with '?' or '&' depending on whether the URL already has a query. An
     * empty thumbnail returns defaultResult unchanged.
     */
    public String getThumbnailHash(CommonInfo assetInfo, ImageUsage imageUsage, int height, int width, int quality, int compression, boolean isLandscape, String defaultResult, Collection<String> mtags, Collection<String> otags) {
        String thumb = getThumbnail(assetInfo, imageUsage, height, width, quality, compression, defaultResult, mtags, otags);
        if (TextUtils.isEmpty(thumb)) {
            return defaultResult;
        }
        StringBuilder thumbnailBlurParameters = new StringBuilder();
        thumbnailBlurParameters.append(thumb).append(thumb.contains("?") ? '&' : '?')
                .append("blur=").append(String.valueOf(isLandscape));
        return thumbnailBlurParameters.toString();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Status 418 returns "{}". Below 300 returns the body; 400 or more throws with the parsed
     * server error; 3xx throws with only the code. There is no 403 retry.
     */
    public String purchase(JSONObject obj, ItvObjectType type, String coupon_code, double d) throws EdgeCommException, IOException {
        URL url = getPurchaseAddress();

        Map<String, String> header = getPostAuthHeadersMap();
        try {
            ItvLog.d(TAG, obj.toString());

            Communicator.HttpResponse response = post(url, header, obj.toString());
            int responseCode = response.code;
            String responseString = response.read();

            if (responseCode == 418) {
                return "{}";
            }

            if (responseCode < 300) {
                return responseString;
            } else if (responseCode >= 400) {
                EdgeCommError err = makeError(responseCode, responseString);
                ItvLog.w(TAG, err.toString());
                throw new EdgeCommException(err);
            } else {
                ItvLog.w(TAG, response.code + "");
                throw new EdgeCommException(response.code);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        }
    }

    public String getAsqData(String query) {

        String resultJSON = "";

        Communicator.HttpResponse response = null;

        try {
            // The query is joined straight onto the edge address and the ASQ path without
            // encoding. Any error status or IO failure returns "".
            URL url = getURL(getAddress() + ASQ_BASE_URL + query, null);
            response = getAsq(url, getAsqHeaderMap(EndPoint.Id.edge));

            if (response.code >= 400) {
                ItvLog.w(TAG, "parseList " + response.code);
                return resultJSON;
            }
            resultJSON = response.read();
        } catch (IOException e) {
            return "";
        }
        return resultJSON;
    }

    /**
     * Reads the package names listed in the assetlinks.json of the app link host.
     */
    public ArrayList<String> getPackageNamesFromAppLink(Uri appLink) {

        // Reads the Digital Asset Links file at <scheme>://<host>/.well-known/assetlinks.json and
        // collects each entry's target.package_name, trimmed. Failures are logged and give an
        // empty or partial list.
        ArrayList<String> packageNames = new ArrayList<>();
        try {

            ItvLog.d(TAG, "appLink = %s is used to generate a link for packageNames.", appLink);
            Uri linkUri = new Uri.Builder().scheme(appLink.getScheme())
                    .authority(appLink.getHost())
                    .path("/.well-known/assetlinks.json")
                    .build();
            JSONArray arr = parseArray(linkUri.toString(), "", new HashMap<>());
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    JSONObject target = obj.optJSONObject("target");
                    String packageName = target.optString("package_name");
                    if (!TextUtils.isEmpty(packageName)) {
                        ItvLog.d(TAG, "Found from %s package name = %s", linkUri, packageName);
                        packageNames.add(packageName.trim());
                    }
                }

            }
        } catch (IOException | EdgeCommException e) {
            logW(e);
        }

        ItvLog.i(TAG, "packageNames : " + packageNames.toString());
        return packageNames;
    }

    /**
     * Same request and reply handling as parseBulkGet, posted to the recording list endpoint: 403
     * retry, a 400-or-more status throws, and a single "content" object is wrapped into an array.
     */
    public JSONArray getRecordingAssetsInfo(JSONObject recList) throws MalformedURLException, EdgeCommException {
        JSONArray jbrowse = null;

        URL url = getRecordingAssetsInfoAddress();
        Map<String, String> headers = getPostAuthHeadersMap();
        Communicator.HttpResponse response = null;
        try {
            String jsontext = recList.toString();

            response = post(url, headers, jsontext);

            String body = response.read();

            if (response.code == 403) {
                ItvLog.i(TAG, "rec info " + response.code);
                if (doAutoLogin(headers)) {
                    response = post(url, headers, jsontext);
                    body = response.read();
                }
            }

            if (response.code >= 400) {
                ItvLog.w(TAG, "rec info " + response.code);
                throw new EdgeCommException(response.code);
            }

            ItvLog.i(TAG, "response length " + body.getBytes().length);
            JSONObject result = new JSONObject(body);
            JSONObject jesult = result.getJSONObject("contents");
            jbrowse = jesult.optJSONArray("content");
            if (jbrowse == null) {
                jbrowse = new JSONArray();
                jbrowse.put(jesult.getJSONObject("content"));
            }

        } catch (IOException | JSONException e) {
            throw new EdgeCommException(e);
        }
        return jbrowse;
    }

    public String getDeviceName() {
        return deviceData == null ? "" : deviceData.getDeviceName();
    }

    /**
     * Reuses a vuid already stored on sessionResult. Otherwise it posts the device id and cast
     * device id, reads "device.vuId" and stores it on sessionResult for later calls.
     */
    public String getDeviceVuId(String castDeviceId) throws IOException, JSONException {
        String vuid = sessionResult.getVuid();
        if (!TextUtils.isEmpty(vuid)) {
            ItvLog.d(TAG, "getDeviceVuid(): reuse %s", vuid);
            return vuid;
        }
        JSONObject jsonBody = new JSONObject();
        Map<String, String> header = getPostAuthHeadersMap();
        URL url = getURL(getServiceAddress() + GET_DEVICE_VUID, null);

        jsonBody.put("deviceId", sessionDataManager.getDeviceId());
        jsonBody.put("castDeviceId", castDeviceId);

        // only the header names are logged, the values carry the session token
        ItvLog.d(TAG, String.format("getDeviceVuid() sent (url: %s), (headers: %s), (jsonBody: %s)",
                url, header.keySet(), jsonBody));
        Communicator.HttpResponse httpResponse = post(url, header, jsonBody.toString());
        String response = httpResponse.read();
        JSONObject object = new JSONObject(response).getJSONObject("device");
        vuid = object.getString("vuId");
        ItvLog.d(TAG, "getDeviceVuid(): %s", vuid);
        sessionResult.setVuid(vuid);

        return vuid;

    }

    /**
     * Fixed query: no filters, page 0, unrestricted, size 0 and no cache parser.
     */
    public Promise<VodFilterResult> getAvailableFiltersPromise(final boolean showAdultFilters) {
        return mBus.network.makePromise(new Callable<Promise<VodFilterResult>>() {
            @Override
            public Promise<VodFilterResult> call() throws Exception {
                VodFilterResult vfr = getVodFilterResult(null, 0, false, 0, null, showAdultFilters);
                return Promise.forValue(vfr);
            }
        });
    }

    /**
     * The cache is used only when parser is Cacheable. A 403 triggers auto-login and a second
     * request; a new header map is built for it, so it carries the new token. Any status other
     * than 200 throws, and the "result" object is parsed together with the asked-for size.
     */
    public VodFilterResult getVodFilterResult(List<VodFilterItem> filters, int page, boolean restrictionFilterApplied, int size,
                                              Cacheable parser, boolean showAdultFilters) throws IOException, EdgeCommException, JSONException {
        URL url = getVodFiltersAddress(page, restrictionFilterApplied, size, filters, showAdultFilters);
        Communicator.HttpResponse response = getWithCache(url, getPostAuthHeadersMap(), parser, communicator);

        ItvLog.d(TAG, "Got " + response.code + " while getting vod filters result - " + url.toString());
        if (response.code == 403) {
            if (doAutoLogin()) {
                response = getWithCache(url, getPostAuthHeadersMap(), parser, communicator);
            }
        }
        if (response.code != 200) {
            throw new EdgeCommException(response.code);
        }
        String body = response.read();
        JSONObject jsonObject = new JSONObject(body);
        return new VodFilterResult(jsonObject.getJSONObject("result"), size);
    }

    public Promise<BingeObject> createBingePromise(final Playable playable, final boolean includeLocked) {
        return mBus.network.makePromise(new Callable<Promise<BingeObject>>() {
            @Override
            public Promise<BingeObject> call() throws Exception {
                // The reply's "contents" object becomes the BingeObject; a missing key fails the
                // promise.
                JSONObject root = getBingeJSON(playable.getContentId(), includeLocked, playable.getType());
                BingeObject bingeObject = new BingeObject(root.getJSONObject("contents"));
                return Promise.forValue(bingeObject);
            }
        });
    }

    private JSONObject getBingeJSON(String contentId, boolean includeLocked, ItvObjectType contentType) throws Exception {
        URL url = getURL(getServiceAddress() + BINGE, getBingePostfix(contentId, includeLocked, contentType));
        Communicator.HttpResponse response = get(url, getGetAuthHeadersMap(EndPoint.Id.edge));
        if (response.code >= 400) {
            ItvLog.w(TAG, "parseList " + response.code);
            throw new EdgeCommException(response.code);
        }
        String body = response.read();
        return new JSONObject(body);
    }

    /**
     * includeLocked is sent as the restricted flag, adult content is never asked for, and the
     * content type enum is written through String.valueOf.
     */
    private Map<String, Object> getBingePostfix(String contentId, boolean includeLocked, ItvObjectType contentType) {
        Map<String, Object> getParams = getRestrictionPostfixParams(includeLocked, false);
        getParams.put(PARAM_CONTENT_ID, contentId);
        getParams.put(PARAM_CONTENT_TYPE, contentType);

        return getParams;
    }

    /**
     * Swaps a container for something playable. A channel becomes its current program when the EPG
     * has one. A season recording becomes the details of its suggested episode, linked back to the
     * season. Exceptions are logged, and the value reached so far is returned.
     */
    private CommonInfo resolveChild(CommonInfo resolvedObject) {
        CommonInfo childObject;
        try {
            if (resolvedObject instanceof TvChannel) {
                EpgDataManager epg = mSession.getEpg();
                if (epg != null) {
                    childObject = epg.getCurrentProgram((TvChannel) resolvedObject);
                    if (childObject != null) {
                        resolvedObject = childObject;
                    }
                }
            } else if (resolvedObject instanceof SeasonRecording) {
                SeasonRecording seasonRecording = (SeasonRecording) resolvedObject;
                resolvedObject = getInfo(seasonRecording.getSuggestedEpisode());
                ((SingleRecording) resolvedObject).setParentSeason(seasonRecording);
            }
        } catch (Exception e) {
            ItvLog.d(TAG, "Unable to resolve child.", e);
        }
        return resolvedObject;
    }

    /**
     *
     * @param object incomplete object, to obtain complete, use with caution
     * @return full details object
     */
    public CommonInfo getInfo(CommonInfo object) throws InstantiationException, EdgeCommException, IOException {
        // Skips the request when the object already carries final details and is not a TV asset
        // that has already started. For example, a TV asset whose start time is in the past is
        // fetched again, while one starting later is returned as is.
        if (hasDetails(object) && useTvAssetCache(object)) {
            return object;
        }

        RecordingsDataManager_v3 rs3 = ItvSession.getInstance().getRecordings_v3();
        CommonInfo resultObject = null;
        // The type's own data manager performs the fetch; the branches below then finish the
        // result by type.
        resultObject = object.getType().getDefaultDataManager().get(object);
        if ((resultObject instanceof ItvVodSeriesObject) || (resultObject instanceof ItvVodSeasonObject)) {
            ItvParentObject parentObject = (ItvParentObject) resultObject;
            try {
                // VOD series and seasons wait up to 5 seconds for their first paging result; a
                // timeout or failure becomes EdgeCommException.
                new SyncAdapter<>(parentObject.getPagingPromise()).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw new EdgeCommException(e);
            }
        } else if (resultObject instanceof SeasonRecording) {
            SeasonRecording resolveSeason = (SeasonRecording) resultObject;
            // Fresh season data keeps the common info, series id and suggested episode index of
            // the season passed in. Without one, it borrows the common info of its first
            // recording.
            if (object instanceof SeasonRecording) {
                SeasonRecording resolveSeason2 = (SeasonRecording) object;
                resolveSeason.setCommonInfo(resolveSeason2.getCommonInfoUnit());
                resolveSeason.setSeriesId(resolveSeason2.getSeriesId());
                resolveSeason.setSuggestedEpisodeIdx(resolveSeason2.getSuggestedEpisodeIdx());
            } else {
                if (resolveSeason.getRecordings().size() > 0) {
                    resolveSeason.setCommonInfo(resolveSeason.getRecordings().get(0).getCommonInfoUnit());
                }
            }
        } else if (resultObject instanceof SingleRecording) {
            SingleRecording result = (SingleRecording) resultObject;
            if (object instanceof SingleRecording) {
                SingleRecording object1 = (SingleRecording) object;
                result.setCommonInfo(object1.getCommonInfoUnit());
                SeasonRecording parentSeason = object1.getParentSeason();
                // The parent season's recording list is updated only on non-mobile devices, but
                // the link to the parent is set in every case.
                if (parentSeason != null && !mSession.isMobileDevice()) {
                    parentSeason.updateRecordingsList(result);
                }
                result.setParentSeason(parentSeason);
            }
            // Recordings without playback resources ask the recordings manager, waiting up to 1
            // second. If the answer is null, the recordings are invalidated and asked for once
            // more.
            if (result.getMultiplePlayableResources() == null || result.getMultiplePlayableResources().size() == 0) {
                try {
                    RecordingsDataManager_v3.PastRecordChunk recordChunk = (RecordingsDataManager_v3.PastRecordChunk)
                            new SyncAdapter<>(rs3.getRecordingAsset(result.getSrsRecordTaskId())).get(1, TimeUnit.SECONDS);
                    if (recordChunk == null) {
                        rs3.invalidateRecordings();
                        recordChunk = (RecordingsDataManager_v3.PastRecordChunk)
                                new SyncAdapter<>(rs3.getRecordingAsset(result.getSrsRecordTaskId())).get(1, TimeUnit.SECONDS);
                    }
                    if (recordChunk != null) {
                        result.getMultiplePlayableResources().addAll(recordChunk.getMultiplePlayableResources());
                    }
                }
                catch (ExecutionException | InterruptedException | TimeoutException e) {
                    ItvLog.w(TAG, "Can't get recording playback resources from RSv3", e);
                }
            }
        }

        // Schedule browse items keep their identity and carry the fetched details; any other
        // object is replaced by the fetched one.
        if (object instanceof ScheduleBrowse) {
            ((ScheduleBrowse) object).setDetails(resultObject);
        } else {
            object = resultObject;
        }

        return object;
    }

    /**
     * Non-TV assets can always use the data they already have; TV assets can use it only while
     * their start time is still in the future.
     */
    private boolean useTvAssetCache(CommonInfo object) {
        boolean result = true;
        if (object instanceof ItvTvAssetObject) {
            ItvTvAssetObject objectToCheck = (ItvTvAssetObject) object;
            result = objectToCheck.getStartDateTime() > System.currentTimeMillis();
        }
        return result;
    }

    public Promise<CommonInfo> promiseGetInfo(final CommonInfo itvObject) {
        Promise<CommonInfo> promise = mBus.network.makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                return Promise.forValue(getInfo(itvObject));
            }
        });
        promise.setTag("getInfo:" + itvObject);
        return promise;
    }

    /**
     * Types that resolveSearchResult accepts as they are, without fetching details first.
     */
    private static final Class[] SEARCH_RESULT_CLASSES = new Class[]{
            TvSeason.class,
            ItvTvMovieObject.class,
            TvProgram.class,
            VodAsset.class,
            ItvVodSeriesObject.class,
            TvAsset.class,
            TvChannel.class
    };

    /**
     * Types already counted as fully detailed; getInfo returns them without a request, subject to
     * the TV asset start-time rule.
     */
    private static final Class[] FINAL_DETAILS_CLASSES = new Class[]{
            ItvTvAssetObject.class,
            SeasonRecordingDetails.class,
            TvSeason.class,
            ItvTvMovieDetailsObject.class,
            ItvTvShowObject.class,
            TvChannel.class,
            ItvSeriesObject.class,
            ItvVodSeriesObject.class,
            ItvSmartHighlightObject.class
    };

    public static boolean isSearchResult(CommonInfo object) {
        return isAssignable(object, SEARCH_RESULT_CLASSES);
    }

    private static boolean hasDetails(CommonInfo object) {
        boolean has = isAssignable(object, FINAL_DETAILS_CLASSES);
        if (!has) {
            if (object instanceof ScheduleBrowse && ((ScheduleBrowse) object).getDetails() != null) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Matches when the object's class is the listed class or a subclass or implementer of it.
     */
    private static boolean isAssignable(CommonInfo object, Class<?>[] targetClasses) {
        Class<?> klass = object.getClass();
        boolean found = false;
        for (Class<?> fc : targetClasses) {
            if (fc.isAssignableFrom(klass)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public Promise<CommonInfo> createPlaybackDetailsPromise(CommonInfo info) {
        return createPresentInfoPromise(info);
    }

    public Promise<VideoDetails> createPresentDetailsPromise(CommonInfo info) {
        return createPresentDetailsPromise(info, null);
    }

    /**
     * Unwraps the details held by a schedule browse item and casts the result to VideoDetails; a
     * result of another type fails the promise with ClassCastException.
     */
    public Promise<VideoDetails> createPresentDetailsPromise(CommonInfo source, CommonInfo currentAsset) {
        return createPresentInfoPromise(source, currentAsset)
                .then(new Functions.F1<VideoDetails, CommonInfo>() {
                    @Override
                    public VideoDetails apply(CommonInfo value) {
                        if (value instanceof ScheduleBrowse) {
                            value = ((ScheduleBrowse) value).getDetails();
                        }
                        return (VideoDetails) value;
                    }
                });
    }

    public Promise<CommonInfo> getDetailsPromise(final CommonInfo commonInfo) {
        return mBus.network.makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                // Fetches by URI through AbsDataManager, with this manager as the network source.
                return Promise.forValue(AbsDataManager.get(commonInfo.getUri(), ItvEdgeManager.this));
            }
        });
    }

    public Promise<CommonInfo> createPresentInfoPromise(final CommonInfo startInfo) {
        return createPresentInfoPromise(startInfo, null);
    }

    /**
     * Loads the details of the given item together with its VOD series and season, if any.
     *
     * @param startInfo    item used to show its details screen
     * @param currentAsset current details playing right now
     * @return PipeLine promise
     */
    public Promise<CommonInfo> createPresentInfoPromise(final CommonInfo startInfo,
                                                        final CommonInfo currentAsset) {
        // Builds three linked promises, series then season then episode, and combines them. The
        // episode's details are the result; for VOD assets its season and series are attached.
        // Known objects are used directly and only missing parts are fetched.
        ItvVodAssetObject vodAsset = null;
        Promise<ItvVodSeriesObject> vodSeriesPromise = null;

        if (startInfo instanceof ItvVodAssetObject) {
            vodAsset = (ItvVodAssetObject) startInfo;
            ItvVodSeriesObject series = vodAsset.getSeries();
            if (series != null) {
                vodSeriesPromise = Promise.forValue(series);
            } else {
                String seriesUri = vodAsset.getSeriesUri();
                if (!TextUtils.isEmpty(seriesUri)) {
                    vodSeriesPromise = Promise.forValue(new ItvVodSeriesObject(seriesUri));
                }
            }
        } else if (startInfo.getType() == ItvObjectType.VOD_SERIES) {
            if (startInfo instanceof ItvVodSeriesObject) {
                vodSeriesPromise = Promise.forValue((ItvVodSeriesObject) startInfo);
            } else {
                vodSeriesPromise = (Promise) promiseGetInfo(startInfo);
            }
        }

        if (vodSeriesPromise == null) {
            // non-vod by default
            vodSeriesPromise = Promise.forValue(null);
        }

        final ItvVodAssetObject suggestedVod = vodAsset;
        // Runs the series' paging promise, after checkInvalidate, so its season list is loaded
        // before the season step reads it.
        final Promise<ItvVodSeriesObject> seriesPromise = vodSeriesPromise.also(new Functions.F1<Promise<ItvVodSeriesObject>, ItvVodSeriesObject>() {
            @Override
            public Promise<ItvVodSeriesObject> apply(ItvVodSeriesObject series) {
                if (series != null) {
                    PagerPromise<List<CommonInfo>> pagingPromise = series.getPagingPromise();
                    pagingPromise.checkInvalidate();
                    return pagingPromise.then(new Functions.F1<ItvVodSeriesObject, List<CommonInfo>>() {
                        @Override
                        public ItvVodSeriesObject apply(List<CommonInfo> value) {
                            return series;
                        }
                    });
                } else {
                    return Promise.forValue(null);
                }
            }
        });

        Promise<ItvVodSeasonObject> vodSeasonPromise = null;
        // A season already attached to the asset is used without asking the series.
        if (vodAsset != null && vodAsset.getSeason() != null) {
            vodSeasonPromise = Promise.forValue(vodAsset.getSeason());
        }

        if (vodSeasonPromise == null) {
            vodSeasonPromise = seriesPromise.also(new Functions.F1<Promise<ItvVodSeasonObject>, ItvVodSeriesObject>() {
                @Override
                public Promise<ItvVodSeasonObject> apply(ItvVodSeriesObject vodSeries) {
                    if (vodSeries != null) {
                        // Prefers the season holding the asset, then the series' suggested season.
                        // Only the upper bound is checked before indexing, and an index past the
                        // end gives a null season.
                        int vodSeasonIdx = -1;
                        if (suggestedVod != null) {
                            vodSeasonIdx = ListUtils.indexOfUri(vodSeries.getSeasonsList(), suggestedVod.getSeasonUri());
                        }
                        if (vodSeasonIdx == -1) {
                            vodSeasonIdx = vodSeries.getSuggestedSeasonIdx();
                        }
                        if (vodSeasonIdx < vodSeries.getSeasonsList().size()) {
                            final ItvVodSeasonObject season = (ItvVodSeasonObject) vodSeries.getSeasonsList().get(vodSeasonIdx);
                            final PagerPromise<List<CommonInfo>> pagingPromise = season.getPagingPromise();
                            pagingPromise.checkInvalidate();

                            return pagingPromise.then((Functions.F1<ItvVodSeasonObject, List<CommonInfo>>) value -> {
                                // When fewer episodes are loaded than the suggested offset, paging
                                // starts at the page holding the suggested episode. For example,
                                // index 120 with a page size of 50 starts at page 2.
                                if (value.size() < season.getSuggestedEpisodeCurrentOffset()) {
                                    int pageIndex = season.getSuggestedEpisodeIdx() / pagingPromise.getPageSize();
                                    ItvLog.d(TAG, "%s.setInitialPage (page: %d) (season.suggIdx: %d) (pageSize: %d)",
                                            pagingPromise.getTag(), pageIndex, season.getSuggestedEpisodeIdx(), pagingPromise.getPageSize());
                                    pagingPromise.setInitialPageIndex(pageIndex);
                                }
                                return season;
                            });
                        }
                    }
                    return Promise.forValue(null);
                }
            });
        }

        Promise<CommonInfo> episodePromise = null;

        // A TV asset that already holds season details reuses them instead of fetching an episode.
        if (currentAsset instanceof ItvTvAssetObject) {
            ItvTvAssetObject tvAsset = (ItvTvAssetObject) currentAsset;
            if (tvAsset.getSeasonDetails() != null) {
                episodePromise = Promise.forValue(tvAsset.getSeasonDetails());
            }
        }

        final VodAsset suggestedAsset = vodAsset;
        if (episodePromise == null) {
            episodePromise = vodSeasonPromise.also(new Functions.F1<Promise<CommonInfo>, ItvVodSeasonObject>() {
                @Override
                public Promise<CommonInfo> apply(ItvVodSeasonObject value) {
                    int episodeIdx;
                    if (value != null) {
                        // Clamps the suggested offset to the last episode; for example, offset 7
                        // with 5 episodes gives index 4. An empty list gives -1 and moves on to
                        // the next fallback.
                        episodeIdx = Math.min(value.getEpisodeList().size() - 1, value.getSuggestedEpisodeCurrentOffset());
                    } else {
                        episodeIdx = -1;
                    }
                    // Order of choice: the VOD asset that was passed in, then the season's
                    // suggested episode, then startInfo itself.
                    CommonInfo suggestedEpisode = suggestedAsset;
                    if (suggestedEpisode == null && episodeIdx >= 0) {
                        ItvVodSeasonObject season = value;
                        suggestedEpisode = (CommonInfo) season.getEpisodeList().get(episodeIdx);
                    }
                    if (suggestedEpisode == null) {
                        suggestedEpisode = startInfo;
                    }
                    return promiseGetInfo(suggestedEpisode)
                            .then(getNetwork(), new Functions.F1<CommonInfo, CommonInfo>() {
                                @Override
                                public CommonInfo apply(CommonInfo value) {
                                    // fetch the trailer object once the details are loaded
                                    if (value instanceof ItvVodAssetObject && ((ItvVodAssetObject) value).hasTrailer()) {
                                        try {
                                            VodCategoriesManager.loadTrailerObject(ItvEdgeManager.this, (ItvVodAssetObject) value, startInfo);
                                        } catch (Exception e) {
                                            ItvLog.w(TAG, "Failed to load VOD trailer", e);
                                        }
                                    }
                                    // Recordings other than season recordings get their bookmark
                                    // position from the server on servers at level 6.0 or above.
                                    if (ItvEdgeManager.getApiLevel() >= SERVER_60 &&
                                            value instanceof TvRecording && value instanceof Playable &&
                                            !(value instanceof SeasonRecording)) {
                                        TvRecording singleRecording = (TvRecording) value;
                                        ((Playable) value).setPosition(getRecordingsBookmark(singleRecording));
                                    }

                                    return resolveChild(value);
                                }
                            });
                }
            });
        }

        // The futures arrive in the order episode, season, series. If the episode failed, its
        // future is returned so the error reaches the caller; failures of season or series are
        // ignored.
        return (Promise<CommonInfo>) new PromiseGroup<>(new Functions.FN<Future<CommonInfo>, Future<Object>>() {
            @Override
            public Future<CommonInfo> apply(Future<Object>[] futures) {
                CommonInfo currentDetails;
                try {
                    currentDetails = (CommonInfo) futures[0].get();
                } catch (Exception e) {
                    return (Future<CommonInfo>) (Future) futures[0];
                }

                if (currentDetails instanceof ItvVodAssetObject) {
                    ItvVodAssetObject object = (ItvVodAssetObject) currentDetails;
                    try {
                        object.setSeason((ItvVodSeasonObject) futures[1].get());
                        object.setSeries((ItvVodSeriesObject) futures[2].get());
                    } catch (Exception e) {}
                }
                if (currentDetails instanceof ItvTvSeasonObject) {
                    if (currentAsset instanceof ItvTvAssetObject) {
                        ItvTvAssetObject tvAsset = (ItvTvAssetObject) currentAsset;
                        // Stores the loaded season on the currently playing TV asset, so a later
                        // call with that asset skips the fetch.
                        tvAsset.setSeasonDetails((ItvTvSeasonObject) currentDetails);
                    }
                }
                return new Present<>(currentDetails);
            }
        }, Promise.upcast(episodePromise), Promise.upcast(vodSeasonPromise), Promise.upcast(seriesPromise));
    }

    /**
     * Loads full details first so the source list is complete before choosing.
     */
    private TvProgram resolveTvSource(MultipleAvailableSources obj, long time)
            throws EdgeCommException, IOException, InstantiationException {
        MultipleSources asset = (MultipleSources) getInfo((CommonInfo) obj);
        return resolveTvSource(asset, time);
    }

    /**
     * Returns the first source that is running now. Otherwise it returns the first with catch-up
     * at the given time, and otherwise the first source. With no sources it returns null.
     */
    private TvProgram resolveTvSource(MultipleSources asset, long time) {
        TvProgram inactiveProg = null;
        for (TvProgram prog : asset.getSources()) {
            if (prog.isCurrentlyRunning()) {
                return prog;
            } else if (inactiveProg == null && prog.isCatchupEnabled(time)) {
                inactiveProg = prog;
            }
        }
        if (inactiveProg == null) {
            if (asset.getSources().length > 0) {
                inactiveProg = asset.getSources()[0];
            }
        }
        return inactiveProg;
    }

    /**
     * Tries the episode running at the given time, then the first episode; if neither gives a
     * source, the season itself is returned.
     */
    private CommonInfo resolveTvSeason(TvSeason seasonObj, long time)
            throws EdgeCommException, IOException, InstantiationException {
        EpisodeItem[] items = seasonObj.getEpisodes();
        EpisodeItem targetEpisode = PlaybackUtils.getCurrentlyRunningEpisode(seasonObj, time);
        if (targetEpisode != null) {
            TvProgram source = resolveTvSource(targetEpisode, time);
            if (source != null) {
                return source;
            }
        }
        if (items.length > 0) {
            TvProgram source = resolveTvSource(items[0], time);
            if (source != null) {
                return source;
            }
        }
        return (CommonInfo) seasonObj;
    }

    public CommonInfo resolveSearchResult(CommonInfo searchResult, boolean allowSeriesExpand)
            throws EdgeCommException, IOException, InstantiationException {
        // resolve search result until it is ready to play
        CommonInfo obj = null;
        // Objects that are not search-result types are fetched first, so the checks below see full
        // details.
        if (!isSearchResult(searchResult)) {
            searchResult = getInfo(searchResult);
        }
        // A VOD series becomes its suggested episode's details through the present-info chain; on
        // failure the series itself is returned.
        if (allowSeriesExpand && searchResult instanceof ItvVodSeriesObject) {
            try {
                obj = SyncAdapter.valueForPromise(createPresentInfoPromise(searchResult));
            } catch (Exception e) {
                obj = searchResult;
                return obj;
            }
        } else if (searchResult instanceof ItvTvMovieObject) {
            // A TV movie is loaded, then its best source is chosen and loaded in turn. If the
            // source step fails, the loaded movie is returned.
            CommonInfo movieObject = null;
            try {
                movieObject = SyncAdapter.valueForPromise(createPresentInfoPromise(searchResult));
            } catch (Exception e) {
                obj = searchResult;
                return obj;
            }
            try {
                TvProgram program = resolveTvSource((MultipleSources) movieObject, System.currentTimeMillis());
                obj = SyncAdapter.valueForPromise(createPresentInfoPromise(program));
            } catch (Exception e) {
                obj = movieObject;
            }
        } else {
            obj = searchResult;
        }
        return obj;
    }

    public CommonInfo resolveSearch(CommonInfo searchResult) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo obj = null;
        // resolve search result until it is ready to play
        obj = resolveSearchResult(searchResult, true);
        // After the search result is expanded, seasons and items with several sources are narrowed
        // to one program based on the current time.
        long time = System.currentTimeMillis();
        if (obj instanceof TvSeason) {
            obj = resolveTvSeason((TvSeason) obj, time);
        } else if (obj instanceof MultipleSources) {
            TvProgram source = resolveTvSource((MultipleSources) obj, time);
            if (source != null) {
                obj = source;
            }
        }
        return obj;
    }

    public Promise<CommonInfo> promiseResolveSearch(final CommonInfo searchResult) {
        Promise<CommonInfo> promise = getNetwork().makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                return Promise.forValue(resolveSearch(searchResult));
            }
        });
        promise.setTag("promiseResolveSearch:'" + searchResult.getTitle() + "'");
        return promise;
    }


    public long getVodBookmarkTime() {
        return lastBookmarkTime;
    }

    public long getWatchListTime() {
        return lastWatchListTime;
    }

    /**
     * Timestamps that other parts read to tell whether a list changed since they last loaded it.
     */
    public void setVodBookmarkTimeNow() {
        lastBookmarkTime = System.currentTimeMillis();
    }

    /**
     * Stamps the time at once and again 2 seconds later on the UI thread, when it also asks the
     * STB manager to resync VOD favorites. An InstantiationException from the manager is ignored.
     */
    public void setWatchListTimeNow() {
        lastWatchListTime = System.currentTimeMillis();
        mSession.postOnUIThread(() -> {
            lastWatchListTime = System.currentTimeMillis();
            try {
                StbManager.getInstance().sendResync(StbManager.ResyncCommand
                        .Type.VOD_FAVORITES, 0);
            } catch (InstantiationException e) {
                // Do nothing
            }
        }, 2000L);
    }

    public long getCuTVBookmarkTime() {
        return lastCuTVBookmarkTime;
    }

    public void setCuTVBookmarkTimeNow() {
        lastCuTVBookmarkTime = System.currentTimeMillis();
    }

    public String getNextPageUrl(String url, boolean restricted, int page, int size, String searchText, String getFilters) {
        // Adult content is asked for whenever the request is unrestricted; the session's adult
        // setting still applies in getRestrictionPostfixParams.
        boolean showAdult = !restricted;
        return getNextPageUrl(url, restricted, page, size, showAdult, false, searchText, getFilters);
    }

    /**
     * An empty URL throws IllegalArgumentException. Group-by follows the server level, and the
     * result goes through getURLString, so parental and season parameters can be added as well.
     */
    public String getNextPageUrl(String url, boolean restricted, int page, int size, boolean showAdult, boolean showPlaybackResources, String searchText, String getFilters) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Url is empty: " + url);
        }
        Map<String, Object> getParams = getPagingPostfixWithParams(page, restricted, size, DEFAULT_GROUP_BY, showAdult, showPlaybackResources, searchText, getFilters);
        return getURLString(url, getParams);
    }

    public String getNextPageUrl(CommonInfo obj, boolean restricted, int page, int size, String searchText, String getFilters) {
        return getNextPageUrl(getServiceAddress() + obj.getUri(), restricted, page, size, searchText, getFilters);
    }

    public Promise<JSONObject> generateTokenPromise() {
        return mBus.network.makePromise(new Callable<Promise<JSONObject>>() {
            @Override
            public Promise<JSONObject> call() throws Exception {
                return Promise.forValue(getToken());
            }
        });
    }

    public DeviceFollowData getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(DeviceFollowData deviceData) {
        this.deviceData = deviceData;
    }

    /**
     * An existing "restricted=" anywhere in the URL blocks adding it again; otherwise any of the
     * listed path fragments turns it on.
     */
    private static boolean shouldAddRestricted(String url) {
        if (QUERY_RESTRICTED.matcher(url).find()) {
            return false;
        }

        for (Pattern p : MATCH_ADD_RESTRICTED) {
            if (p.matcher(url).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Program chain: load the program and store it as the asset; load its season, or else its
     * metadata object; for a season, store it and load the episode whose content id equals the
     * program id; store that episode's sources, or an empty list; then update bookmarks.
     */
    public Promise<TvInfoBundleObject> createBrowseProgramPromise(final TvInfoBundleObject bundleObject, CommonInfo object) {
        return createPresentDetailsPromise(object)
                .also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
                    @Override
                    public Promise<VideoDetails> apply(VideoDetails value) {
                        bundleObject.setAsset(value);
                        TvAsset ta = (TvAsset) value;
                        CommonInfo newValue = ta.getSeasonObject();
                        if (newValue == null) {
                            // fall back to the metadata object
                            newValue = ta.getMetadataObject();
                        }
                        return createPresentDetailsPromise(newValue);
                    }
                })
                .also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
                    @Override
                    public Promise<VideoDetails> apply(VideoDetails value) {
                        if (value.getType() == ItvObjectType.SEASON) {
                            bundleObject.setSeason(value);

                            List<EpisodeItem> episodes = Arrays.asList(((TvSeason) bundleObject.getSeason()).getEpisodes());

                            String programId = ((TvAsset) bundleObject.getAsset()).getTvAssetUnit().getProgramId();
                            Promise<VideoDetails> promise = null;
                            for (EpisodeItem item : episodes) {
                                if (item.getContentId().equals(programId)) {
                                    promise =  createPresentDetailsPromise(item);
                                    break;
                                }
                            }

                            return promise;
                        }
                        return Promise.forValue(value);
                    }
                })
                .also(new Functions.F1<Promise<TvInfoBundleObject>, VideoDetails>() {
                    @Override
                    public Promise<TvInfoBundleObject> apply(VideoDetails value) {
                        if (value != null) {

                            bundleObject.setSourceList(Arrays.asList(((MultipleSources) value).getSources()));

                        } else {
                            bundleObject.setSourceList(new ArrayList<ItvSourcedProgramObject>());
                        }
                        return createGetLiveSeasonBookmarksPromise(bundleObject);
                    }
                });
    }

    /**
     * Search chain: for a season, store it and load the selected episode, using position 0 when
     * none is selected; store its sources and load the best one, or the first source on failure;
     * store it as the asset; then update bookmarks.
     */
    public Promise<TvInfoBundleObject> createBrowseSearchPromise(final TvInfoBundleObject bundleObject, CommonInfo object) {
        return createPresentDetailsPromise(object)
                .also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
                    @Override
                    public Promise<VideoDetails> apply(VideoDetails value) {
                        if (value.getType() == ItvObjectType.SEASON) {
                            bundleObject.setSeason(value);

                            List<EpisodeItem> episodes = Arrays.asList(((TvSeason) bundleObject.getSeason()).getEpisodes());
                            final int currentPosition = Math.max(0, UIUtils.getSelectedEpisodePositionLive(null, episodes));

                            return createPresentDetailsPromise(episodes.get(currentPosition));
                        }
                        return Promise.forValue(value);
                    }
                })
                .also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
                    @Override
                    public Promise<VideoDetails> apply(VideoDetails value) {
                        bundleObject.setSourceList(Arrays.asList(((MultipleSources) value).getSources()));

                        CommonInfo asset = null;
                        try {
                            asset = resolveTvSource((MultipleSources) value, System.currentTimeMillis());
                        } catch (Exception e) {
                            asset = bundleObject.getSourceList().get(0);
                        }
                        return createPresentDetailsPromise(asset);
                    }
                })
                .also(new Functions.F1<Promise<TvInfoBundleObject>, VideoDetails>() {
                    @Override
                    public Promise<TvInfoBundleObject> apply(VideoDetails value) {
                        bundleObject.setAsset(value);
                        return createGetLiveSeasonBookmarksPromise(bundleObject);
                    }
                });
    }

    /**
     * Episode chain: load the episode and store its sources, then load the source whose channel
     * and start time match the episode's main source, or else the first source. The result is
     * stored as the asset, and bookmarks are not updated.
     */
    public Promise<TvInfoBundleObject> createEpisodePromise(final TvInfoBundleObject bundleObject, CommonInfo object) {
        return createPresentDetailsPromise(object)
                .also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
                    @Override
                    public Promise<VideoDetails> apply(VideoDetails value) {
                        bundleObject.setSourceList(Arrays.asList(((MultipleSources) value).getSources()));
                        Promise<VideoDetails> promise = null;
                        for (ItvSourcedProgramObject currentSource : bundleObject.getSourceList()) {
                            if (currentSource.getChannelId() == ((ItvTvEpisodeItemObject) object).getMainSource().getChannelId() &&
                                    currentSource.getStartDateTime() == ((ItvTvEpisodeItemObject) object).getMainSource().getStartDateTime()) {
                                promise = createPresentDetailsPromise(currentSource);
                                break;
                            }
                        }
                        // no source matches the episode, fall back to the first source
                        if (promise == null) {
                            promise =  createPresentDetailsPromise(bundleObject.getSourceList().get(0));
                        }
                        return promise;
                    }
                })
                .also(new Functions.F1<Promise<TvInfoBundleObject>, VideoDetails>() {
                    @Override
                    public Promise<TvInfoBundleObject> apply(VideoDetails value) {
                        bundleObject.setAsset(value);
                        return Promise.forValue(bundleObject);
                    }
                });
    }

    private Promise<TvInfoBundleObject> createGetLiveSeasonBookmarksPromise(final TvInfoBundleObject bundleObject) {
        return mBus.network.makePromise(new Callable<Promise<TvInfoBundleObject>>() {
            @Override
            public Promise<TvInfoBundleObject> call() {
                if (bundleObject.getSeason() != null && apiLevel >= SERVER_10570) {
                    updateLiveSeason(((ItvTvSeasonObject) bundleObject.getSeason()));
                    return Promise.forValue(bundleObject);
                } else {
                    return Promise.forValue(bundleObject);
                }
            }
        });
    }

    /**
     * The season is returned whether or not its bookmarks were refreshed.
     */
    public Promise<VideoDetails> createGetLiveSeasonBookmarksPromise(final ItvTvSeasonObject seasonObject) {
        return mBus.network.makePromise(new Callable<Promise<VideoDetails>>() {
            @Override
            public Promise<VideoDetails> call() {
                if (apiLevel >= SERVER_10570) {
                    updateLiveSeason(seasonObject);
                    return Promise.forValue((VideoDetails) seasonObject);
                } else {
                    return Promise.forValue((VideoDetails) seasonObject);
                }
            }
        });
    }

    /**
     * Posts one {contentId, contentType:"TV_SCHEDULE"} entry per episode's main source. Only a 200
     * reply is applied; every failure is logged and swallowed, leaving the positions as they were.
     */
    private void updateLiveSeason(ItvTvSeasonObject seasonObject) {
        try {
            JSONObject requestJsonObject = getLiveBookmarkListJson(seasonObject.getEpisodes());
            Communicator.HttpResponse response = post(getBookmarkListAddress(), getPostAuthHeadersMap(),
                    requestJsonObject.toString());
            if (response.code == 200) {
                try {
                    JSONObject jesult = new JSONObject(response.read());
                    updateLiveSeasonBookmarks(seasonObject, jesult);
                } catch (Exception ex) {
                    ItvLog.d(TAG, "Can't parse bookmark list", ex);
                }
            }
        } catch (Exception ex) {
            ItvLog.d(TAG, "Can't parse bookmark list", ex);
        }
    }

    private JSONObject getLiveBookmarkListJson(EpisodeItem[] episodes) throws JSONException {
        JSONArray contents = new JSONArray();
        for (EpisodeItem item : episodes) {
            contents.put(getBookmarkJson(item.getMainSource().getContentId(), "TV_SCHEDULE"));
        }

        JSONObject jsonContents = new JSONObject();
        jsonContents.put("contents", contents);
        return jsonContents;
    }

    /**
     * For each episode, the first reply entry with the same contentId sets its bookmark position;
     * missing positions become 0 through optInt.
     */
    private void updateLiveSeasonBookmarks(ItvTvSeasonObject seasonObject, JSONObject jesult) throws JSONException {
        JSONArray contents = jesult.getJSONArray("contents");
        for (EpisodeItem item : seasonObject.getEpisodes()) {
            for (int i = 0; i < contents.length(); i++) {
                if (item.getMainSource().getContentId().equals(((JSONObject) contents.get(i)).optString("contentId"))) {
                    item.getMainSource().setBookmarkPosition(((JSONObject) contents.get(i)).optInt("bookmarkPosition"));
                    break;
                }
            }
        }
    }

    public Promise<VideoDetails> createGetRecordingBookmarksPromise(final SingleRecording seasonRecording) {
        return mBus.network.makePromise(new Callable<Promise<VideoDetails>>() {
            @Override
            public Promise<VideoDetails> call() {
                if (apiLevel >= SERVER_10570) {
                    try {
                        JSONObject requestJsonObject = getRecordingBookmarkListJson(seasonRecording.getParentSeason().getRecordings());
                        Communicator.HttpResponse response = post(getBookmarkListAddress(), getPostAuthHeadersMap(),
                                requestJsonObject.toString());
                        if (response.code == 200) {
                            try {
                                JSONObject jesult = new JSONObject(response.read());
                                updateRecordingSeasonBookmarks(seasonRecording.getParentSeason(), jesult);
                            } catch (Exception ex) {
                                ItvLog.d(TAG, "Can't parse bookmark list", ex);
                            }
                        }
                    } catch (Exception ex) {
                        ItvLog.d(TAG, "Can't parse bookmark list", ex);
                    }
                }
                return Promise.forValue((VideoDetails) seasonRecording);
            }
        });
    }

    private JSONObject getRecordingBookmarkListJson(List<SingleRecording> episodes) throws JSONException {
        JSONArray contents = new JSONArray();
        for (SingleRecording item : episodes) {
            contents.put(getBookmarkJson(item.getId(), "RECORDING"));
        }

        JSONObject jsonContents = new JSONObject();
        jsonContents.put("contents", contents);
        return jsonContents;
    }

    /**
     * Same matching as for live seasons, keyed by recording id, and it sets each recording's
     * position.
     */
    private void updateRecordingSeasonBookmarks(SeasonRecording seasonRecording, JSONObject jesult) throws JSONException {
        JSONArray contents = jesult.getJSONArray("contents");
        for (SingleRecording item : seasonRecording.getRecordings()) {
            for (int i = 0; i < contents.length(); i++) {
                if (item.getId().equals(((JSONObject) contents.get(i)).optString("contentId"))) {
                    item.setPosition(((JSONObject) contents.get(i)).optInt("bookmarkPosition"));
                    break;
                }
            }
        }
    }

    private JSONObject getBookmarkJson(String contentId, String type) throws JSONException {
        JSONObject jsonContent = new JSONObject();
        jsonContent.put(PARAM_CONTENT_ID, contentId);
        jsonContent.put(PARAM_CONTENT_TYPE, type);
        return jsonContent;
    }

    private URL getBookmarkListAddress() throws MalformedURLException {
        String uri = BOOKMARKS_LIST_URL;
        return getURL(getServiceAddress() + uri, null);
    }

    public UserAccountFullInfo updateAccount(UserAccountObject userDefaults, String masterPin) throws JSONException, IOException, EdgeCommException {
        JSONObject requestJson = userDefaults.toServerJsonObject(masterPin);
        // The account JSON is built with the master PIN and posted once, without a 403 retry;
        // parseUserInfo reads the reply.
        Communicator.HttpResponse response = post(getUpdateAccountAddress(), getPostAuthHeadersMap(), requestJson.toString());
        return parseUserInfo(response);
    }

    /**
     * One 403 retry. Each attempt builds a new header map, so the retry carries the renewed token.
     */
    public UserAccountFullInfo getAccountInfo(UserAccountObject userDefaults) throws JSONException, IOException, EdgeCommException {
        Communicator.HttpResponse response = get(getGetAccountAddress(userDefaults), getGetAuthHeadersMap(EndPoint.Id.edge));
        if (response.code == 403) {
            if (doAutoLogin(getGetAuthHeadersMap(EndPoint.Id.edge))) {
                response = get(getGetAccountAddress(userDefaults), getGetAuthHeadersMap(EndPoint.Id.edge));
            }
        }
        return parseUserInfo(response);
    }

    /**
     * Returns the relative path /api/user/favorites/labels/<labelId>; a lookup failure is reported
     * as JSONException.
     */
    public String getWatchListStripeAddress() throws JSONException {
        try {
            String vfi = getVodFavoriteLabelId();
            return appendPath(WATCH_LIST, vfi);
        } catch (IOException |
                EdgeCommException e) {
            throw new JSONException("VOD Favorite label is not found");
        }
    }

    public String getWatchListAddress() {
        return appendPath(getServiceAddress(), WATCH_LIST);
    }

    /*
       Promises
     */
    public Promise<Boolean> promiseAddFavorite(final String uoId) {
        return mBus.network.makePromise(() -> Promise.forValue(addToWatchList(uoId)));
    }

    public Promise<Boolean> promiseRemoveFavorite(final String uoId) {
        return mBus.network.makePromise(() -> Promise.forValue(removeFromWatchList(uoId)));
    }

    /**
     * Does nothing and returns false until getVodFavoriteLabelId has found a label. The request
     * posts to <service>/.../labels/<label>/<id>/VOD, and the watch-list time is stamped whatever
     * the result.
     */
    public boolean addToWatchList(String uoId) throws IOException {
        if (mVodFavoriteLabelId == null || mVodFavoriteLabelId.equals("-1")) {
            return false;
        }

        String addUrl = getWatchListAddress() + '/' + mVodFavoriteLabelId + '/' + uoId + "/VOD";
        URL url = new URL(addUrl);
        Communicator.HttpResponse response = post(url, getGetAuthHeadersMap(EndPoint.Id.edge), "");
        setWatchListTimeNow();
        return response.isSuccess();
    }

    /**
     * Same precondition as adding. It sends DELETE to <service>/.../labels/<label>/<id>, without
     * the "/VOD" suffix.
     */
    public boolean removeFromWatchList(String uoId) throws IOException {
        if (mVodFavoriteLabelId == null || mVodFavoriteLabelId.equals("-1")) {
            return false;
        }

        String removeUrl = getWatchListAddress() + '/' + mVodFavoriteLabelId + '/' + uoId;
        URL url = new URL(removeUrl);
        Communicator.HttpResponse response = communicator.delete(url, getGetAuthHeadersMap(EndPoint.Id.edge));
        setWatchListTimeNow();
        return response.isSuccess();
    }

    /**
     * Fetches once and caches "favorite.label". A non-success status throws and leaves the cache
     * empty, so the next call tries again.
     */
    public JSONArray getAllFavoriteLabels() throws JSONException, IOException, EdgeCommException {
        if (mAllFavoriteLabels != null) {
            return mAllFavoriteLabels;
        }

        URL url = getURL(getWatchListAddress(), null);
        Communicator.HttpResponse response = get(url, getGetAuthHeadersMap(EndPoint.Id.edge));
        if (response.isSuccess()) {
            JSONObject jObject = new JSONObject(response.read());
            jObject = jObject.getJSONObject("favorite");
            mAllFavoriteLabels = jObject.getJSONArray("label");
            return mAllFavoriteLabels;
        } else {
            throw new EdgeCommException(response.code);
        }
    }

    /**
     * Resolves and caches the VOD label id; when several labels have type "VOD", the last one
     * wins. With none, it stores "-1" and throws JSONException, and later calls throw again
     * without a request.
     */
    public String getVodFavoriteLabelId() throws JSONException, IOException, EdgeCommException {
        if (mVodFavoriteLabelId != null) {
            if ("-1".equals(mVodFavoriteLabelId)) {
                throw new JSONException("VOD Favorite label is not found");
            }
            return mVodFavoriteLabelId;
        }
        JSONArray labels = getAllFavoriteLabels();
        for (int ii = 0; ii < labels.length(); ii++) {
            JSONObject val = labels.getJSONObject(ii);
            if (val.has("type")) {
                String labelType = val.getString("type");
                if (labelType.equals("VOD")) {
                    mVodFavoriteLabelId = val.getString("id");
                }
            }
        }
        if (mVodFavoriteLabelId == null) {
            mVodFavoriteLabelId = "-1";
            throw new JSONException("VOD Favorite label is not found");
        }
        return mVodFavoriteLabelId;
    }

    /**
     * Constructs favorite label channels url endpoint
     *
     * @param labelId favorite label id
     * @return full url
     */
    public static String getFavoriteLabelsChannelsUri(String labelId) {
        return appendPath(WATCH_LIST, labelId);
    }

    /**
     * A successful reply must hold "customerAccount"; any other status throws with its code.
     */
    private UserAccountFullInfo parseUserInfo(Communicator.HttpResponse response)
            throws JSONException, EdgeCommException {
        String body = response.read();
        if (response.isSuccess()) {
            JSONObject json = new JSONObject(body).getJSONObject("customerAccount");
            UserAccountFullInfo uai = new UserAccountFullInfo(json);

            return uai;
        }
        throw new EdgeCommException(response.code);
    }

    //Ratings
    public Promise<List<ItvRating>> promiseRatings() {
        return mBus.network.makePromise(() -> Promise.forValue(getRatings()));
    }

    public List<ItvRating> getRatings() throws IOException, JSONException,
            EdgeCommException, NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // Parses the ratings list into ItvRating objects through reflection-based parsing.
        return ItvJSONParser.parseFromArray(parseList(getGetRatingsAddress()),
                ItvRating.class);
    }

    public List<CommonInfo> getPurchasePageTrailers(String uri) throws EdgeCommException, IOException {
        JSONArray children = parseList(getURL(getServiceAddress() + uri, null));
        return new ItvList<CommonInfo>().parseFromJSONArray(children);
    }

    /**
     * Asks for page 0 with 6 items, grouped by series and without adult content, from the PPV or
     * normal endpoint. PPV URLs are added to the results when PPV is enabled.
     */
    public List<CommonInfo> getSimilarTitles(ItvObjectType type, String id, boolean showUnrestricted, boolean ppvContent) throws EdgeCommException, IOException {
        JSONArray jarray = parseList(getSimilarTitlesAddress(type, id, showUnrestricted, ppvContent));
        if (mSession != null && mSession.getSessionData() != null &&
                mSession.getSessionData().isPpvEnabled()) {
            jarray = mSession.getPpvController().addMoviePpvUrl(mSession.getSessionData(), jarray);
        }
        return new ItvList<CommonInfo>().parseFromJSONArray(jarray);
    }

    private URL getSimilarTitlesAddress(ItvObjectType type,
                                        String id, boolean showUnrestricted, boolean ppvContent) throws MalformedURLException {
        String suffix = ppvContent ? SIMILAR_TITLES_PPV : SIMILAR_TITLES;
        return getURL(getServiceAddress() + suffix, getSimilarTitlesPostfixParams(type, id, showUnrestricted));
    }

    /**
     * showUnrestricted is sent as the restricted flag. contentType is written through
     * String.valueOf, and the id is sent under the "contentID" key.
     */
    private Map<String, Object> getSimilarTitlesPostfixParams(ItvObjectType type, String id, boolean showUnrestricted) {
        boolean showAdultGet = false;
        Map<String, Object> getParams = getPagingPostfixWithParams(0, showUnrestricted, 6, true, showAdultGet, false, null, null);
        getParams.put(PARAM_CONTENT_TYPE, type);
        getParams.put(PARAM_CONTENT_ID_SIMILAR, id);

        return getParams;
    }

    public String getImagesUrl() {
        return imagesUrl;
    }

    public void setImagesUrl(String url) {
        imagesUrl = url;
    }

    public JSONObject getConfigurablePages() throws IOException, EdgeCommException, JSONException {
        // Page configuration uses page_item/0, which is also sent with the subscription
        // parameters.
        return getConfiguration(PAGE_ITEM_URL + "0");
    }

    public JSONObject getConfigurableNavigation() throws IOException, EdgeCommException, JSONException {
        return getConfiguration(NAV_PANEL_URL);
    }

    /**
     * Checks password, then username, before any request, and reports an empty one as a locally
     * built 400 error. The body is the device provisioning JSON plus login type, username,
     * password and device UUID, posted to the login server, not the edge.
     */
    public ProvisionCredentialsResult provisionCredentials(String login, String password, SessionDataManager.UsernameType loginType) throws IOException, EdgeCommException, JSONException {

        if (TextUtils.isEmpty(password)) {
            throw new EdgeCommException(makeError(400, "Password can not be empty!"));
        }
        if (TextUtils.isEmpty(login)) {
            throw new EdgeCommException(makeError(400, "Username can not be empty!"));
        }
        JSONObject body = deviceData.provisionJSON();
        body.put("type", loginType.value);
        body.put("username", login);
        body.put("password", password);
        body.put("identifier", deviceData.getUuid());

        Communicator.HttpResponse response = post(getProvisionAddress(), getPostAuthHeadersMap(), body.toString());
        if (response.code >= 400) {
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }
        return new ProvisionCredentialsResult(new JSONObject(response.read()));
    }

    /**
     * Posts the device JSON with the token and UUID to the login server's OAuth path for the given
     * token type.
     */
    public ProvisionCredentialsResult provisionTokenAuthCredentials(String idToken, String tokenType) throws IOException, EdgeCommException, JSONException {
        JSONObject body = deviceData.provisionJSON();
        body.put("token", idToken);
        body.put("identifier", deviceData.getUuid());

        Communicator.HttpResponse response = post(getProvisionTokenAuthAddress(tokenType), getPostAuthHeadersMap(), body.toString());
        if (response.code >= 400) {
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }
        return new ProvisionCredentialsResult(new JSONObject(response.read()));
    }

    private URL getProvisionAddress() throws MalformedURLException {
        return getURL(getLoginAddress() + PROVISION_CREDENTIALS, null);
    }

    private URL getProvisionTokenAuthAddress(String tokenType) throws MalformedURLException {
        return getURL(getLoginAddress() + PROVISION_TOKEN_AUTHENTICATION + tokenType, null);
    }

    private URL getProvisionDeviceAddress() throws MalformedURLException {
        return getURL(getLoginAddress() + PROVISION_DEVICE, null);
    }

    /**
     * Posts the device JSON and token to <login>/xtv-ws-client/api/v1/session/<accountId>. A 403
     * without a MinervaError body is reported as TokenExpired, other errors through makeError, and
     * success sets up the session state.
     */
    public void getSession(String accountId, String deviceToken) throws IOException, JSONException, EdgeCommException {
        JSONObject body = deviceData.provisionJSON();
        body.put("deviceToken", deviceToken);

        Communicator.HttpResponse response = post(getSessionAddress(accountId),
                getPostAuthHeadersMap(),
                body.toString());
        if (response.code >= 400) {
            String responseString = response.read();
            if (response.code == 403 && !responseString.contains("MinervaError")) {
                throw new EdgeCommException.TokenExpired(responseString);
            }
            EdgeCommError error = makeError(response.code, responseString);
            throw new EdgeCommException(error);
        }
        initSessionResult(response);
    }

    /**
     * The device token travels in the query string of a GET; error handling is the same as in
     * getSession.
     */
    public void getGuestSession(String deviceToken) throws IOException, JSONException, EdgeCommException {
        Communicator.HttpResponse response = get(getGuestSessionAddress(deviceToken),
                getPostAuthHeadersMap());

        if (response.code >= 400) {
            String responseString = response.read();
            if (response.code == 403 && !responseString.contains("MinervaError")) {
                throw new EdgeCommException.TokenExpired(responseString);
            }
            EdgeCommError error = makeError(response.code, responseString);
            throw new EdgeCommException(error);
        }
        initSessionResult(response);
    }

    /**
     * Order matters: sessionResult is set first because getCASServer reads it. The API level, edge
     * URL, image URL (<imagesvc>/image), CAS host:port and Widevine base all come from the new
     * session. Managed devices always allow purchases.
     */
    private void initSessionResult(Communicator.HttpResponse response) throws JSONException {
        JSONObject sessionContentJson = new JSONObject(response.read());
        String authorizationHeader = response.getHeaderField(HeaderKey.AUTHORIZATION);
        sessionResult = new SessionResult(sessionContentJson, authorizationHeader);

        setApiLevel(sessionResult.getServerVersion());
        setEdgeUrl(sessionResult.getEndPointUrl(EndPoint.Id.edge));
        setImagesUrl(appendPath(sessionResult.getEndPointUrl(EndPoint.Id.imagesvc), "image"));
        CAS_SERVER = getCASServer();
        WIDEVINE_BASE_URL = sessionResult.getEndPointUrl(EndPoint.Id.widevine);
        if (mSession.isMangedDevice()) {
            purchaseAllowed = true;
        } else {
            purchaseAllowed = sessionResult.isPurchaseAllowed();
        }
    }

    public SessionResult getSessionResult() {
        return sessionResult;
    }

    private String getCASServer() {
        String casServer = sessionResult.getEndPointUrl(EndPoint.Id.cas);
        if (!TextUtils.isEmpty(casServer)) {
            try {
                URL casUrl = new URL(casServer);
                casServer = String.format(Locale.ROOT, "%s:%d", casUrl.getHost(), casUrl.getPort());
            } catch (Throwable ex) {
                ItvLog.d(TAG, "Can't parse CAS URL", ex);
            }
        }
        return casServer;
    }

    private URL getSessionAddress(String name) throws MalformedURLException {
        return getURL(getLoginAddress() + SESSION + name, null);
    }

    private URL getGuestSessionAddress(String deviceToken) throws MalformedURLException {
        return getURL(getLoginAddress() + GUEST_SESSION + deviceToken, null);
    }

    private void setEdgeUrl(String url) {
        edgeUrl = url;
    }

    /**
     * Besides the JSON body, reads the customer, packages and services tokens from the response
     * headers and attaches them to the result.
     */
    public CustomerResult getCustomerResult() throws EdgeCommException, IOException, JSONException {
        Communicator.HttpResponse response = get(getCustomerAddress(), getGetAuthHeadersMap(EndPoint.Id.edge));
        if (response.code >= 400) {
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }

        String customer = response.getHeaderField(HeaderKey.CUSTOMER_TOKEN);
        String packages = response.getHeaderField(HeaderKey.PACKAGES_TOKEN);
        String services = response.getHeaderField(HeaderKey.SERVICES_TOKEN);
        CustomerTokens customerTokens = new CustomerTokens(customer, packages, services);

        JSONObject jsonBody = new JSONObject(response.read());
        CustomerResult customerResult = new CustomerResult(jsonBody);
        customerResult.setTokens(customerTokens);

        return customerResult;
    }

    private URL getCustomerAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + CUSTOMER, null);
    }

    /**
     * Single authorized GET returning the raw body; a status of 400 or more throws with the parsed
     * error, and there is no 403 retry.
     */
    private String edgeGet(URL url) throws IOException, EdgeCommException {
        Communicator.HttpResponse response = get(url, getGetAuthHeadersMap(EndPoint.Id.edge));
        if (response.code >= 400) {
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }
        return response.read();
    }

    public JSONArray getAccounts() throws EdgeCommException, IOException, JSONException {

        URL accoutsUrl = getAccountAddress();
        // The reply must be a top-level JSON array.
        return new JSONArray(edgeGet(accoutsUrl));
    }

    public JSONObject getStripe(String id) throws EdgeCommException, IOException, JSONException {
        // Stripe configuration holds its data in a "stripe" object inside "content".
        JSONObject conf = getConfiguration(STRIPE_ITEM_URL + id);
        return conf.getJSONObject("stripe");
    }

    private URL getAccountAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + ACCOUNT, null);
    }

    /**
     * Changes the caller's map when one is given. The session header is added only when no
     * Authorization key is present, which is why doAutoLogin removes the old key before a retry.
     */
    private Map<String, String> addAuthHeader(Map<String, String> header) {
        Map<String, String> filledHeader;
        if (header == null) {
            filledHeader = new HashMap<>();
        } else {
            filledHeader = header;
        }
        if (sessionResult != null && !filledHeader.containsKey(HeaderKey.AUTHORIZATION)) {
            filledHeader.putAll(sessionResult.getAuthorizationHeader());
        }
        return filledHeader;
    }

    /**
     * Joins with exactly one slash: ("a", "b"), ("a/", "/b") and ("a", "/b") all give "a/b".
     */
    public static String appendPath(String base, String add) {
        StringBuilder sb = new StringBuilder(base);
        if (base != null && !base.endsWith("/")) {
            sb.append('/');
        }
        sb.append(add != null && add.startsWith("/") ? add.substring(1) : add);
        return sb.toString();
    }

    /**
     * Device provisioning identifies the device by its MAC address instead of its UUID.
     */
    public ProvisionCredentialsResult provisionDevice() throws IOException, EdgeCommException, JSONException {
        JSONObject body = deviceData.provisionJSON();
        body.put("identifier", deviceData.getMacAddress());

        Communicator.HttpResponse response = post(getProvisionDeviceAddress(),
                getPostAuthHeadersMap(), body.toString());
        if (response.code >= 400) {
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }
        return new ProvisionCredentialsResult(new JSONObject(response.read()));
    }

    public boolean isPurchaseAllowed() {
        // Both the session flag, which is forced on for managed devices, and the customer's own
        // setting must allow purchases.
        return purchaseAllowed && sessionDataManager.hasPurchaseAllowed();
    }

    public Promise<UserAccountFullInfo> addAccountPromise(final UserAccountObject userDefaults, final String masterPin) {
        return mBus.network.makePromise(new Callable<Promise<UserAccountFullInfo>>() {
            @Override
            public Promise<UserAccountFullInfo> call() throws Exception {
                return Promise.forValue(addAccount(userDefaults, masterPin));
            }
        });
    }

    /**
     * Builds the request from the current customer and the master PIN, and posts it to
     * /api/userdata/.
     */
    private UserAccountFullInfo addAccount(UserAccountObject userDefaults, String masterPin) throws JSONException, IOException, EdgeCommException {
        CustomerResult customerResult = sessionDataManager.getCustomerResult();
        JSONObject requestJson = userDefaults.toServerJsonObjectAddAccount(customerResult, masterPin);
        URL addAccountUrl = getURL(getServiceAddress() + USER_DATA, null);
        Communicator.HttpResponse response = post(addAccountUrl, getPostAuthHeadersMap(), requestJson.toString());

        if (response.code >= 400) {
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }

        return parseUserInfo(response);
    }

    public Promise<String> removeAccountPromise(final String accUoId, final String customerId, final String masterPin) {
        return mBus.network.makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                removeAccount(accUoId, customerId, masterPin);
                return Promise.forValue(accUoId);
            }
        });
    }

    private void removeAccount(String accUoId, String customerId, String masterPin) throws IOException, EdgeCommException, JSONException {
        JSONObject requestJSON = new JSONObject();
        JSONObject deleteAcc = getDeleteAccountPayload(accUoId, customerId, masterPin);
        requestJSON.put("subAccount", deleteAcc);

        Communicator.HttpResponse response = post(getRemoveAccountAddress(), getPostAuthHeadersMap(), requestJSON.toString());

        if (response.code >= 400) {
            EdgeCommError error = makeError(response.code, response.read());
            throw new EdgeCommException(error);
        }
    }

    private URL getRemoveAccountAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + DELETE_ACCOUNT, null);
    }

    /**
     * The same account id fills both currentAccountId and accountId.
     */
    private JSONObject getDeleteAccountPayload(String uoId, String customerID, String pin) throws JSONException {
        JSONObject accNode = new JSONObject();
        accNode.put("currentAccountId", uoId);
        accNode.put("customerId", customerID);
        accNode.put("accountId", uoId);
        accNode.put("masterPin", pin);
        return accNode;
    }

    @Override
    public void cleanup() {
        // do nothing
    }


    /**
     * Carries the session, addresses, page counters and caches over to a new instance. mHash is
     * the same object afterwards, so both instances share counters. The VOD favorite-label id, the
     * three last-change timestamps and searchList are not copied.
     */
    public void resync(ItvEdgeManager oldser) {
        this.deviceData = oldser.deviceData;
        this.startTime = oldser.startTime;
        this.epgRequestTime = oldser.epgRequestTime;
        this.mHash = oldser.mHash;
        this.edgeUrl = oldser.edgeUrl;
        this.imagesUrl = oldser.imagesUrl;
        this.sessionResult = oldser.sessionResult;
        this.purchaseAllowed = oldser.purchaseAllowed;
        this.rootList = oldser.rootList;
        this.uuidToken = oldser.uuidToken;
        this.mAllFavoriteLabels = oldser.mAllFavoriteLabels;
        this.mServicesFingerprint = oldser.mServicesFingerprint;
    }

    /**
     * The five listed player types get DASH; any other type, or no player type, gets HLS.
     */
    public static PlayableResource.Protocol getProtocol() {
        PlayerType playerType = ItvFusionApp.getInstance().getPlayerType();
        if (playerType != null) {
            switch (playerType) {
                case Bitmovin:
                case Apollo:
                case GooglePlayer:
                case ExoPlayer:
                case AminoNative:
                    return PlayableResource.Protocol.DASH;
                default:
                    break;
            }
        }
        return PlayableResource.Protocol.HLS;
    }
}
