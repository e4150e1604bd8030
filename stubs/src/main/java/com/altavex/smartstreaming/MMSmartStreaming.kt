// Stand-in for the quality-of-experience SDK (not served by any registry; its analytics service
// is not rebuilt). It sends nothing: it keeps the registration, the session and every report that
// it receives, in order, so that they can be read back (reports).
package com.altavex.smartstreaming

import org.json.JSONObject
import java.net.URL

enum class MMPlayerState { PLAYING, PAUSED, STOPPED }

enum class MMAdState {
    AD_REQUEST, AD_IMPRESSION, AD_STARTED, AD_PLAYING, AD_PAUSED, AD_RESUMED,
    AD_FIRST_QUARTILE, AD_MIDPOINT, AD_THIRD_QUARTILE, AD_COMPLETED, AD_ENDED,
}

enum class MMAdType { AD_LINEAR, AD_NON_LINEAR }

enum class MMQBRMode { QBRModeDisabled, QBRModeQuality, QBRModeBitsave, QBRModeCostsave }

enum class MMOverridableMetric { ServerAddress, Latency, CDN }

enum class MMSmartStreamingInitializationStatus { Success, Failure }

interface MMSmartStreamingObserver {
    fun sessionInitializationCompleted(sessionId: Int?, status: MMSmartStreamingInitializationStatus, message: String?)
}

class MMChunkInformation {
    @JvmField var trackIdx: Int? = null
    @JvmField var bitrate: Int? = null
    @JvmField var sequence: Int? = null
}

class MMRepresentation(val trackId: Int, val bitrate: Int, val width: Int, val height: Int, val codec: String?)

class MMPresentationInfo {
    @JvmField var isLive = false
    @JvmField var duration = 0L
    @JvmField val representations = ArrayList<MMRepresentation>()
}

class MMAdInfo {
    @JvmField var adClient: String? = null
    @JvmField var adType: MMAdType? = null
    @JvmField var adID: String? = null
    @JvmField var adDuration: Long? = null
    @JvmField var adCreativeType: String? = null
    @JvmField var adServer: String? = null
    @JvmField var adPosition: String? = null
    var isSSAI = false
        private set

    fun setSSAI(ssai: Boolean) {
        isSSAI = ssai
    }
}

class MMRegistrationInformation(@JvmField var customerID: String?, @JvmField var playerName: String?) {
    @JvmField var component: String? = "ANDROIDSDK"
    @JvmField var playerBrand: String? = null
    @JvmField var playerModel: String? = null
    @JvmField var playerVersion: String? = null
    @JvmField var subscriberID: String? = null
    @JvmField var subscriberType: String? = null
    @JvmField var subscriberTag: String? = null
    @JvmField var domainName: String? = null

    /** The domain is registered as domainName. */
    var domain: String?
        get() = domainName
        set(value) {
            domainName = value
        }

    fun setPlayerInformation(brand: String?, model: String?, version: String?) {
        playerBrand = brand
        playerModel = model
        playerVersion = version
    }

    fun setSubscriberInformation(id: String?, type: String?, tag: String?) {
        subscriberID = id
        subscriberType = type
        subscriberTag = tag
    }
}

/** What the SDK knows of the asset; toJSON() and the JSONObject constructor read each other. */
class MMAVAssetInformation(@JvmField var assetID: String?, @JvmField var assetName: String?, @JvmField var videoId: String?) {
    @JvmField var assetURL: URL? = null
    @JvmField var metafileURL: URL? = null
    @JvmField var qbrMode = MMQBRMode.QBRModeDisabled
    @JvmField var isLive = false
    @JvmField var duration = 0L
    @JvmField var customKVPs: MutableMap<String, String>? = null

    constructor(json: JSONObject?) : this(json?.optString("assetId", null), json?.optString("assetName", null), json?.optString("videoId", null)) {
        json?.optString("assetURL", null)?.let { assetURL = URL(it) }
        json?.optString("qbrMode", null)?.let { qbrMode = MMQBRMode.valueOf(it) }
        json?.optJSONObject("customKVPs")?.let { kvps -> customKVPs = kvps.keys().asSequence().associateWith { kvps.getString(it) }.toMutableMap() }
    }

