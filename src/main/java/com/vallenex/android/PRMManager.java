/*
 * Registers the device with the PRM service, requests a playable content source for a Playable,
 * checks it and caches the result by connection type, content id and download flag.
 * requestPlayback is the entry point: it reuses or builds a RegisterPromise, fetches the source on
 * the session's network pipeline, may pass it through the PCA service, fills in DRM license data,
 * and otherwise falls back to the playable's default resource. Expired tokens or sessions make it
 * forget the stored registration and retry once. Concurrency checks run one at a time on a
 * one-worker pipeline, and outage reports through accessError can replace the check URL held in
 * the shared registration hosts. The playerType field set by requestPlayback is read by the later
 * registration, connection-type, protocol and PCA steps.
 */
package com.vallenex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.LruCache;

import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.SessionResult;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvChannelWithSchedule;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.constants.PrmConnectionType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.models.PCAResponse;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.third_party.loggly.LogglyModel;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.PipelinePromise;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class PRMManager {
    private static final String TAG = PRMManager.class.getSimpleName();

    /**
     * Codes 1001, 1002 and 1003 are assigned by the checks in getPrmContentSourcePromise rather
     * than read from an HTTP status, while codes such as 461 to 467 and 480 to 482 are compared
     * against PRM response codes or the errorCode field of a content-source reply.
     */
    public static final int PRM_ERROR_WRONG_STREAM_PROTOCOL = 1001;
    public static final int PRM_ERROR_WRONG_DRM_CONFIGURATION = 1002;
    public static final int PRM_ERROR_PLAYBACK_BLOCKED = 1003;

    public static final int PRM_ERROR_BEFORE_PRM_WRONG_STREAM_PROTOCOL = 1004;

    public static final int PRM_ERROR_NO_MATCHING_RESOURCE_ID = 404;
    public static final int PRM_ERROR_INCOMPATIBLE_DEVICE_TYPE = 461;

    public static final int PRM_ERROR_INVALID_CUSTOMER_TOKENS = 480;

    public static final int PRM_PCA_BRIDGE_GENERIC_ERROR = 10000;
    public static final int PRM_PCA_BRIDGE_EXTERNAL_SERVER_ERROR = 502;

    public static final int SESSION_EXPIRED = 403;
    public static final int PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED = 465;
    public static final int PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED = 466;
    public static final int PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED = 467;
    public static final int PRM_ERROR_MISSING_SERVICE_ASSIGNMENT = 463;
    public static final int PRM_ERROR_GEO_BLOCKING = 462;
    public static final int PRM_ERROR_CONTENT_NOT_AVAILABLE_ON_NETWORK_TYPE = 464;
    public static final int PRM_ERROR_INVALID_PURCHASE_TOKEN = 481;
    public static final int PRM_ERROR_NOT_AUTHORIZED = 482;
    /**
     * Capacity of responseCache counted in entries, since the LruCache is created without a custom
     * sizeOf.
     */
    protected static final int MAX_PRM_RESPONSE_CACHE_ENTRIE = 1000;
    /**
     * drmErrorHandler logs this status and returns without throwing.
     */
    protected static final int WRONG_SERVER_ERROR = 307;
    /**
     * Results of isRetryNeeded: RETRY_NEEDED lets a caller retry once,
     * RETRY_NOT_NEEDED_DO_AUTOLOGIN means auto login failed after an expired token and the error
     * goes to the caller, RETRY_NOT_NEEDED means neither applies.
     */
    protected static final int RETRY_NEEDED = 1;
    protected static final int RETRY_NOT_NEEDED_DO_AUTOLOGIN = 2;
    protected static final int RETRY_NOT_NEEDED = 3;
    /**
     * Appended to drmProxyUrl after a slash to form the license URL for encrypted DASH content.
     */
    private static final String DRM_TYPE_WIDEVINE = "Widevine";
    protected static final int INTERNAL_SERVER_ERROR = 500;
    /**
     * Sent only for offline asset requests, but its value is part of every cache id, so the same
     * content requested for streaming and for download lands in separate cache entries.
     */
    private static final String PARAM_FOR_DOWNLOAD = "forDownload";

    /**
     * Error codes whose content source is replayed from responseCache until it expires; a cached
     * source with any other error code sends the next request for its key to the error endpoint
     * instead.
     */
    protected static final List<Integer> CACHEABLE_ERRORS = new ArrayList<>();
    static {
        CACHEABLE_ERRORS.add(PRM_ERROR_INCOMPATIBLE_DEVICE_TYPE);
        CACHEABLE_ERRORS.add(PRM_ERROR_GEO_BLOCKING);
        CACHEABLE_ERRORS.add(PRM_ERROR_MISSING_SERVICE_ASSIGNMENT);
        CACHEABLE_ERRORS.add(PRM_ERROR_CONTENT_NOT_AVAILABLE_ON_NETWORK_TYPE);
        CACHEABLE_ERRORS.add(PRM_ERROR_PLAYBACK_BLOCKED);
    }

    /**
     * Decides log severity: sendLogglyError sends LOW for these codes and HIGH for all others, so
     * 465 is logged LOW while 500 is logged HIGH.
     */
    public static boolean isExpectedError(int errorCode) {
        return errorCode == PRM_ERROR_INCOMPATIBLE_DEVICE_TYPE
                || errorCode == PRM_ERROR_GEO_BLOCKING
                || errorCode == PRM_ERROR_MISSING_SERVICE_ASSIGNMENT
                || errorCode == PRM_ERROR_CONTENT_NOT_AVAILABLE_ON_NETWORK_TYPE
                || errorCode == PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED
                || errorCode == PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED
                || errorCode == PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED
                || errorCode == PRM_ERROR_INVALID_CUSTOMER_TOKENS
                || errorCode == PRM_ERROR_INVALID_PURCHASE_TOKEN
                || errorCode == PRM_ERROR_NOT_AUTHORIZED
                || errorCode == WRONG_SERVER_ERROR
                || errorCode == PRM_ERROR_PLAYBACK_BLOCKED
                || errorCode == SESSION_EXPIRED
                || errorCode == PRM_ERROR_NO_MATCHING_RESOURCE_ID
                || errorCode == PRM_ERROR_WRONG_STREAM_PROTOCOL
                || errorCode == PRM_ERROR_WRONG_DRM_CONFIGURATION
                || errorCode == PRM_ERROR_BEFORE_PRM_WRONG_STREAM_PROTOCOL;
    }

    protected final SessionDataManager sessionDataManager;
    protected final ItvEdgeManager edgeManager;
    protected final ItvSession session;
    /**
     * Player type of the latest requestPlayback call; registration matching, connection type,
     * protocol checks and the PCA step all read this field when they run, so a later call with
     * another player type changes what they see.
     */
    private PlayerType playerType;

    /**
     * One worker without prioritization, so concurrency checks and their cast counterpart run one
     * at a time.
     */
    private Pipeline serialNetwork;

    /**
     * Keyed by getCacheId; each value keeps the outer promise of the request that produced it, and
     * cache hits return that promise directly.
     */
    private LruCache<String, PRMContentSource> responseCache;

    /**
     * http, with the short timeout, carries registration, content source, PCA and DRM error calls;
     * httpConcurrency, with the medium timeout, carries concurrency checks and access error
     * reports.
     */
    private AbsUrlCommunicator http;
    private AbsUrlCommunicator httpConcurrency;

    /**
     * Last registration request; getPrmRegisterPromise reuses it while its connection type,
     * endpoint, session id and player type match, and forgetRegistrationPromise resets or drops
     * it.
     */
    private RegisterPromise prmRegisterPromise;

    /**
     * Maps each placeholder token to its encoded value; it is shared by all instances and filled
     * only by the first advertising URL build, so later builds reuse the device and app values
     * read then.
     */
    private static final Map<String, String> advertisingPlaceholdersMap = new HashMap<>();

    /**
     * Chooses among four texts: a negative streamLimit gives the generic failure string;
     * shortMessage gives the short plural picked by the number of playing devices; otherwise a
     * bold list of device names when at least one device has a title, else the unknown-device
     * string. For example, limit 2 with two titled devices and shortMessage false selects the
     * plural for quantity 2, filled with 2 and the joined names.
     */
    public static CharSequence buildConcurrencyProblemErrorMessage(int streamLimit, List<IdTitle> devicesCurrentlyPlaying, String newLine, Context context, boolean shortMessage) {
        boolean hasTitle = false;
        // The name list is built only when at least one entry has a title, so getDeviceBuilder
        // never sees an empty list from here.
        for (IdTitle entry : devicesCurrentlyPlaying) {
            if (entry.hasTitle()) {
                hasTitle = true;
                break;
            }
        }

        final CharSequence errorMessage;
        if (streamLimit >= 0) {

            if (shortMessage) {
                errorMessage = Html.fromHtml(context.getResources().getQuantityString(R.plurals.max_streams_reached_short, devicesCurrentlyPlaying.size(), streamLimit));
            } else {
                if (hasTitle) {
                    StringBuilder devicesBuilder = getDeviceBuilder(devicesCurrentlyPlaying, newLine, context);

                    errorMessage = Html.fromHtml(context.getResources().getQuantityString(R.plurals.max_streams_reached, devicesCurrentlyPlaying.size(), streamLimit, devicesBuilder.toString()));
                } else {
                    errorMessage = ErrorStringHelper.getString(context, R.string.prm_concurrency_check_unknown_device);
                }
            }
        } else {
            errorMessage = ErrorStringHelper.getString(context, R.string.prm_concurrency_check_failed);
        }

        return errorMessage;
    }

    /**
     * Joins device names as HTML: the first name opens a bold tag, each later one is preceded by
     * newLine, and the tag is closed at the end. Names are HTML-escaped and empty titles become
     * the unknown-device string, so titles TV and empty give <b>TV, newLine, the unknown name,
     * then </b>.
     */
    private static StringBuilder getDeviceBuilder(List<IdTitle> devicesCurrentlyPlaying, String newLine, Context context) {
        StringBuilder devicesBuilder = new StringBuilder();
        for (IdTitle entry : devicesCurrentlyPlaying) {
            if (devicesBuilder.length() == 0) {
                devicesBuilder.append("<b>");
            } else {
                devicesBuilder.append(newLine);
            }
            String deviceName = TextUtils.isEmpty(entry.getTitle()) ? context.getString(R.string.unknown_device_name) : entry.getTitle();

            devicesBuilder.append(TextUtils.htmlEncode(deviceName));
        }

        return devicesBuilder.append("</b>");
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface PRMSourceError {
    }

    /**
     * Carries the HTTP status of a failed PCA request, with the response body as its message;
     * requestPlayback hands it to the caller instead of falling back to the default resource.
     */
    public static class PCAException extends EdgeCommException {

        private final int errorCode;

        PCAException(int errorCode, String prmRegisterHostsJsonObject) {
            super(errorCode, prmRegisterHostsJsonObject);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Uses code 403; isRetryNeeded answers RETRY_NEEDED for it after forgetting the registration,
     * so requestPlayback and registerPrm retry once.
     */
    public static class RegisterExpiredException extends EdgeCommException {
        RegisterExpiredException(String message) {
            super(SESSION_EXPIRED, message);
        }
    }

    /**
     * A pipeline promise that performs one PRM registration POST and keeps the four values it was
     * built for, so getPrmRegisterPromise can tell whether it may be reused.
     */
    private static class RegisterPromise extends PipelinePromise<PrmRegistrationObject> {

        /**
         * Marks a 400 registration reply; isRetryNeeded leaves registration and token results
         * untouched for this type, unlike for other errors that need no retry.
         */
        private static class BadRequest extends EdgeCommException {
            BadRequest(String errorMessage) {
                super(HttpURLConnection.HTTP_BAD_REQUEST, errorMessage);
            }
        }

        private final PrmConnectionType connectionType;
        private final String endPoint;
        private final String sessionId;
        private final PlayerType playerType;

        /**
         * The callable builds the device JSON, sends it with the customer token header and turns
         * the reply into a PrmRegistrationObject on the given pipeline; the key fields are stored
         * after super so that matches can compare them.
         */
        RegisterPromise(final SessionDataManager sessionDataManager, final ItvEdgeManager itvEdgeManager, final AbsUrlCommunicator http, Pipeline pipeline, final PrmConnectionType connectionType, final String endPoint, final String sessionId, final Map<String, String> headerParams, final DeviceFollowData device, final PlayerType playerType, String regionId) {

            super(pipeline, new Callable<Promise<PrmRegistrationObject>>() {
                @Override
                public Promise<PrmRegistrationObject> call() throws Exception {
                    JSONObject jsonpost = new JSONObject();
                    jsonpost.put("deviceBrand", device.getDeviceBrand());
                    jsonpost.put("deviceModel", device.getDeviceModel());
                    // Casting players register with device type casting instead of the device's
                    // own follow type.
                    jsonpost.put("deviceType", playerType == PlayerType.GooglePlayer ? "casting" : device.getDeviceFollowArgType());
                    jsonpost.put("deviceOs", device.getDevicePlatform());
                    jsonpost.put("networkType", connectionType.getType());
                    jsonpost.put("playerType", playerType);
                    jsonpost.put("appVersion", itvEdgeManager.getDeviceData().getVersion());
                    jsonpost.put("regionId", regionId);

                    // sessionId is left out when empty, which is the case for token login, where
                    // getPrmData supplies no policy token.
                    if (!TextUtils.isEmpty(sessionId)) {
                        jsonpost.put("sessionId", sessionId);
                    }

                    // The VUID is sent as deviceCasId only when the session result holds a
                    // non-empty one; registerPrm may request it before registering.
                    final String vuid = itvEdgeManager.getSessionResult().getVuid();
                    if (!TextUtils.isEmpty(vuid)) {
                        jsonpost.put("deviceCasId", vuid);
                    }

                    String customerToken = sessionDataManager.getCustomerTokens().getCustomerToken();

                    // The customer token is written into the header map passed in, so that map
                    // carries mn-customer after this call.
                    headerParams.put("mn-customer", customerToken);

                    final Communicator.HttpResponse res = http.post(ItvEdgeManager.getURL(endPoint, null), headerParams, jsonpost.toString());

                    // The mn-prm-session header is read before the status check and handed to
                    // PrmRegistrationObject with the parsed body.
                    String sessionIdToken = res.getHeaderField("mn-prm-session");
                    // A 400 reply is read on a best-effort basis, ignoring read failures, and
                    // raised as BadRequest; any other status goes through getBody in registration
                    // mode, so 403 becomes TokenExpired and other non-200 codes an
                    // EdgeCommException.
                    if (res.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                        String errorBody = null;
                        try {
                            errorBody = res.read();
                        } catch (Throwable ignore) {
                        }
                        throw new BadRequest(errorBody);
                    } else {
                        PrmRegistrationObject registrationObect = new PrmRegistrationObject(new JSONObject(PRMManager.getBody(res, true)), sessionId, sessionIdToken, playerType);

                        return Promise.forValue(registrationObect);
                    }
                }
            });
            this.connectionType = connectionType;
            this.endPoint = endPoint;
            this.sessionId = sessionId;
            this.playerType = playerType;
        }

        /**
         * All four values must be equal for reuse; for example, a switch from WIFI to MOBILE makes
         * getPrmRegisterPromise build a new registration.
         */
        boolean matches(PrmConnectionType connectionType, String endPoint, String sessionId, PlayerType playerType) {
            return this.connectionType.equals(connectionType) && this.endPoint.equals(endPoint) && this.sessionId.equals(sessionId) && this.playerType == playerType;
        }
    }

    /**
     * Result of a concurrency check or of a DRM proxy error call that reported a concurrency
     * limit; parsing can also replace the registration's hosts when the reply includes prmHosts.
     */
    public static class ConcurrencyCheckResponse {

        public final int responseCode;
        private final boolean stopPlaybackOnConcurrencyError;
        public final List<IdTitle> devicesCurrentlyPlaying;
        public final int streamLimit;
        public final String playbackSessionId;
        public final String playbackSessionToken;

        /**
         * Missing fields fall back to defaults: empty session id and token strings, an empty
         * device list and a limit of 0.
         */
        ConcurrencyCheckResponse(int responseCode, boolean stopPlaybackOnConcurrencyError, PrmRegistrationObject prmRegistrationObject, JSONObject response) throws JSONException {
            this.responseCode = responseCode;
            this.stopPlaybackOnConcurrencyError = stopPlaybackOnConcurrencyError;
            playbackSessionId = response.optString("playbackSessionId");
            playbackSessionToken = response.optString("playbackSessionToken");

            final JSONArray deviceIds = response.optJSONArray("deviceIds");
            if (deviceIds != null) {
                devicesCurrentlyPlaying = new ArrayList<>(deviceIds.length());
                for (int i = 0; i < deviceIds.length(); i++) {
                    JSONObject deviceObj = deviceIds.getJSONObject(i);
                    // deviceId is required and throws JSONException when absent, while deviceName
                    // may be missing or JSON null and then becomes a Java null title.
                    devicesCurrentlyPlaying.add(new IdTitle(deviceObj.getString("deviceId"), optString(deviceObj, "deviceName")));
                }
            } else {
                devicesCurrentlyPlaying = Collections.emptyList();
            }

            streamLimit = response.optInt("limit", 0);

            // Changes the shared registration: later content, concurrency and error calls use the
            // hosts from this reply.
            if (response.has("prmHosts")) {
                prmRegistrationObject.setHosts(new PrmRegistrationObject.Hosts(response));
            }
        }

        private String optString(JSONObject jsonObject, String key) {
            // Returns Java null for a JSON null, where optString alone would return the text null.
            return jsonObject.isNull(key) ? null : jsonObject.optString(key, null);
        }

        /**
         * 403 and the three concurrency limit codes always ask the player to stop; a 5xx outage
         * does so only when the source did not set skipConcurrencyOnError, so code 503 with
         * stopPlaybackOnConcurrencyError false returns false.
         */
        public boolean isNotifyForStop() {
            return responseCode == SESSION_EXPIRED
                    || responseCode == PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED
                    || responseCode == PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED
                    || responseCode == PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED
                    || isServerOutage() && stopPlaybackOnConcurrencyError;
        }

        private boolean isServerOutage() {
            // Covers 500 through 599.
            return responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && responseCode < 600;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "[responseCode : %d], [stopPlaybackOnConcurrencyError : %b], [streamLimit: %d], [devicesCurrentlyPlaying : %s]",
                    responseCode, stopPlaybackOnConcurrencyError, streamLimit, devicesCurrentlyPlaying);
        }
    }

    /**
     * Single recordings are requested under the RECORDING path segment; every other type is used
     * as is.
     */
    private static ItvObjectType getPrmContentType(final ItvObjectType itvObjectType) {
        switch (itvObjectType) {
            case SINGLE_RECORDING:
                return ItvObjectType.RECORDING;
            default:
                return itvObjectType;
        }
    }

    // special case handle recording
    private static String getPrmContentId(final Playable playable) {
        // Picks the id PRM knows the content by: the schedule's content id for a RecAsset single
        // recording, the analytics object id for an ASSET, otherwise the content id. An empty pick
        // falls back to getContentId, so a single recording that is not a RecAsset ends up with
        // its content id.
        final String id;
        switch (playable.getType()) {
            case SINGLE_RECORDING:
                if (playable instanceof RecAsset) {
                    id = ((RecAsset) playable).getSchedule().getContentId();
                } else {
                    id = "";
                }
                break;
            case ASSET:
                id = playable.getAnalyticsObjectId();
                break;
            default: {
                id = playable.getContentId();
            }
        }

        return TextUtils.isEmpty(id) ? playable.getContentId() : id;
    }

    /**
     * Offline assets count as download requests, which adds forDownload to requests and changes
     * the cache id.
     */
    private static boolean isPlayableForDownload(final Playable playable) {
        return playable instanceof OfflineAssetObject;
    }

    /**
     * Joins connection type, object type, PRM content id and download flag; WIFI, ASSET, id 42 and
     * a streaming request give WIFI/ASSET/42/forDownload=false when the enums print their names. A
     * change of network therefore misses the cache and asks for a new source.
     */
    private static String getCacheId(final Playable playable, PrmConnectionType connectionType) {
        return String.format(Locale.ROOT, "%s/%s/%s/%s", connectionType, playable.getType(), getPrmContentId(playable), PARAM_FOR_DOWNLOAD + "=" + isPlayableForDownload(playable));
    }

    /**
     * Casting players report UNKNOWN without querying the phone's network.
     */
    private PrmConnectionType getConnectionType(PlayerType playerType) {

        PrmConnectionType connectionType = PrmConnectionType.UNKNOWN;

        if (playerType != PlayerType.GooglePlayer){
            final Context context = session.getContext();
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                // From Android Q the active network's transports decide: cellular is MOBILE,
                // ethernet is BROADBAND and anything else is WIFI; no active network or no
                // capabilities leaves UNKNOWN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Network network = cm.getActiveNetwork();
                    if (network != null) {

                        final NetworkCapabilities nc = cm.getNetworkCapabilities(network);

                        if (nc != null) {

                            if(nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                connectionType = PrmConnectionType.MOBILE;
                            } else if(nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                connectionType = PrmConnectionType.BROADBAND;
                            } else {
                                connectionType = PrmConnectionType.WIFI;
                            }
                        }
                    }
                } else {

                    //noinspection deprecation
                    final NetworkInfo ni = cm.getActiveNetworkInfo();
                    // Older releases read the deprecated NetworkInfo type with the same mapping,
                    // and only for a network that is connected or connecting.
                    if (ni != null && ni.isConnectedOrConnecting()) {
                        final int type = ni.getType();
                        if (type == ConnectivityManager.TYPE_MOBILE) {
                            connectionType = PrmConnectionType.MOBILE;
                        } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                            connectionType = PrmConnectionType.BROADBAND;
                        } else {
                            connectionType = PrmConnectionType.WIFI;
                        }
                    }
                }
            }
        }

        return connectionType;
    }

    /**
     * Wraps a content source that failed a check, keeping the numeric code so callers can tell the
     * failures apart.
     */
    public static class ResourceException extends Exception {
        private final int errorCode;

        ResourceException(PRMContentSource resource, int errorCode) {
            super(getMessage(resource, errorCode));
            this.errorCode = errorCode;
        }

        /**
         * Known codes get a fixed text and other codes an empty one, then the resource is
         * appended, so code 1001 gives the unplayable-protocol text followed by (resource: and the
         * resource's toString.
         */
        private static String getMessage(PRMContentSource resource, int errorCode) {
            String errorMessage;
            switch (errorCode) {
                case PRM_ERROR_WRONG_STREAM_PROTOCOL:
                    errorMessage = "Unplayable resource protocol! ";
                    break;
                case PRM_ERROR_WRONG_DRM_CONFIGURATION:
                    errorMessage = "Encrypted content with no DRM server info! ";
                    break;
                case PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED:
                    errorMessage = "Concurrency limit imposed by user assigned Service exceeded";
                    break;
                case PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED:
                    errorMessage = "Concurrency limit imposed by content item exceeded";
                    break;
                case PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED:
                    errorMessage = "Concurrency limit imposed by content group exceeded";
                    break;
                case PRM_ERROR_INVALID_CUSTOMER_TOKENS:
                    errorMessage = "A customer token header is expired or invalid";
                    break;
                default:
                    errorMessage = "";
            }
            return String.format(Locale.ROOT, "%s (resource: %s)", errorMessage, resource);
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s (error code: %d)", super.toString(), errorCode);
        }
    }

    /**
     * A playable resource built from one PRM content-source reply, with its cache expiry, playback
     * id and token, concurrency flags and tags; it also holds the outer request promise and the
     * error state that the response cache relies on.
     */
    public static class PRMContentSource extends PlayableResourceImpl implements Parcelable {


        private final PrmRegistrationObject registration;
        /**
         * Cleared when a PCA license URL lies on a host other than the DRM proxy, so the PRM
         * headers are not rebuilt for it.
         */
        private boolean isPRMLicenseServer = true;

        /**
         * Wall-clock time in milliseconds after which a cache hit is no longer served.
         */
        final long cacheExpireMillis;
        public final String playbackResourceId;
        public final String playbackResourceToken;
        final String cacheId;
        public final boolean stopPlaybackOnConcurrencyError;
        public final boolean isConcurrencyChecked;
        public final long downloadKeyDuration;
        public final long playbackDuration;

        public final List<String> tags;

        /**
         * Maps the PlayableResource fields read by the base class to the JSON keys of a
         * content-source reply, for example the playback URL comes from contentUrl.
         */
        private final static ResponseDataMapper PRM_PLAYABLE_MAPPER = new BaseResponseDataMapper() {

            @Override
            public void initResponseMap(HashMap<String, String[]> responseMap) {

                responseMap.put("PlayableResource.resource_protocol", new String[]{"protocol"});
                responseMap.put("PlayableResource.resource_encryption", new String[]{"encryption"});
                responseMap.put("PlayableResource.resource_playback_url", new String[]{"contentUrl"});
                responseMap.put("PlayableResource.resource_analytics_sub_object_id", new String[]{"playbackResourceId"});
                responseMap.put("PlayableResource.resource_padin", new String[]{"padIn"});
                responseMap.put("PlayableResource.resource_padout", new String[]{"padOut"});
            }
        };

        /**
         * Builds a source from explicit values, as clone does; cache, concurrency and token data
         * are taken as given rather than read from JSON.
         */
        public PRMContentSource(PrmRegistrationObject registration, Boolean encrypted, Protocol protocol, String playbackUrl, String analyticsSubObjectId, String encryption,
                                long cacheExpireTimeMillis, String playbackResourceId, String playbackResourceToken, final String cacheId,  boolean stopPlaybackOnConcurrencyError, boolean isConcurrencyChecked, int padIn, int padOut,
                                long downloadKeyDuration, long playbackDuration,final List<String> tags, boolean isPca, String identifierUrl) {
            super(encrypted, protocol, playbackUrl, analyticsSubObjectId, encryption, padIn, padOut, 0, 0, isPca, identifierUrl);
            this.registration = registration;
            cacheExpireMillis = cacheExpireTimeMillis;
            this.playbackResourceId = playbackResourceId;
            this.playbackResourceToken = playbackResourceToken;
            this.cacheId = cacheId;
            this.stopPlaybackOnConcurrencyError = stopPlaybackOnConcurrencyError;
            this.isConcurrencyChecked = isConcurrencyChecked;
            this.downloadKeyDuration = downloadKeyDuration;
            this.playbackDuration = playbackDuration;
            this.tags = tags;
            this.mPlaybackUrl = playbackUrl;
        }

        /**
         * Parses a content-source reply: cacheDuration seconds are added to the current time, so
         * 30 gives now plus 30000 ms and a missing value expires at once. skipConcurrencyOnError
         * is inverted and defaults to true, so a missing key means no stop on concurrency errors;
         * errorCode keeps 0 unless the reply sets one.
         */
        PRMContentSource(ItvSession session, PrmRegistrationObject registration, Playable playable, ItvJSONParser<?> parser, JSONObject result, String cacheId) throws JSONException {
            super(PRM_PLAYABLE_MAPPER, parser, result);
            this.registration = registration;
            cacheExpireMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(result.optLong("cacheDuration"));
            errorCode = result.optInt("errorCode", errorCode);
            playbackResourceId = result.optString("playbackResourceId");
            playbackResourceToken = result.optString("playbackResourceToken");
            this.cacheId = cacheId;
            stopPlaybackOnConcurrencyError = !result.optBoolean("skipConcurrencyOnError", true);
            isConcurrencyChecked = result.optBoolean("concurrency");
            downloadKeyDuration = result.optLong("downloadKeyDuration");
            playbackDuration = result.optLong("playbackDuration");
            tags = new ArrayList<>();
            JSONArray tagsJson = result.optJSONArray("tags");
            if (tagsJson != null) {
                for (int i = 0; i < tagsJson.length(); i++) {
                    tags.add(tagsJson.getString(i));
                }
            }

            // Except for casting players, advertising parameters are added to the playback URL; a
            // failure while looking up the asset id is logged and the URL from the reply is kept.
            String tempPlaybackUrl = super.getPlaybackUrl();
            if(registration.getPlayerType() != PlayerType.GooglePlayer) {
                try {
                    tempPlaybackUrl = getPlaybackUrl(session, tempPlaybackUrl, playable, tags);
                } catch (EdgeCommException | IOException e) {
                    ItvLog.w(TAG, "Can't append PRM Playback URL query parameters.", e);
                }
            }

            ItvLog.d(TAG, "PRMContentSource, playbackUrl=" + tempPlaybackUrl);

            mPlaybackUrl = tempPlaybackUrl;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; hasError,
         * isPRMLicenseServer and promise are not parceled, so a copy starts with no error flag, as
         * a PRM license server and without a promise.
         */
        PRMContentSource(Parcel in) {
            super(in);
            this.registration = in.readParcelable(PrmRegistrationObject.class.getClassLoader());
            this.cacheExpireMillis = in.readLong();
            this.playbackResourceId = in.readString();
            this.playbackResourceToken = in.readString();
            this.cacheId = in.readString();

            this.stopPlaybackOnConcurrencyError = in.readByte() != 0;
            this.isConcurrencyChecked = in.readByte() != 0;
            this.downloadKeyDuration = in.readLong();
            this.playbackDuration = in.readLong();

            this.errorCode = in.readInt();

            this.tags = new ArrayList<>();
            in.readStringList(this.tags);

            this.mPlaybackUrl = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(this.registration, flags);
            dest.writeLong(this.cacheExpireMillis);
            dest.writeString(this.playbackResourceId);
            dest.writeString(this.playbackResourceToken);
            dest.writeString(this.cacheId);

            dest.writeByte((byte) (this.stopPlaybackOnConcurrencyError ? 1 : 0));
            dest.writeByte((byte) (this.isConcurrencyChecked ? 1 : 0));
            dest.writeLong(this.downloadKeyDuration);
            dest.writeLong(this.playbackDuration);

            dest.writeInt(this.errorCode);

            dest.writeStringList(tags);

            dest.writeString(this.mPlaybackUrl);
        }

        public static final Parcelable.Creator<PRMContentSource> CREATOR = new Parcelable.Creator<PRMContentSource>() {
            @Override
            public PRMContentSource createFromParcel(Parcel in) {
                return new PRMContentSource(in);
            }

            @Override
            public PRMContentSource[] newArray(int size) {
                return new PRMContentSource[size];
            }
        };

        /**
         * Set from the reply or by markForError; a nonzero value makes getPrmContentSourcePromise
         * reject the source.
         */
        int errorCode;

        /**
         * Outer promise of the requestPlayback call that produced this source, handed back on
         * later cache hits.
         */
        Promise<PlayableResource> promise;

        /**
         * Records a failed check; with a code outside CACHEABLE_ERRORS the next request for the
         * same cache id goes to the error endpoint.
         */
        public void markForError(int errorCode) {
            this.hasError = true;
            this.errorCode = errorCode;
        }

        private boolean hasError;

        /**
         * Keeps the original's ids, tokens, cache data, flags and tags but takes protocol,
         * playback URL and encryption from the PCA reply.
         */
        public static PRMContentSource clone(PRMContentSource original, PCAResponse response) {
            return new PRMContentSource(original.registration, original.getEncrypted(), response.getProtocol(), updateProtocolForPlaybackUrl(response.getProtocol(), response.getContentUrl()),
                    original.getAnalyticsSubObjectId(), response.getEncryption(), original.cacheExpireMillis, original.playbackResourceId, original.playbackResourceToken, original.cacheId,
                    original.stopPlaybackOnConcurrencyError, original.isConcurrencyChecked, original.getPadin(), original.getPadout(), original.downloadKeyDuration, original.playbackDuration,
                    original.tags, original.isPCA(), original.getIdentifierUrl());
        }

        /**
         * Reports a license failure through the current session's PRM manager; returns null when
         * there is no manager or when createDRMProxyError finds the failure unrelated to the DRM
         * proxy.
         */
        public Promise<Void> getErrorReason(Playable playable) {
            final PRMManager prm = ItvSession.getInstance().getPRM();

            return prm != null ? prm.createDRMProxyError(this, playable) : null;
        }

        boolean hasError() {
            return hasError;
        }

        /**
         * True for codes in CACHEABLE_ERRORS, for example 462, whose result is served from cache
         * until it expires.
         */
        boolean isErrorCached() {
            return CACHEABLE_ERRORS.contains(errorCode);
        }

        public boolean isPRMLicenseServer() {
            return isPRMLicenseServer;
        }

        public void setPRMLicenseServer(boolean PRMLicenseServer) {
            isPRMLicenseServer = PRMLicenseServer;
        }

        /**
         * Returns the URL computed in the constructors, with advertising parameters applied,
         * instead of the base class's value.
         */
        @Override
        public String getPlaybackUrl() {
            return mPlaybackUrl;
        }

        private final String mPlaybackUrl;

        /**
         * Only sources tagged HAS_ADVERTISING are changed: placeholders in the URL are replaced
         * first, then consent, player name, subscriber, asset and channel parameters are appended.
         * Without session data the URL is returned unchanged.
         */
        private static String getPlaybackUrl(final ItvSession session, String url, final CommonInfo commonInfo, List<String> tags) throws EdgeCommException, IOException {
            if (tags.contains("HAS_ADVERTISING")) {
                final SessionDataManager sessionDataManager = session.getSessionData();
                if (sessionDataManager == null) {
                    return url;
                }

                url = addAdvertisingPlaceholderParams(url, sessionDataManager);

                final Map<String, Object> advertisingParams = new HashMap<>();

                // An empty opt-in string sends gdpr=0 with no consent value; otherwise gdpr=1 with
                // the string itself as gdpr_consent.
                final String gdprContent = sessionDataManager.getCustomerResult().getAdvertisementOptIn();
                if (TextUtils.isEmpty(gdprContent)) {
                    advertisingParams.put("gdpr", "0");
                } else {
                    advertisingParams.put("gdpr", "1");
                    advertisingParams.put("gdpr_consent", gdprContent);
                }

                advertisingParams.put("PLAYERNAME", session.getContext().getString(R.string.dai_player_type));

                advertisingParams.put("SUBSCRIBERID", sessionDataManager.getCustomerId());
                advertisingParams.put("SUBSCRIBERTAG", sessionDataManager.getAccountId());
                advertisingParams.put("ASSETID", getAssetId(session, commonInfo));

                String channelParamValue = buildChannelQueryParameter(sessionDataManager, commonInfo);

                if (!TextUtils.isEmpty(channelParamValue)) {
                    advertisingParams.put("channel", channelParamValue);
                }

                url = ItvEdgeManager.joinUrlString(url, advertisingParams);
            }

            return url;
        }

        /**
         * Builds localization_zone_callsign for channel content, so L, 7 and ABC give L_7_ABC; if
         * any part is empty, or the content is not a channel object, the result is empty and the
         * caller adds no channel parameter.
         */
        private static String buildChannelQueryParameter(final SessionDataManager sessionDataManager, final CommonInfo commonInfo) {
            final StringBuilder builder = new StringBuilder();

            if (commonInfo instanceof ItvChannelObject || commonInfo instanceof ItvChannelWithSchedule) {
                final TvChannel tvChannel = (TvChannel) commonInfo;

                final String callSign = tvChannel.getCallSign();
                final String localizationDescription = sessionDataManager.getCustomerResult().getLocalizationDescription();
                final String zoneId = sessionDataManager.getCustomerResult().getUserAddress().zoneId;

                if (!TextUtils.isEmpty(zoneId)
                        && !TextUtils.isEmpty(localizationDescription)
                        && !TextUtils.isEmpty(callSign)) {

                    builder.append(localizationDescription)
                            .append("_")
                            .append(zoneId)
                            .append("_")
                            .append(callSign);
                }
            }

            return builder.toString();
        }

        /**
         * TvProgram is tested before TvChannel; for a channel the current program is fetched from
         * the EPG and the method recurses to get its program id, while types with no asset id give
         * an empty string.
         */
        private static String getAssetId(final ItvSession session, final CommonInfo commonInfo) throws EdgeCommException, IOException {
            if (commonInfo instanceof TvProgram) {
                return ((TvProgram) commonInfo).getProgramId();
            } else if (commonInfo instanceof ItvVodAssetObject) {
                return ((ItvVodAssetObject) commonInfo).getTvnAssetId();
            } else if (commonInfo instanceof TvChannel) {
                return getAssetId(session, session.getEpg().browseCurrentProgram((TvChannel) commonInfo));
            }

            return "";
        }

        /**
         * The first call fills the shared placeholder map with URI-encoded values, using empty
         * strings when device data is missing; every call then replaces each placeholder found in
         * the URL, so $app_bundle$ becomes the encoded package name.
         */
        private static String addAdvertisingPlaceholderParams(String url, final SessionDataManager sessionDataManager) {

            final Context context = ItvSession.getInstance().getContext();

            final DeviceFollowData deviceFollowData = sessionDataManager.getEdgeManager().getDeviceData();

            final String appBundle = context.getPackageName();

            ItvLog.d(TAG, "addAdvertisingPlaceholderParams(), initial url=" + url);

            if (advertisingPlaceholdersMap.isEmpty()) {

                advertisingPlaceholdersMap.put("$ad_id$", Uri.encode(deviceFollowData != null ? deviceFollowData.getAaid() : ""));
                advertisingPlaceholdersMap.put("$ad_device_type$", "aaid");
                advertisingPlaceholdersMap.put("$app_name$", Uri.encode(context.getString(R.string.app_name)));
                advertisingPlaceholdersMap.put("$app_bundle$", Uri.encode(appBundle));
                advertisingPlaceholdersMap.put("$app_url$", Uri.encode(SharedUtils.getAppStoreLink(appBundle)));
                advertisingPlaceholdersMap.put("$device_brand$", Uri.encode(deviceFollowData != null ? deviceFollowData.getDeviceBrand() : ""));
                advertisingPlaceholdersMap.put("$device_model$", Uri.encode(deviceFollowData != null ? deviceFollowData.getDeviceModel() : ""));
            }

            if (url != null) {
                for (Map.Entry<String, String> entry : advertisingPlaceholdersMap.entrySet()) {
                    if (url.contains(entry.getKey())) {
                        String replacement = entry.getValue() != null ? entry.getValue() : "";
                        url = url.replace(entry.getKey(), replacement);
                    }
                }
            }

            ItvLog.d(TAG, "addAdvertisingPlaceholderParams(), result url=" + url);

            return url;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Creates the two communicators with different connect timeouts, an LRU cache of
     * MAX_PRM_RESPONSE_CACHE_ENTRIE entries and the one-worker serial pipeline; resync can later
     * swap all four for another manager's.
     */
    PRMManager(ItvSession session, final SessionDataManager sessionDataManager) {
        this.session = session;
        this.sessionDataManager = sessionDataManager;
        this.edgeManager = sessionDataManager.getEdgeManager();

        http = new AbsUrlCommunicator(session.getContext(), session.getCertificateResource(), null, "PRM");
        http.setConnectionTimeout(Communicator.SHORT_TIMEOUT);
        httpConcurrency = new AbsUrlCommunicator(session.getContext(), session.getCertificateResource(), null, "PRM");
        httpConcurrency.setConnectionTimeout(Communicator.MEDIUM_TIMEOUT);
        responseCache = new LruCache<>(MAX_PRM_RESPONSE_CACHE_ENTRIE);
        serialNetwork = new Pipeline("SERIAL_NETWORK", new Pipeline.Options().setPrioritized(false).setWorkers(1));
    }

    /**
     * Raised when a DRM proxy error reply reports a concurrency limit; the code is the reply's,
     * and the parsed response holds the limit and the playing devices for the error message.
     */
    public static class ConcurrencyCheckException extends ResourceException {
        private final ConcurrencyCheckResponse concurrencyCheckResponse;

        public ConcurrencyCheckException(PRMContentSource resource, ConcurrencyCheckResponse concurrencyCheckResponse) {
            super(resource, concurrencyCheckResponse.responseCode);
            this.concurrencyCheckResponse = concurrencyCheckResponse;
        }

        public ConcurrencyCheckResponse getConcurrencyCheckResponse() {
            return concurrencyCheckResponse;
        }
    }

    private static String getBody(Communicator.HttpResponse res) throws EdgeCommException {
        return getBody(res, false);
    }

    /**
     * Reads the body before checking the code so the exception can carry it. A 403 becomes
     * TokenExpired during registration, so isRetryNeeded can renew tokens, and
     * RegisterExpiredException elsewhere, so only the registration is redone; any other non-200
     * becomes an EdgeCommException with the code and body.
     */
    private static String getBody(Communicator.HttpResponse res, boolean isRegistration) throws EdgeCommException {
        final String body = res.read();

        if (res.code == SESSION_EXPIRED) {
            if (isRegistration) {
                throw new EdgeCommException.TokenExpired(body);
            }

            throw new RegisterExpiredException("Session Expired at: " + new Date());
        } else if (res.code != HttpURLConnection.HTTP_OK) {
            throw new EdgeCommException(res.code, body);
        }

        return body;
    }

    /**
     * Parser for ItvCommonObject, used with PRM_PLAYABLE_MAPPER to read the base resource fields
     * of a reply.
     */
    private static ItvJSONParser<?> getParser() throws NoSuchMethodException {
        return ItvJSONParser.getInstance(ItvCommonObject.class);
    }

    private PlayableResource getContentSourceDebug() {
        final String debugUrl = "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8";
        final String debugUrl44 = "https://devstreaming-cdn.apple.com4/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8";

        mPreviousUrl = debugUrl44.equals(mPreviousUrl) ? debugUrl : debugUrl44;

        return new PlayableResourceImpl(false, PlayableResource.Protocol.HLS, mPreviousUrl, "0", "None", 0, 0 , false);
    }

    private String mPreviousUrl;

    /**
     * A recording uses the dedicated recording endpoints only when the registration provides both
     * the source and the error URL.
     */
    private boolean shouldUseRecordingSource(PrmRegistrationObject registration, Playable playable){
        return (playable instanceof TvRecording && !TextUtils.isEmpty(registration.getHosts().recordingSourceUrl) && !TextUtils.isEmpty(registration.getHosts().recordingSourceErrorUrl));
    }

    /**
     * Requests the source with a GET, builds a PRMContentSource from the reply and attaches the
     * player headers. The default URL is contentSourceUrl/TYPE/ with the content id as a JSON
     * array string; the recording endpoint replaces the URL and takes the recording id as is.
     */
    private PRMContentSource getContentSource(PrmRegistrationObject registration, Playable playable, final String cacheId) throws IOException, EdgeCommException, JSONException, NoSuchMethodException {

        boolean useRecordingSouce = shouldUseRecordingSource(registration, playable);

        Map<String, Object> params = new HashMap<>();

        final ItvObjectType itvObjectType = getPrmContentType(playable.getType());

        String contentSourceUrl = registration.getHosts().contentSourceUrl + "/" + itvObjectType + "/";

        // Restart TV requests pass the current time as endDateTime.
        if (PlayMode.getDefault(playable) == PlayMode.RESTART_TV) {
            params.put("endDateTime", System.currentTimeMillis());
        }

        // The id is wrapped in brackets and quotes, so id 42 is sent as ["42"].
        params.put("contentId", String.format("[\"%s\"]", getPrmContentId(playable)));
        params.put( "deviceInfoToken", registration.getDeviceInfoToken());

        if (isPlayableForDownload(playable)) {
            params.put(PARAM_FOR_DOWNLOAD, true);
        }

        final String serviceSessionId = getServiceSessionId(registration);

        params.put("serviceSessionId", serviceSessionId);

        if (useRecordingSouce){
            contentSourceUrl = registration.getHosts().recordingSourceUrl;

            // Adds a trailing slash when missing, so the recording URL has the same form as the
            // default one.
            if (!contentSourceUrl.endsWith("/")) {
                contentSourceUrl += "/";
            }

            params.put("contentId", ((TvRecording) playable).getId());
        }

        ItvLog.d(TAG, "auth: " + getPostAuthHeadersMap().keySet());
        ItvLog.d(TAG, "serviceSessionId: " + serviceSessionId);
        ItvLog.d(TAG, "contentId: " + params.get("contentId"));
        ItvLog.d(TAG, "deviceInfoToken: " + params.get("deviceInfoToken"));

        Communicator.HttpResponse res = http.get(ItvEdgeManager.getURL(contentSourceUrl, params), getPostAuthHeadersMap(), null);

        PRMContentSource source;
        try {
            final String responseString = PRMManager.getBody(res);

            // The recording endpoint returns the source object itself; the default endpoint wraps
            // it in playback_resources, and only the first entry is used.
            JSONObject resultData = useRecordingSouce ? new JSONObject(responseString) :  new JSONObject(responseString).getJSONArray("playback_resources").getJSONObject(0);
            source = new PRMContentSource(session, registration, playable, getParser(), resultData, cacheId);
        } catch (EdgeCommException e) {
            // 480 clears the customer tokens and is turned into RegisterExpiredException, which
            // makes requestPlayback register again and retry once.
            if (res.code == PRM_ERROR_INVALID_CUSTOMER_TOKENS) {
                sessionDataManager.resetCustomerTokens();
                throw new RegisterExpiredException("Session Expired at: " + new Date());
            }

            // Codes from 500 up are reported through accessError in the background before the
            // original exception is rethrown.
            if(res.code >= INTERNAL_SERVER_ERROR){
                ItvLog.e(TAG, "res.errorCode = " + res.code);
                accessError(registration, contentSourceUrl, res.code);

            }
            throw e;
        }

        // Headers are attached only after a successful parse, so a thrown error leaves no
        // half-built source.
        createPlayerHeaders(source, registration, serviceSessionId, playable);
        return source;
    }

    /**
     * Copies the playback resource id and token into a request body when present; empty values are
     * left out.
     */
    private static void fillContentSourceIds(JSONObject jsonObject, PRMContentSource contentSource) throws JSONException {
        if (!TextUtils.isEmpty(contentSource.playbackResourceId)) {
            jsonObject.put("playbackResourceId", contentSource.playbackResourceId);
        }

        if (!TextUtils.isEmpty(contentSource.playbackResourceToken)) {
            jsonObject.put("playbackResourceToken", contentSource.playbackResourceToken);
            ItvLog.d(TAG, "playbackResourceToken: " + contentSource.playbackResourceToken);
        }
    }

    /**
     * Reports the previous source's error to the content error endpoint with a POST and uses the
     * reply as the new source; if that reply has no playback URL, a fresh getContentSource call is
     * made under the same cache id.
     */
    private PRMContentSource getContentError(PrmRegistrationObject registration, Playable playable,
                                             final PRMContentSource source) throws JSONException, EdgeCommException, IOException, NoSuchMethodException {

        final ItvObjectType itvObjectType = getPrmContentType(playable.getType());

        boolean useRecordingSource = shouldUseRecordingSource(registration, playable);

        // Builds errorUrl/TYPE/, taking the recording error URL when the recording endpoints are
        // in use.
        final String contentSourceErrorUrl = (useRecordingSource ? registration.getHosts().recordingSourceErrorUrl : registration.getHosts().contentSourceErrorUrl) + '/' + itvObjectType + '/';

        final JSONObject data = new JSONObject();
        data.put("contentId", getPrmContentId(playable));

        if (isPlayableForDownload(playable)) {
            data.put(PARAM_FOR_DOWNLOAD, true);
        }

        if (PlayMode.getDefault(playable) == PlayMode.RESTART_TV) {
            data.put("endDateTime", System.currentTimeMillis());
        }

        data.put("deviceInfoToken", registration.getDeviceInfoToken());
        // errorId is the code that marked the cached source; this path only runs for sources with
        // hasError set.
        data.put("errorId", source.errorCode);

        fillContentSourceIds(data, source);

        final String serviceSessionId = getServiceSessionId(registration);

        ItvLog.d(TAG, "serviceSessionId: " + serviceSessionId);

        data.put("serviceSessionId", serviceSessionId);

        Communicator.HttpResponse res = http.post(ItvEdgeManager.getURL(contentSourceErrorUrl, null),
                getPostAuthHeadersMap(), data.toString());

        final String responseString = PRMManager.getBody(res);
        final JSONObject resultData = new JSONObject(responseString);

        PRMContentSource resource = new PRMContentSource(session, registration, playable, getParser(), resultData, source.cacheId);

        if(TextUtils.isEmpty(resource.getPlaybackUrl())) {
            resource = getContentSource(registration, playable, source.cacheId);
        }

        createPlayerHeaders(resource, registration, serviceSessionId, playable);
        return resource;
    }

    /**
     * Recording counterpart of getContentError: sends the recording id, tokens and service session
     * id as GET query parameters to the recording error URL, without an errorId, and falls back to
     * getContentSource when the reply has no playback URL.
     */
    private PRMContentSource getRecordingError(PrmRegistrationObject registration, Playable playable, final PRMContentSource source) throws JSONException, EdgeCommException, IOException, NoSuchMethodException {

        final String contentSourceErrorUrl = registration.getHosts().recordingSourceErrorUrl;

        final Map<String, Object> data = new HashMap<>();

        data.put("contentId", ((TvRecording) playable).getId());
        data.put("deviceInfoToken", registration.getDeviceInfoToken());

        if (!TextUtils.isEmpty(source.playbackResourceId)) {
            data.put("playbackResourceId", source.playbackResourceId);
        }

        if (!TextUtils.isEmpty(source.playbackResourceToken)) {
            data.put("playbackResourceToken", source.playbackResourceToken);
            ItvLog.d(TAG, "playbackResourceToken: " + source.playbackResourceToken);
        }

        final String serviceSessionId = getServiceSessionId(registration);

        data.put("serviceSessionId", serviceSessionId);

        Communicator.HttpResponse res = http.get(ItvEdgeManager.getURL(contentSourceErrorUrl, data), getPostAuthHeadersMap(), null);

        final JSONObject resultData = new JSONObject(getBody(res));
        PRMContentSource resource = new PRMContentSource(session, registration, playable, getParser(), resultData, source.cacheId);

        if(TextUtils.isEmpty(resource.getPlaybackUrl())) {
            resource = getContentSource(registration, playable, source.cacheId);
        }

        createPlayerHeaders(resource, registration, serviceSessionId, playable);
        return resource;
    }

    /**
     * Sets the headers the player sends with its requests. getCustomerTokensIfValid throws
     * RegisterExpiredException for invalid tokens, which fails the whole source request;
     * non-purchasable content sends an empty purchase token.
     */
    private void createPlayerHeaders(final PRMContentSource resource, PrmRegistrationObject registration, String serviceSessionId, Playable playable) throws IOException, EdgeCommException, JSONException {

        final String purchaseToken = (playable instanceof Purchasable ? ((Purchasable) playable).getPurchaseProofToken() : "");

        // Authorization comes from the session result and is empty when there is none.
        resource.addHeaderParam("Authorization", getAuthHeader());

        resource.addHeaderParam("mn-prm-session", registration.getPRMSessionToken());
        resource.addHeaderParam("mn-playback", resource.playbackResourceToken);
        resource.addHeaderParam("mn-packages", getCustomerTokensIfValid().getPackagesToken());
        resource.addHeaderParam("mn-services", serviceSessionId);
        resource.addHeaderParam("mn-device-filters", registration.getDeviceInfoToken());
        resource.addHeaderParam("mn-purchase", purchaseToken);
    }

    private Promise<Void> createDRMProxyError(final PRMContentSource source, final Playable playable) {

        final Object licenseUrl;
        // Proceeds only when the failure can be tied to the DRM proxy: a playable, a prmv4
        // endpoint, a registration with proxy and proxy error URLs, and a license URL on the
        // source that contains the proxy URL. Otherwise the method returns null without a request.
        final boolean isDRMProxyError = playable != null
                && getEndPoint(EndPoint.Id.prmv4) != null
                && source.registration != null
                && !TextUtils.isEmpty(source.registration.getHosts().drmProxyUrl)
                && !TextUtils.isEmpty(source.registration.getHosts().drmProxyErrorUrl)
                && ((licenseUrl = source.getProtocolData("PROTOCOL_DATA_LICENSE_URL")) instanceof String)
                && ((String) licenseUrl).contains(source.registration.getHosts().drmProxyUrl);

        if (!isDRMProxyError) {
            return null;
        }

        // Posts an empty body to errorUrl/TYPE/contentId on the network pipeline, so proxy error
        // URL E, type ASSET and id 9 give E/ASSET/9; on the recording endpoints the recording id
        // replaces the content id.
        return session.getBus().network.makePromise(() -> {

            final ItvObjectType itvObjectType = getPrmContentType(playable.getType());

            String contentId = getPrmContentId(playable);

            boolean useRecordingSource = shouldUseRecordingSource(source.registration, playable);

            if (useRecordingSource) {
                contentId = ((TvRecording) playable).getId();
            }

            String contentSourceErrorUrl = source.registration.getHosts().drmProxyErrorUrl;
            final StringBuilder builder = new StringBuilder(contentSourceErrorUrl);

            if (!contentSourceErrorUrl.endsWith("/")) {
                builder.append("/");
            }

            contentSourceErrorUrl = builder.append(itvObjectType).append("/").append(contentId).toString();

            final Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", getAuthHeader());
            headers.put("mn-prm-session", source.registration.getPRMSessionToken());
            Communicator.HttpResponse res = http.post(ItvEdgeManager.getURL(contentSourceErrorUrl, null),
                    headers, "");

            // The response is closed even when drmErrorHandler throws, and the promise resolves to
            // null on success.
            try {
                drmErrorHandler(source, sessionDataManager, res);
            } finally {
                res.close();
            }
            return Promise.forValue(null);
        });

    }

    /**
     * Maps a DRM proxy error reply to an outcome: 480 resets the customer tokens and then, like
     * 403, drops the registration fully and throws RegisterExpiredException; the three concurrency
     * codes throw ConcurrencyCheckException with stopping enabled; 307 returns quietly; any other
     * non-200 throws EdgeCommException with the body.
     */
    private void drmErrorHandler(final PRMContentSource source, final SessionDataManager sessionDataManager, final Communicator.HttpResponse res) throws EdgeCommException, JSONException, ConcurrencyCheckException {
        switch (res.code) {
            case PRM_ERROR_INVALID_CUSTOMER_TOKENS:
                sessionDataManager.resetCustomerTokens();
                // fall through
            case SESSION_EXPIRED:
                forgetRegistrationPromise(Promise.Amnesia.FULL);
                throw new RegisterExpiredException("Session Expired at: " + new Date());
            case PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED:
                /* no break */
            case PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED:
                /* no break */
            case PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED:
                final ConcurrencyCheckResponse concurrencyCheckResponse = new ConcurrencyCheckResponse(res.code, true, source.registration, new JSONObject(res.read()));

                throw new ConcurrencyCheckException(source, concurrencyCheckResponse);
            case WRONG_SERVER_ERROR:
                ItvLog.e(TAG, "FIXME: drmProxyError: Wrong server!!!");
                return;
        }

        if (res.code != HttpURLConnection.HTTP_OK) {
            throw new EdgeCommException(res.code, res.read());
        }
    }

    /**
     * Throws RegisterExpiredException instead of returning tokens that checkTokensValidity
     * rejects.
     */
    private CustomerTokens getCustomerTokensIfValid() throws EdgeCommException, JSONException, IOException {
        if (!sessionDataManager.checkTokensValidity()) {
            throw new RegisterExpiredException("Customer tokens are invalid");
        }

        return sessionDataManager.getCustomerTokens();
    }

    /**
     * Headers come from the prmv4 endpoint when the session has one and from prm otherwise, the
     * same preference as getEndPoint.
     */
    private Map<String, String> getPostAuthHeadersMap() {
        if (getEndPoint(EndPoint.Id.prmv4) != null) {
            return edgeManager.getPostAuthHeadersMap(EndPoint.Id.prmv4);
        }

        return edgeManager.getPostAuthHeadersMap(EndPoint.Id.prm);
    }

    /**
     * Public entry point; allows one retry after a retryable registration or session error.
     */
    public Promise<PlayableResource> requestPlayback(Playable playable, PlayerType playerType) {
        return requestPlayback(playable, playerType, true);
    }

    /**
     * Fails at once without device data. With PROTOCOL_PREFERENCE 2 registration starts directly;
     * otherwise a VUID request for the device CAS id runs first and registration follows whether
     * it succeeds or fails.
     */
    private Promise<PrmRegistrationObject> registerPrm() {
        if (edgeManager.getDeviceData() == null) {
            return Promise.forError(new RuntimeException("Session is closed. Can't register in PRM!"));
        }

        if (PlayableImpl.PROTOCOL_PREFERENCE == 2) {
            return Promise.forPromise(registerPrm(true));
         } else {
            return Promise.forPromise(sessionDataManager.getVuid(edgeManager.getDeviceData().getCasId()).also2(
                    vuid -> registerPrm(true),
                    error -> registerPrm(true)));
        }
    }

    /**
     * Gets the policy token, then a matching or new registration. On failure isRetryNeeded
     * decides: a retryable error with retryAny true starts over once with retryAny false, and
     * every other error is returned.
     */
    private Promise<PrmRegistrationObject> registerPrm(final boolean retryAny) {
        final PrmConnectionType connectionType = getConnectionType(playerType);

        return getPrmData().also(new Functions.F1<Promise<PrmRegistrationObject>, JSONObject>() {
            @Override
            public Promise<PrmRegistrationObject> apply(JSONObject o) {
                try {
                    // A missing policyManagerData object is rethrown unchecked; a missing token
                    // becomes an empty session id.
                    String sessionId = o.getJSONObject("policyManagerData").optString("token", "");

                    return getPrmRegisterPromise(connectionType, getEndPoint().getBaseUrl(), sessionId, getPostAuthHeadersMap());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }).then(Promise.identity(), new Functions.F1<Promise<PrmRegistrationObject>, Exception>() {
            @Override
            public Promise<PrmRegistrationObject> apply(Exception e) {
                if (isRetryNeeded(e) == RETRY_NEEDED && retryAny) {
                    return registerPrm(!retryAny);
                }

                return Promise.forError(e);
            }
        });
    }

    /**
     * Records the player type, then returns a cached source's promise when it has not expired and
     * has either no error or a cacheable one. Otherwise it registers, fetches the source and
     * resolves the returned promise with that chain.
     */
    private Promise<PlayableResource> requestPlayback(final Playable playable, PlayerType playerType,
                                                      final boolean retryAny) {
        this.playerType = playerType;

        final PrmConnectionType connectionType = getConnectionType(playerType);
        final String cacheId = getCacheId(playable, connectionType);

        // The cached source is passed on even when expired, so one with a non-cacheable error
        // still sends this request to the error endpoint.
        PRMContentSource resource = responseCache.get(cacheId);

        final boolean isPRMError = resource != null && resource.hasError();

        if (resource != null && resource.cacheExpireMillis > System.currentTimeMillis() && (!isPRMError || resource.isErrorCached())) {
            return resource.promise;
        }

        // Created before the chain so getPrmContentSourcePromise can store it on the new source
        // for later cache hits.
        final Promise<PlayableResource> response = Promise.forLater();
        // Keeps the registration for the fallback path; it stays null when no registration
        // arrived, and fetchProtocolData then skips the DRM proxy.
        final AtomicReference<PrmRegistrationObject> prmRegistration = new AtomicReference<>(null);

        @SuppressWarnings("Convert2Diamond") final Promise<PlayableResource> promise = registerPrm().also2(
                (prmRegistrationObject) -> {
                    prmRegistration.set(prmRegistrationObject);
                    return getPrmContentSourcePromise(prmRegistrationObject, resource, playable, cacheId, response);
                },
                (e) -> {
                    // Retries once when allowed; resource and PCA errors and a failed auto login
                    // go to the caller, and any other error falls back to the playable's default
                    // resource for this player type, with its DRM license data filled in.
                    final int runRetry = isRetryNeeded(e);

                    if (runRetry == RETRY_NEEDED && retryAny) {
                        return requestPlayback(playable, playerType, !retryAny);
                    } else if (e instanceof ResourceException
                            || e instanceof PCAException
                            || runRetry == RETRY_NOT_NEEDED_DO_AUTOLOGIN) {
                        return Promise.forError(e);
                    } else {
                        PlayableResource playableResource = PlayableImpl.getDefaultPlayableResource(playable.getMultiplePlayableResources(), playerType);

                        return fetchProtocolData(playableResource, prmRegistration.get());
                    }
                }
        );
        response.resolve(promise);
        return response;
    }

    /**
     * Sets the license URL for encrypted DASH content. With the DRM proxy it is drmProxyUrl plus
     * /Widevine, so P gives P/Widevine, an existing URL is kept, and one player type also gets
     * PROTOCOL_DATA_USE_DRM_PROXY; without the proxy the URL is derived from a VUID fetched for
     * the device CAS id. Other content is returned as is.
     */
    private <T extends PlayableResource> Promise<T> fetchProtocolData(final T playableResource, PrmRegistrationObject prm) {
        if (playableResource == null) {
            return Promise.forError(new IllegalArgumentException("PlayableResource is NULL"));
        }

        final boolean isWidevine = playableResource.isEncrypted() && playableResource.getPlayableProtocol() == PlayableResource.Protocol.DASH;

        if (isWidevine && useDrmProxy(prm)) {

            if (TextUtils.isEmpty((CharSequence) playableResource.getProtocolData("PROTOCOL_DATA_LICENSE_URL"))) {
                final String licenseUrl = prm.getHosts().drmProxyUrl + "/" +  DRM_TYPE_WIDEVINE;

                ItvLog.d(TAG, "Content is encrypted. Using drmProxyUrl: " + licenseUrl);

                playableResource.setProtocolData("PROTOCOL_DATA_LICENSE_URL", licenseUrl);

                if(playerType == PlayerType.VisualOn){
                    playableResource.setProtocolData("PROTOCOL_DATA_USE_DRM_PROXY", true);
                }
            }

            return Promise.forValue(playableResource);
        }

        if (isWidevine) {
            ItvLog.d(TAG, "Content is encrypted. Requesting VUID");

            return sessionDataManager.getVuid(edgeManager.getDeviceData().getCasId()).then(
                    vuid -> {
                        playableResource.setProtocolData("PROTOCOL_DATA_LICENSE_URL", ItvEdgeManager.getWidevineLicenseUrl(vuid));
                        return playableResource;
                    }
            );
        }

        return Promise.forValue(playableResource);
    }

    /**
     * Registers first; if registration fails it still fills protocol data but passes no
     * registration, so encrypted DASH content takes the VUID path.
     */
    public <T extends PlayableResource> Promise<T> fetchProtocolData(T playableResource) {
        return registerPrm().also2(
                (prmRegistrationObject) -> fetchProtocolData(playableResource, prmRegistrationObject),
                (e) -> fetchProtocolData(playableResource, null)
        );
    }

    /**
     * Fetches a PRM source on the network pipeline, optionally passes it through PCA, then caches
     * and checks it. Private recordings without the recording endpoints are rejected before any
     * request.
     */
    private Promise<PlayableResource> getPrmContentSourcePromise(final PrmRegistrationObject registration, final
                                                                 PRMContentSource resource, final Playable playable, final String cacheId, final Promise<PlayableResource> response) {

        boolean useRecordingSource = shouldUseRecordingSource(registration, playable);

        if (PlayableImpl.getDefaultPlayableResource(playable.getMultiplePlayableResources(), playerType) instanceof PlayableResource.Private && !useRecordingSource) {
            return Promise.forError(new Exception("Skip PRM for private recording!"));
        } else {
            return session.getBus().network.makePromise(new Callable<Promise<PRMContentSource>>() {
                @Override
                public Promise<PRMContentSource> call() {
                    try {
                        PRMContentSource _resource;
                        // A cached source with a non-cacheable error is reported to the matching
                        // error endpoint, which returns its replacement; otherwise a new source is
                        // requested.
                        if (resource != null && resource.hasError() && !resource.isErrorCached()) {
                            if (useRecordingSource) {
                                _resource = getRecordingError(registration, playable, resource);
                            } else {
                                _resource = getContentError(registration, playable, resource);
                            }
                        } else {
                            _resource = getContentSource(registration, playable, cacheId);
                        }

                        // PCA is skipped for casting players. When the source asks for PCA, the
                        // reply replaces protocol, URL and encryption; with the DRM proxy, PRM
                        // headers are rebuilt only when the PCA license URL shares the proxy's
                        // host, and the PCA headers and license URL are then added.
                        if ( playerType != PlayerType.GooglePlayer){
                            PCAResponse pcaResponse = requestPCAIfNeeded(registration, _resource, edgeManager.getDeviceData(), playerType);
                            if (pcaResponse != null) {

                                _resource = PRMContentSource.clone(_resource, pcaResponse);

                                if(useDrmProxy(registration)){

                                    if (isPRMLicenseServer(registration, pcaResponse.getProtocolData().getLicenseUrl())) {
                                        createPlayerHeaders(_resource, registration, getServiceSessionId(registration), playable);
                                    }else{
                                        _resource.setPRMLicenseServer(false);
                                    }

                                    for (Map.Entry<String, String> entry : pcaResponse.getHeaderParams().entrySet()) {
                                        _resource.addHeaderParam(entry.getKey(), entry.getValue());
                                    }

                                    _resource.setProtocolData("PROTOCOL_DATA_LICENSE_URL", pcaResponse.getProtocolData().getLicenseUrl());
                                }
                            }
                        }

                        return Promise.forValue(_resource);
                    } catch (Exception e) {
                        // we can't pass it to the promise like this, so throwing Exception to trigger the promise's body error callback
                        throw new Promise.RuntimeExecutionException(e);
                    }
                }
            }).also(new Functions.F1<Promise<PlayableResource>, PRMContentSource>() {
                @Override
                public Promise<PlayableResource> apply(final PRMContentSource source) {
                    // The source is cached before the checks, so a failing source stays in cache
                    // marked with its code and decides how the next request for its key behaves.
                    responseCache.put(source.cacheId, source);

                    source.promise = response;

                    // Checks run in order and the first failure throws: the server's errorCode, a
                    // missing playback URL (1003), a protocol the player cannot use (1001) and a
                    // DRM configuration problem (1002).
                    if (source.errorCode != 0) {
                        throwError(source, source.errorCode);
                    }

                    if (!checkPlaybackAvailable(source)) {
                        throwError(source, PRM_ERROR_PLAYBACK_BLOCKED);
                    }

                    if (!checkProtocol(source, playerType)) {
                        throwError(source, PRM_ERROR_WRONG_STREAM_PROTOCOL);
                    }

                    if (!PlayableResource.checkEncryption(source)) {
                        throwError(source, PRM_ERROR_WRONG_DRM_CONFIGURATION);
                    }

                    return fetchProtocolData(source, registration);
                }

                // Logs the code, marks the cached source with it and rejects the chain with a
                // ResourceException carrying the same code.
                private void throwError(PRMContentSource source, int code) {
                    sendLogglyError(code, playable);
                    source.markForError(code);

                    throw new Promise.RuntimeExecutionException(new ResourceException(source, code));
                }
            });
        }
    }

    /**
     * Sends the code as text with LOW severity for expected errors and HIGH for others.
     */
    private void sendLogglyError(int code, CommonInfo commonInfo) {
        final LogglyModel model = LogglyModel.forMinerva(ItvSession.getInstance().getSessionData(), TAG, commonInfo, code + "", "PRM", isExpectedError(code) ? "LOW" : "HIGH", null, null);

        ItvSession.getInstance().getLogglyClient().send(model);
    }

    /**
     * The DRM proxy is used only with a prmv4 endpoint and a registration that has a non-empty
     * proxy URL.
     */
    private boolean useDrmProxy(PrmRegistrationObject prm) {
        return getEndPoint(EndPoint.Id.prmv4) != null && prm != null && !TextUtils.isEmpty(prm.getHosts().drmProxyUrl);
    }

    /**
     * Compares hosts only, so a license URL on the proxy's host with another path counts as a
     * match; a null proxy URL or a malformed URL gives false.
     */
    private boolean isPRMLicenseServer(PrmRegistrationObject prm, String licenseServer) {

        try {
            if (prm.getHosts().drmProxyUrl != null) {
                URL url1 = new URL(licenseServer);
                URL url2 = new URL(prm.getHosts().drmProxyUrl);

                if (url1.getHost().equals(url2.getHost())) {
                    return true;
                }
            }
        } catch (MalformedURLException ignore) {

        }

        return false;
    }

    /**
     * Returns null unless the source is marked PCA. Otherwise posts device, content and id data to
     * the PCA URL; 200 yields a PCAResponse, 403 a TokenExpired and any other code a PCAException
     * carrying the body.
     */
    private PCAResponse requestPCAIfNeeded(PrmRegistrationObject registrationObject,
                                           PRMContentSource contentSource,
                                           DeviceFollowData deviceFollowData,
                                           PlayerType playerType) throws IOException, EdgeCommException, JSONException {
        if (!contentSource.isPCA()) {
            return null;
        }

        final String pcaUrl = registrationObject.getHosts().paseoUrl;

        final JSONObject data = new JSONObject();
        data.put("casId", deviceFollowData.getCasId());

        String deviceType = deviceFollowData.getDeviceFollowArgType();
        if (playerType == PlayerType.GooglePlayer) {
            deviceType = "casting";
        }
        data.put("deviceType", deviceType);
        data.put("contentUrl", contentSource.getPlaybackUrl());
        // The protocol gets a _PCA suffix, so DASH becomes DASH_PCA when the protocol prints its
        // name.
        data.put("protocol", contentSource.getPlayableProtocol() + "_PCA");
        data.put("encryption", contentSource.getEncryptionType());
        data.put("userId", sessionDataManager.getCustomerResult().getExternalID());

        fillContentSourceIds(data, contentSource);

        data.put("osVersion", null);
        data.put("deviceOs", deviceFollowData.getDevicePlatform());
        data.put("deviceModel", deviceFollowData.getDeviceModel());
        data.put("deviceVersion", null);
        data.put("deviceBrand", deviceFollowData.getDeviceBrand());

        // App version and proxy URL are sent only with a prmv4 endpoint.
        if (getEndPoint(EndPoint.Id.prmv4) != null) {
            data.put("appVersion", deviceFollowData.getVersion());

            if (!TextUtils.isEmpty(registrationObject.getHosts().drmProxyUrl)) {
                data.put("drmProxyUrl", registrationObject.getHosts().drmProxyUrl);
            }
        }

        final Communicator.HttpResponse res = http.post(ItvEdgeManager.getURL(pcaUrl, null), getPostAuthHeadersMap(), data.toString());

        final String body =  res.read();

        if (res.code == HttpURLConnection.HTTP_OK) {
                final JSONObject jsonObject = new JSONObject(body);
                ItvLog.d(TAG, "PCAResponse: " + jsonObject);
                return new PCAResponse(jsonObject);
        } else if (res.code == SESSION_EXPIRED) {
            throw new EdgeCommException.TokenExpired(body);
        } else {
            throw new PCAException(res.code, body);
        }
    }

    /**
     * Returns null when the source does not require concurrency checks, so callers must handle a
     * null promise. Otherwise registers, then posts status, session token, playback session and
     * resource ids on the serial pipeline and returns the parsed response.
     */
    public Promise<ConcurrencyCheckResponse> concurrencyCheck(final PRMContentSource source, final String status, final String playbackSessionId, final String playbackSessionToken) {
        if (source.isConcurrencyChecked) {
            return registerPrm().also(new Functions.F1<Promise<ConcurrencyCheckResponse>, PrmRegistrationObject>() {
                @Override
                public Promise<ConcurrencyCheckResponse> apply(final PrmRegistrationObject register) {
                    return serialNetwork.makePromise(new Callable<Promise<PRMManager.ConcurrencyCheckResponse>>() {
                        @Override
                        public Promise<PRMManager.ConcurrencyCheckResponse> call() throws Exception {
                            JSONObject params = new JSONObject();
                            params.put("status", status);
                            params.put("sessionId", register.getToken());

                            ItvLog.d(TAG, "concurrencyCheck: ");

                            if (!TextUtils.isEmpty(playbackSessionId)) {
                                params.put("playbackSessionId", playbackSessionId);
                                ItvLog.d(TAG, "playbackSessionId: " + playbackSessionId);
                            }

                            fillContentSourceIds(params, source);

                            if (!TextUtils.isEmpty(playbackSessionToken)) {
                                params.put("playbackSessionToken", playbackSessionToken);
                                ItvLog.d(TAG, "playbackSessionToken: " + playbackSessionToken);
                            }

                            // Outages are reported here, and 500 or 403 raise an IOException that
                            // rejects this check.
                            final Communicator.HttpResponse res = makePostOnOutageCallAccessError(register, register.getHosts().getConcurrencyCheckUrl(), params.toString());

                            // Reads the connection URL before the body; when present it becomes
                            // the stored concurrency check URL for later checks.
                            replaceConcurrencyCheckUrl(res, register);

                            final String body = res.read();

                            // The body is parsed leniently, so an unreadable reply still yields a
                            // response with the status code, no devices and limit 0.
                            return Promise.forValue(new ConcurrencyCheckResponse(res.code, source.stopPlaybackOnConcurrencyError, register, getJsonObject(body)));
                        }
                    });
                }
            });
        }

        return null;
    }

    /**
     * Posts the given JSON to the given URL with the given Authorization value on the serial
     * pipeline, so it never overlaps the other concurrency checks; the outcome is only logged and
     * the promise resolves to null.
     */
    public Promise<Void> concurrencyCheckChromecast(final Triple<String, String, JSONObject> concurrencyCheckChromecastProps) {
        return serialNetwork.makePromise(() -> {
            URL url = ItvEdgeManager.getURL(concurrencyCheckChromecastProps.first, null);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json; charset=UTF-8");
            header.put("Authorization", concurrencyCheckChromecastProps.second);
            Communicator.HttpResponse res = http.post(url, header, concurrencyCheckChromecastProps.third.toString());

            if (res.code == HttpURLConnection.HTTP_OK) {
                ItvLog.d(TAG, "Chromecast concurrency check succeeded");
            } else {
                ItvLog.d(TAG, "Chromecast concurrency check failed");
            }

            return null;
        });
    }

    /**
     * Takes over another manager's cache, communicators and serial pipeline, then drops the
     * current registration so the next call registers again.
     */
    public void resync(ManagerHolder manager){
        this.responseCache = manager.prmManager.responseCache;
        this.http = manager.prmManager.http;
        this.httpConcurrency = manager.prmManager.httpConcurrency;
        this.serialNetwork = manager.prmManager.serialNetwork;

        forgetRegistrationPromise(Promise.Amnesia.FULL);
    }

    /**
     * Returns an empty object instead of throwing when the body is not valid JSON.
     */
    private JSONObject getJsonObject(String body){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(body);
        } catch (JSONException e) {
            ItvLog.w(TAG, "getJsonObject() failed to parse: body = [" + body + "]");
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * A transport failure is reported with code 0 and rethrown. Codes 500 to 599 are reported to
     * accessError, and 403 drops the registration and starts a new one in the background. Only 500
     * and 403 then throw, so a 503 is reported but its response still reaches the caller.
     */
    private Communicator.HttpResponse makePostOnOutageCallAccessError(PrmRegistrationObject register, String url, String params) throws IOException {
        final Communicator.HttpResponse res;
        try {
            res = httpConcurrency.post(ItvEdgeManager.getURL(url, null), getPostAuthHeadersMap(), params);
        } catch (IOException e) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | http failure, cause = " + e.getLocalizedMessage());
            accessError(register, url, 0);
            throw e;
        }

        if (res.code >= INTERNAL_SERVER_ERROR && res.code < 600) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | response code = " + res.code);
            accessError(register, url, res.code);

        } else if (res.code == SESSION_EXPIRED) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | response code = " + res.code);
            forgetRegistrationPromise(Promise.Amnesia.FULL);
            registerPrm().poke();
        }

        if (res.code == INTERNAL_SERVER_ERROR || res.code == SESSION_EXPIRED) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | throw exception for: " + res.code);
            throw new IOException("makePostOnOutageCallAccessError");
        }
        return res;
    }


    /**
     * Fire and forget: posts the session token, failed URL, app version and an errorInfo with zero
     * retries, the code and the current time to the access error URL, then stores the concurrency
     * check URL from the reply on the registration. Failures of this call never reach the caller.
     */
    private void accessError(final PrmRegistrationObject register, final String url, final int code){
        session.makePromise("accessError", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                final JSONObject params = new JSONObject();
                params.put("sessionId", register.getToken());
                params.put("prmUrl", url);
                params.put("appVersion", edgeManager.getDeviceData().getVersion());
                final JSONObject errorInfo = new JSONObject();
                errorInfo.put("retries", 0);
                errorInfo.put("error", code);
                errorInfo.put("firstFailureTimestamp", System.currentTimeMillis());

                params.put("errorInfo", errorInfo);

                Communicator.HttpResponse res = httpConcurrency.post(ItvEdgeManager.getURL(register.getHosts().accessErrorUrl, null), getPostAuthHeadersMap(),  params.toString());

                register.getHosts().setConcurrencyCheckUrl(new PrmRegistrationObject.Hosts(new JSONObject(getBody(res))).getConcurrencyCheckUrl());
                return null;
            }
        }).poke();
    }

    /**
     * Leaves the stored URL unchanged when the response has no connection URL.
     */
    private void replaceConcurrencyCheckUrl(Communicator.HttpResponse res, PrmRegistrationObject register){
        URL reminderUrl = res.getConnectionUrl();
        if(reminderUrl != null){
            register.getHosts().setConcurrencyCheckUrl(reminderUrl.toString());
        }
    }

    /**
     * Classifies an error and clears cached state along the way. TokenExpired drops the
     * registration; without token login the token data is forgotten and a retry is needed, while
     * with token login auto login is tried and its result decides. RegisterExpiredException and
     * 480 also ask for a retry, the latter after resetting customer tokens. Other errors except
     * BadRequest forget registration and token results at FAILURES_ONLY level and need no retry.
     */
    private int isRetryNeeded(Exception e) {
        boolean isAutoLogin = false;

        if (e instanceof EdgeCommException.TokenExpired) {
            forgetRegistrationPromise(Promise.Amnesia.FULL);

            boolean isTokenLogin = isHeaderLogin();

            if (!isTokenLogin) {

                if (e instanceof EdgeCommException.TokenExpired) {
                    forgetToken(Promise.Amnesia.FULL);
                }

                return RETRY_NEEDED;
            }

            isAutoLogin = edgeManager.doAutoLogin();

            if (!isAutoLogin) {
                return RETRY_NOT_NEEDED_DO_AUTOLOGIN;
            } else {
                return RETRY_NEEDED;
            }
        } else if (e instanceof RegisterExpiredException) {
            forgetRegistrationPromise(Promise.Amnesia.FULL);
            return RETRY_NEEDED;
        } else if (e instanceof EdgeCommException && ((EdgeCommException) e).getResponseCode() == PRM_ERROR_INVALID_CUSTOMER_TOKENS) {
            forgetRegistrationPromise(Promise.Amnesia.FULL);
            sessionDataManager.resetCustomerTokens();
            return RETRY_NEEDED;
        }

        if (!(e instanceof RegisterPromise.BadRequest)) {
            forgetRegistrationPromise(Promise.Amnesia.FAILURES_ONLY);

            forgetToken(Promise.Amnesia.FAILURES_ONLY);

        }

        return RETRY_NOT_NEEDED;
    }

    /**
     * Fails without a PRM endpoint. Token login needs no policy data and gets a stub whose
     * policyManagerData has no token, so registration sends no sessionId; otherwise it waits for
     * the session's token data.
     */
    private Promise<JSONObject> getPrmData() {
        if (getEndPoint() == null) {
            return Promise.forError(new RuntimeException("PRM not configured"));
        }

        boolean isTokenLogin = isHeaderLogin();

        if (isTokenLogin) {
            try {
                return Promise.forValue(new JSONObject().put("policyManagerData", new JSONObject()));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return sessionDataManager.getTokenData();
    }

    /**
     * Requires a configured PRM endpoint; getPrmData checks for one before calling this.
     */
    private boolean isHeaderLogin() {
        return getEndPoint().isTokenLogin();
    }

    private String getAuthHeader() {
        final SessionResult sessionResult = edgeManager.getSessionResult();

        if (sessionResult != null) {
            return sessionResult.getAuthorizationHeader().get("Authorization");
        }

        return "";
    }

    private EndPoint getEndPoint(EndPoint.Id id) {
        final SessionResult result = edgeManager.getSessionResult();
        if (result == null) {
            return null;
        }

        return result.getEndPoint(id);
    }

    /**
     * Prefers the prmv4 endpoint and falls back to prm; null when neither exists or there is no
     * session result.
     */
    private EndPoint getEndPoint() {
        EndPoint endPoint;

        endPoint = getEndPoint(EndPoint.Id.prmv4);
        if (endPoint != null) {
            return endPoint;
        }

        endPoint = getEndPoint(EndPoint.Id.prm);

        return endPoint;
    }

    public boolean hasPRM() {
        return getEndPoint() != null;
    }

    /**
     * Reuses the stored registration while connection type, endpoint, session id and player type
     * match; otherwise replaces it with a new one on the network pipeline, built from the current
     * device data and region id.
     */
    private Promise<PrmRegistrationObject> getPrmRegisterPromise(PrmConnectionType connectionType, String endpoint, String sessionId, Map<String, String> headers) {
        if ((prmRegisterPromise == null) || (!prmRegisterPromise.matches(connectionType, endpoint, sessionId, playerType))) {
            prmRegisterPromise = new RegisterPromise(sessionDataManager, edgeManager, http, session.getBus().network, connectionType, endpoint, sessionId, headers, edgeManager.getDeviceData(), playerType, sessionDataManager.getRegionId());
        }

        return prmRegisterPromise;
    }

    /**
     * Asks the stored registration to forget at the given level; if it is pending afterwards, it
     * is dropped so getPrmRegisterPromise builds a fresh one.
     */
    private void forgetRegistrationPromise(Promise.Amnesia level) {
        if (prmRegisterPromise != null) {
            ItvLog.d(TAG, "forgetRegistrationPromise() " + level);
            prmRegisterPromise.forgetResult(level);

            if (prmRegisterPromise.getStatus() == Promise.Status.PENDING) {
                prmRegisterPromise = null;
            }
        }
    }

    /**
     * Applies the same level to both the token data and the token promise of the session data
     * manager.
     */
    private void forgetToken(Promise.Amnesia level) {
        sessionDataManager.getTokenData().forgetResult(level);
        sessionDataManager.getToken().forgetResult(level);
    }

    private static boolean checkPlaybackAvailable(PlayableResource source) {
        return !TextUtils.isEmpty(source.getPlaybackUrl());
    }

    /**
     * UNKNOWN and APP protocols pass; any other passes only if getDefaultPlayableResource picks it
     * for this player type from a one-element list.
     */
    private static boolean checkProtocol(PlayableResource source, PlayerType playerType) {
        if (source.getPlayableProtocol() == PlayableResource.Protocol.UNKNOWN || source.getPlayableProtocol() == PlayableResource.Protocol.APP) {
            return true;
        }

        final List<PlayableResource> resourceList = new ArrayList<>(1);
        resourceList.add(source);

        return PlayableImpl.getDefaultPlayableResource(resourceList, playerType) != null;
    }

    /**
     * Prefers the registration's service session id and falls back to the services token from
     * valid customer tokens, which throws when they are invalid.
     */
    private String getServiceSessionId(PrmRegistrationObject registration) throws EdgeCommException, JSONException, IOException {
        String prmServiceSessionId = registration.getServiceSessionId();
        return TextUtils.isEmpty(prmServiceSessionId) ? getCustomerTokensIfValid().getServicesToken() : prmServiceSessionId;
    }
}
