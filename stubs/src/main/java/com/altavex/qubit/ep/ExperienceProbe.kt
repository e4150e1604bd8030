// Stand-in for the quality-of-experience SDK's experience probe (not served by any registry): it
// sends nothing and keeps the asset and the last player state.
package com.altavex.qubit.ep

import com.altavex.smartstreaming.MMPlayerState
import org.json.JSONObject

class ContentMetadata {
    @JvmField var assetId: String? = null
    @JvmField var assetName: String? = null
    @JvmField var videoId: String? = null
    @JvmField var contentType: String? = null
    @JvmField var drmProtection: String? = null
    @JvmField var episodeNumber: String? = null
    @JvmField var genre: String? = null
    @JvmField var season: String? = null
    @JvmField var seriesTitle: String? = null
    @JvmField var videoType: String? = null

    val jsonObject: JSONObject get() = getJSONObject()

    fun getJSONObject(): JSONObject = JSONObject().apply {
        put("assetId", assetId)
        put("assetName", assetName)
        put("videoId", videoId)
        put("contentType", contentType)
        put("drmProtection", drmProtection)
        put("episodeNumber", episodeNumber)
        put("genre", genre)
        put("season", season)
        put("seriesTitle", seriesTitle)
        put("videoType", videoType)
    }
}

class SDKExperienceProbe private constructor() {
    var asset: List<String?> = emptyList()
        private set
    var playerState: MMPlayerState? = null
        private set

    fun setAssetInformation(assetId: String?, assetName: String?, videoId: String?) {
        asset = listOf(assetId, assetName, videoId)
    }

    fun onPlayerStateChanged(state: MMPlayerState) {
        playerState = state
    }

    companion object {
        private val instance = SDKExperienceProbe()

        @JvmStatic fun getInstance() = instance
    }
}
