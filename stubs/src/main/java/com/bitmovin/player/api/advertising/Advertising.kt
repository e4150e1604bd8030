// Stand-in for the player engine's advertising API (the engine is not served by any registry; no
// ad service is rebuilt): the ad items, configs, breaks and ads that the ad fragments pass around.
package com.bitmovin.player.api.advertising

import android.view.ViewGroup
import com.bitmovin.player.api.advertising.ima.ImaUiElement
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

enum class AdSourceType { Ima, Progressive, Unknown }

enum class AdTagType { Vast, Vmap, Unknown }

enum class AdQuartile(val percentage: Double) { FirstQuartile(0.25), MidPoint(0.5), ThirdQuartile(0.75) }

class AdTag(val url: String, val type: AdTagType)

class AdSource(val type: AdSourceType, val tag: String)

/** An ad to schedule: its sources are tried in order (waterfalling); position is "pre", "post", a percentage or a time. */
class AdItem(val position: String, val sources: Array<out AdSource>, val replaceContentDuration: Double?) {
    constructor(position: String, vararg sources: AdSource) : this(position, sources, null)
}

interface AdConfig {
    val replaceContentDuration: Double?
}

interface AdData {
    val bitrate: Int?
}

interface Ad {
    val isLinear: Boolean
    val width: Int
    val height: Int
    val id: String?
    val mediaFileUrl: String?
    val clickThroughUrl: String?
    val data: AdData?
}

interface LinearAd : Ad {
    val duration: Double
    val skippableAfter: Double?
}

interface OverlayAd : Ad

interface AdBreak : AdConfig {
    val id: String
    val scheduleTime: Double
    val ads: List<Ad>
}

class CompanionAdContainer(val container: ViewGroup, val width: Int, val height: Int)

fun interface AdsManagerAvailableCallback {
    fun onAdsManagerAvailable(adsManager: AdsManager)
}

fun interface BeforeInitializationCallback {
    fun beforeInitialization(settings: ImaSdkSettings)
}

class AdvertisingConfig(
    val schedule: List<AdItem> = emptyList(),
    val companionAdContainers: List<CompanionAdContainer>? = null,
    val imaUiElements: List<ImaUiElement>? = null,
    val beforeInitialization: BeforeInitializationCallback? = null,
    val adsManagerAvailableCallback: AdsManagerAvailableCallback? = null,
)
