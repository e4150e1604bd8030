/*
 * Reports the item being played to the AltaVex smart-streaming SDK. registerPlayerInformation
 * stores the CommonInfo and registers the Bitmovin player with registration details. It then
 * builds content metadata and asset information and reports a user-initiated playback. Every
 * derived property reads the stored commonInfo, and each falls back to "Unknown" when the content
 * type doesn't match. updateAssetInformation runs only after a registration, and clearAsset resets
 * the stored info so the next registration goes through.
 */
package com.vallenex.android.playback

import android.text.TextUtils
import com.bitmovin.player.api.Player
import com.altavex.qubit.ep.ContentMetadata
import com.altavex.qubit.ep.SDKExperienceProbe
import com.altavex.smartstreaming.MMAVAssetInformation
import com.altavex.smartstreaming.MMRegistrationInformation
import com.altavex.smartstreaming.MMSmartStreaming
import com.altavex.smartstreaming.MMSmartStreamingBitmovinAdaptor
import com.vallenex.android.ItvFusionApp
import com.vallenex.android.ItvSession
import com.vallenex.android.R
import com.vallenex.android.analytics.AnalyticsEventListenerImpl
import com.vallenex.android.backoffice.session.DeviceFollowData
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.Episodic
import com.vallenex.android.interfaces.Genre
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.interfaces.VodAsset
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.PlaybackUtils

private const val TAG = "AltaVexManager"

private const val PLAYER_BRAND = "Bitmovin"
private const val PLAYER_MODEL = "Android"

/**
 * Registers the player with the AltaVex SDK and reports asset information
 * for the content being played.
 */
class AltaVexManager() {
    /**
     * Last registered item. Null means nothing is registered, and every property getter below
     * reads this field.
     */
    private var commonInfo: CommonInfo? = null

    fun registerPlayerInformation(player: Player, commonInfo: CommonInfo, url: String) {
        // Equality with the stored item ends the call early, so the same content is not registered
        // or reported twice. Only clearAsset or different content lets registration run again.
        if(this.commonInfo == commonInfo) return
        // Must be assigned before the registration and asset steps, because their getters (domain,
        // asset id, season and so on) read this field.
        this.commonInfo = commonInfo
        MMSmartStreamingBitmovinAdaptor.enableLogTrace(false)
        ItvLog.d(TAG, "AltaVex version = " + MMSmartStreamingBitmovinAdaptor.getVersion())
        // The playerRegistrationInformation getter builds a fresh MMRegistrationInformation on
        // each access, using the commonInfo just stored.
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(playerRegistrationInformation, player, ItvFusionApp.getInstance().applicationContext)
        createAssetInformation(player, commonInfo, url)
        //Playback is reported as started by user
        MMSmartStreaming.getInstance().reportUserInitiatedPlayback()
    }

    private fun createAssetInformation(player: Player, commonInfo: CommonInfo, url: String) {

        val assetId = getAssetId()
        val assetName = getAssetName()
        // The video id is the VOD provider id, so it is "Unknown" for anything that isn't a
        // VodAsset.
        val videoId = getTvnProviderId()

        // The metadata is handed to the adaptor as JSON through its static contentMetadataFromUser
        // field, not passed to the adaptor instance.
        val videoMetaData = ContentMetadata()
        videoMetaData.videoId = videoId
        videoMetaData.seriesTitle = seriesTitle
        videoMetaData.season = season
        videoMetaData.genre = genre
        videoMetaData.episodeNumber = episodeNumber
        // A string, "true" or "false", depending on whether the player's source has a DRM config.
        videoMetaData.drmProtection = getDrmProtection(player)
        videoMetaData.contentType = AnalyticsEventListenerImpl.getContentType(commonInfo)
        videoMetaData.assetName = assetName
        videoMetaData.assetId = assetId
        videoMetaData.videoType = videoType
        MMSmartStreamingBitmovinAdaptor.contentMetadataFromUser = videoMetaData.jsonObject
        val assetInformation = MMAVAssetInformation(assetId, assetName, videoId)
        // The same asset id, name and video id also go to the experience probe singleton.
        SDKExperienceProbe.getInstance().setAssetInformation(assetId, assetName, videoId)
        val jsonAssetInfo = assetInformation.toJSON()
        ItvLog.d(TAG, "jsonAssetInfo: $jsonAssetInfo")
        // A new adaptor instance is made on each registration. The stream URL serves as both the
        // provider details and the URL.
        val adapter = MMSmartStreamingBitmovinAdaptor(ItvFusionApp.getInstance().applicationContext)
        MMSmartStreamingBitmovinAdaptor.JsonFromClient = jsonAssetInfo
        MMSmartStreamingBitmovinAdaptor.isLive = player.isLive
        adapter.setContentProviderDetails(url)
        adapter.setURL(url)
    }