    fun toJSON(): String = JSONObject().apply {
        put("assetId", assetID)
        put("assetName", assetName)
        put("videoId", videoId)
        assetURL?.let { put("assetURL", it.toString()) }
        put("qbrMode", qbrMode.name)
        customKVPs?.let { put("customKVPs", JSONObject(it as Map<*, *>)) }
    }.toString()
}

class mmAd(
    private val adId: String?,
    @JvmField var adDuration: Long,
    private val streamType: String?,
    private val adServer: String?,
    private val position: String?,
) {
    var adCurrentPlaybackTimeInSec = 0L

    fun getAdId() = adId
    fun getAdDuration() = adDuration
    fun getStreamType() = streamType
    fun getAdServer() = adServer
    fun getPosition() = position
}

interface MMSSAIEventsListeners {
    fun onAdImpression(ad: mmAd?)
    fun onAdStarted(ad: mmAd?)
    fun onAdFirstQuartile(ad: mmAd?)
    fun onAdMidpoint(ad: mmAd?)
    fun onAdThirdQuartile(ad: mmAd?)
    fun onAdProgress(ad: mmAd?)
    fun onAdComplete(ad: mmAd?)
}

/** The server-side ad client: no ad service is rebuilt, so it keeps its set-up and finds no ads. */
class MMSmartStreamingNowtilusSSAIPlugin {
    val listeners = mutableListOf<MMSSAIEventsListeners>()
    var adUrl: String? = null
    var vastUrl: String? = null
    var playbackPosition = 0L

    fun addListener(listener: MMSSAIEventsListeners) {
        listeners += listener
    }

    fun mmSSAIClientInit(adUrl: String?, vastUrl: String?, enableAds: Boolean, enablePolling: Boolean, proxy: String?) {
        this.adUrl = adUrl
        this.vastUrl = vastUrl
    }

    fun reportPlaybackPosition(position: Long) {
        playbackPosition = position
    }

    fun closeSSAIAdManager() {
        listeners.clear()
    }
}

class MMSmartStreaming private constructor() {
    /** Every report in the order received, as "name value". */
    val reports = mutableListOf<String>()
    var session: String? = null
        private set

    private fun report(name: String, value: Any? = null) {
        reports += if (value == null) name else "$name $value"
    }

    fun initializeSession(mode: MMQBRMode, assetUrl: String?, metaUrl: String?, metadata: JSONObject?,
                          observer: MMSmartStreamingObserver?, isLive: Boolean) =
        startSession(mode, assetUrl, metadata.toString(), observer, isLive)

    fun initializeSession(mode: MMQBRMode, assetUrl: String?, metaUrl: String?, assetId: String?, assetName: String?,
                          videoId: String?, observer: MMSmartStreamingObserver?, isLive: Boolean) =
        startSession(mode, assetUrl, "$assetId/$assetName/$videoId", observer, isLive)

    /** A session starts only once the player is registered with a customer id. */
    private fun startSession(mode: MMQBRMode, assetUrl: String?, content: String, observer: MMSmartStreamingObserver?, isLive: Boolean) {
        val registered = registration?.customerID != null
        if (registered) {
            qbrMode = mode
            session = assetUrl
            report("session", "$assetUrl live=$isLive $content")
        }
        observer?.sessionInitializationCompleted(
            ++sessions,
            if (registered) MMSmartStreamingInitializationStatus.Success else MMSmartStreamingInitializationStatus.Failure,
            if (registered) null else "not registered",
        )
    }

    private var qbrMode = MMQBRMode.QBRModeDisabled
    private var presentation: MMPresentationInfo? = null

    fun setPresentationInformation(info: MMPresentationInfo) {
        presentation = info
        report("presentation", "live=${info.isLive} duration=${info.duration} representations=${info.representations.size}")
    }

    /** The bandwidth a track needs: its bitrate. */
    fun getQBRBandwidth(streamIndex: Int?, bitrate: Int?, bufferLength: Long, playbackPosition: Long): Long = (bitrate ?: 0).toLong()