    fun updateAssetInformation(player: Player, commonInfo: CommonInfo) {
        // Does nothing until registerPlayerInformation has stored an item, and again after
        // clearAsset. Otherwise it replaces the stored item so the getters describe the new
        // content.
        if(this.commonInfo == null) return
        this.commonInfo = commonInfo
        val assetId = getAssetId()
        val assetName = getAssetName()
        // No video id is sent on update, only the asset id and name.
        val assetInformation = MMAVAssetInformation(assetId, assetName, null)
        MMSmartStreamingBitmovinAdaptor.updateAssetInfo(assetInformation, player,
                season,
                genre,
                episodeNumber,
                AnalyticsEventListenerImpl.getContentType(commonInfo),
                videoType,
                getDrmProtection(player),
                seriesTitle
        )
        ItvLog.d(TAG, "jsonAssetInfo is changed to: " + assetInformation.toJSON())
    }

    private val playerRegistrationInformation: MMRegistrationInformation
        get() {
            // The customer id comes from string resources, and the player name depends on the
            // device type.
            val regInfo = MMRegistrationInformation(
                    getAltaVexCustomerId(), playerName)
            regInfo.setPlayerInformation(
                    PLAYER_BRAND,
                    PLAYER_MODEL,
                    ItvFusionApp.getInstance().applicationContext.getString(R.string.player_version_name))
            // Subscriber info is the session customer id, a null middle value and the account id.
            // Both ids are null when there is no session data.
            regInfo.setSubscriberInformation(internalCustomerId, null, accountId)
            // "VOD" for VOD assets, the channel id for TV programs, "Unknown" otherwise.
            regInfo.domain = domain
            return regInfo
        }

    private val season: String
        get() {
            val series = PlaybackUtils.getSeries(commonInfo)
            // Falls back to "Unknown" when there is no series or it is not Episodic, so AltaVex
            // always receives a string.
            var seasonNumber = "Unknown"
            // For an Episodic series with seasonNumber 3 this returns "3". A series that isn't
            // Episodic, including null, keeps "Unknown".
            if (series is Episodic) {
                seasonNumber = series.seasonNumber.toString()
                ItvLog.d(TAG, "Season Number: $seasonNumber")
            } else
                ItvLog.d(TAG, "Season Number: $seasonNumber")
            return seasonNumber
        }

    private val episodeNumber: String
        get() {
            val series = PlaybackUtils.getSeries(commonInfo)
            var episodeNumber = "Unknown"
            // Same fallback as season: an episodeNumber of 7 yields "7", anything else "Unknown".
            if (series is Episodic) {
                episodeNumber = series.episodeNumber.toString()
                ItvLog.d(TAG, "Episode Number: $episodeNumber")
            } else
                ItvLog.d(TAG, "Episode Number: $episodeNumber")
            return episodeNumber
        }

    private val genre: String
        get() {
            var genre = "Unknown"
            // Copying the mutable property into a local value lets the type checks below apply to
            // a stable value.
            val commonInfo = commonInfo
            if (commonInfo is Genre) {
                genre = (commonInfo as Genre).genre
            }
            ItvLog.d(TAG, "Genre: $genre")
            return genre
        }

    private val videoType: String
        get() {
            // Always "Unknown"; the value is logged and returned unchanged.
            val videoType = "Unknown"
            ItvLog.d(TAG, "Video Type: $videoType")
            return videoType
        }

    private fun getDrmProtection(player: Player): String {
        // The safe-call chain yields null when there is no source or no DRM config, which becomes
        // "false".
        val drmConfig = player.source?.config?.drmConfig
        val drmProtection = (drmConfig != null).toString()
        ItvLog.d(TAG, "DRM protection: $drmProtection")
        return drmProtection
    }

    private val seriesTitle: String
        get() {
            var seriesTitle = ""
            val commonInfo = commonInfo
            if (commonInfo is VodAsset) {
                seriesTitle = (commonInfo as VodAsset).seriesTitle
            }
            // A missing or empty series title, and any content that isn't a VodAsset, both end as
            // "Unknown".
            if (TextUtils.isEmpty(seriesTitle)) seriesTitle = "Unknown"
            ItvLog.d(TAG, "Series Title of VodAsset: $seriesTitle")
            return seriesTitle
        }