    /** With QBR off the chunk stays as the player chose it. */
    fun getQBRChunk(chunk: MMChunkInformation): MMChunkInformation? = if (qbrMode == MMQBRMode.QBRModeDisabled) chunk else
        presentation?.representations?.getOrNull(chunk.trackIdx ?: -1)?.let { chunk }

    fun reportUserInitiatedPlayback() = report("userInitiatedPlayback")
    fun reportPlayerState(state: MMPlayerState?) = report("playerState", state)
    fun reportPlaybackPosition(position: Long) = report("playbackPosition", position)
    fun reportBufferLength(length: Long) = report("bufferLength", length)
    fun reportBufferingStarted() = report("bufferingStarted")
    fun reportBufferingCompleted() = report("bufferingCompleted")
    fun reportDownloadRate(rate: Long) = report("downloadRate", rate)
    fun reportChunkRequest(chunk: MMChunkInformation) = report("chunkRequest", "track=${chunk.trackIdx} bitrate=${chunk.bitrate}")
    fun reportABRSwitch(previousTrack: Int, currentTrack: Int) = report("abrSwitch", "$previousTrack->$currentTrack")
    fun reportFrameLoss(frames: Int) = report("frameLoss", frames)
    fun reportPlayerSeekCompleted(position: Long) = report("seekCompleted", position)
    fun reportError(error: String?, position: Long) = report("error", "$error at $position")
    fun reportCustomMetadata(key: String, value: String) = report("customMetadata", "$key=$value")
    fun reportMetricValue(metric: MMOverridableMetric, value: String?) = report("metric", "$metric=$value")
    fun reportAdState(state: MMAdState) = report("adState", state)
    fun reportAdInfo(info: MMAdInfo) = report("adInfo", "${info.adID} ${info.adPosition}")
    fun reportAdPlaybackTime(time: Long) = report("adPlaybackTime", time)
    fun reportAdError(error: String?, position: Long) = report("adError", "$error at $position")
    fun reportWifiSSID(ssid: String?) = report("wifiSSID", ssid)
    fun reportWifiDataRate(rate: Int) = report("wifiDataRate", rate)
    fun reportWifiSignalStrengthPercentage(strength: Double) = report("wifiSignalStrength", strength)
    fun setContentProviderDetails(name: String?) = report("contentProvider", name)

    companion object {
        private val instance = MMSmartStreaming()
        private var sessions = 0
        private var registration: MMRegistrationInformation? = null
        var manifestsFetchDisabled = false
            private set
        var logTrace = false
            private set

        @JvmStatic fun getInstance() = instance

        @JvmStatic fun getVersion() = "stand-in"

        @JvmStatic
        fun registerMMSmartStreaming(playerName: String?, customerId: String?, component: String?, subscriberId: String?,
                                     domainName: String?, subscriberType: String?, subscriberTag: String?) {
            registration = MMRegistrationInformation(customerId, playerName).apply {
                this.component = component
                this.domainName = domainName
                setSubscriberInformation(subscriberId, subscriberType, subscriberTag)
            }
            instance.report("register", "$customerId $playerName")
        }

        @JvmStatic
        fun reportPlayerInfo(brand: String?, model: String?, version: String?) =
            instance.report("playerInfo", "$brand $model $version")

        @JvmStatic
        fun reportDeviceInfo(brand: String?, model: String?, os: String?, osVersion: String?, carrier: String?, width: Int, height: Int) =
            instance.report("deviceInfo", "$brand $model $os $osVersion ${width}x$height")

        @JvmStatic
        @JvmOverloads
        fun updateSubscriber(subscriberId: String?, domainName: String?, subscriberTag: String? = registration?.subscriberTag) {
            registration?.apply {
                subscriberID = subscriberId
                this.domainName = domainName
                this.subscriberTag = subscriberTag
            }
        }

        @JvmStatic
        fun updateSubscriberID(subscriberId: String?) {
            registration?.subscriberID = subscriberId
        }

        @JvmStatic
        fun disableManifestsFetch(disable: Boolean) {
            manifestsFetchDisabled = disable
        }

        @JvmStatic
        fun enableLogTrace(enable: Boolean) {
            logTrace = enable
        }
    }
}