    /**
     * Player name reported to AltaVex, one for TV devices and one for phones and tablets.
     */
    private val playerName: String
        get() = when (ItvSession.getInstance().deviceType) {
             // Both TV device types share one name, phones and tablets share another, and any
             // other type reports "Unknown".
             DeviceFollowData.DeviceType.ANDROID_TV,
             DeviceFollowData.DeviceType.ANDROID_TV_STB -> "BitmovinAndroidTV"
             DeviceFollowData.DeviceType.PHONE,
             DeviceFollowData.DeviceType.TABLET -> "BitmovinAndroid"
            else -> "Unknown"
        }


    /**
     * @return media melon customer id from the string resources
     */
    private fun getAltaVexCustomerId(): String {
        // Read from the application's string resources on each call.
        return ItvFusionApp.getInstance().getString(R.string.media_melon_customer_id)
    }

    /**
     * @return customer id of the current session, or null when there is no session data
     */
    private val internalCustomerId: String?
        get() {
            val customerId = ItvSession.getInstance().sessionData?.customerId

            return customerId
        }

    /**
     * @return account id of the current session, or null when there is no session data
     */
    private val accountId: String?
        get() = ItvSession.getInstance().sessionData?.accountId

    /**
     * @return "VOD" for VOD assets, the channel id for TV programs, "Unknown" otherwise
     */
    private val domain: String
        get() {

            val commonInfo = commonInfo
            var domain = "Unknown"
            if (commonInfo is VodAsset) {
                domain = "VOD"
            } else if (commonInfo is TvProgram) {
                // Reached only after the TvProgram check, which is what keeps the cast in
                // channelId from failing.
                domain = channelId
            }
            ItvLog.d(TAG, "CommonInfo: " +this.commonInfo)
            return domain
        }

    private val channelId: String
        get() {
            val commonInfo = commonInfo
            // Precondition: commonInfo must be a TvProgram. Any other value, including null, makes
            // this cast throw.
            val channelId = (commonInfo as TvProgram).channelId.toString()
            ItvLog.d(TAG, "Channel Id: $channelId")
            return channelId
        }

    private fun getAssetId(): String {
        val commonInfo = commonInfo
        var assetId = "Unknown"
        if (commonInfo is VodAsset) {
            // VOD assets use tvnAssetId and TV programs use programId. Everything else, including
            // null, stays "Unknown".
            assetId = commonInfo.tvnAssetId
            ItvLog.d(TAG, "Asset Id: VOD $assetId")
        } else if (commonInfo is TvProgram) {
            assetId = commonInfo.programId
            ItvLog.d(TAG, "Asset Id: Program Id $assetId")
        }
        return assetId
    }

    private fun getAssetName(): String? {
        val commonInfo = commonInfo
        var assetName: String? = "Unknown"
        if (commonInfo is VodAsset || commonInfo is TvProgram) {
            // The title may itself be null, so the result is nullable even though the fallback is
            // "Unknown".
            assetName = commonInfo?.title
            ItvLog.d(TAG, "Asset name: $assetName")
        }
        return assetName
    }

    private fun getVideoId(): String {
        val commonInfo = commonInfo
        var videoId = "Unknown"
        if (commonInfo is VodAsset) {
            // Both content types read the same commonInfoUnit.contentId, and the checks only
            // decide which branch logs.
            videoId = commonInfo.commonInfoUnit.contentId
            ItvLog.d(TAG, "Video Id - VOD: $videoId")
        } else if (commonInfo is TvProgram) {
            videoId = commonInfo.commonInfoUnit.contentId
            ItvLog.d(TAG, "Video Id - TvProgram: $videoId")
        }
        return videoId
    }

    private fun getTvnProviderId(): String {
        val commonInfo = commonInfo
        var tvnProviderIdVod = "Unknown"
        if (commonInfo is VodAsset) {
            // Only VOD assets carry a provider id, so TV programs report "Unknown".
            tvnProviderIdVod = commonInfo.tvnProviderIdVod
            ItvLog.d(TAG, "Provider Id - VOD: $tvnProviderIdVod")
        }
        return tvnProviderIdVod
    }

    fun clearAsset() {
        // Once cleared, updateAssetInformation does nothing, and the next
        // registerPlayerInformation runs even for the same item.
        commonInfo = null
    }

    /**
     * Returns the same adaptor version as the companion property, which is readable without an
     * instance.
     */
    fun getAltaVexVersion() = MMSmartStreamingBitmovinAdaptor.getVersion()

    companion object {
        val altaVexVersion: String
            get() = MMSmartStreamingBitmovinAdaptor.getVersion()
    }
}
