/*
 * Helpers for the IMA ad flow. They give a scheduled session a placeholder ad and announce its
 * manifest load, set rendering settings to the playable MIME types and any configured UI elements,
 * and build companion ad slots from the configured containers. One lazily created logger is shared
 * with callers.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.CompanionAdContainer
import com.bitmovin.player.api.advertising.ima.ImaUiElement
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.util.MimeType
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object AdUtils {

    /**
     * AdsController calls this right before it sends the request, so listeners see AdManifestLoad
     * before any load result or error.
     */
    fun prepareScheduledAd(adSession: AdSession, eventEmitter: PlayerEventEmitter) {
        emitAdManifestLoad(adSession, eventEmitter)
    }

    private val lazyLogger by lazy {
        LoggerFactory.getLogger(AdsController::class.java)
    }

    private fun emitAdManifestLoad(adSession: AdSession, eventEmitter: PlayerEventEmitter) {
        // The tag type is null because it is only known after loading, when onAdsManagerLoaded
        // sets Vast or Vmap.
        adSession.setAd(AdImpl(adSession, null))
        eventEmitter.emit(PlayerEvent.AdManifestLoad(adSession.adConfig, null))
    }

    fun applyRenderingSettings(
        adsRenderingSettings: AdsRenderingSettings,
        imaUiElements: List<ImaUiElement>?,
    ) {
        adsRenderingSettings.setMimeTypes(
            listOf(
                MimeType.Dash.mimeString(),
                MimeType.Hls.mimeString(),
                MimeType.Video.Mp4.mimeString(),
                MimeType.Video.WebM.mimeString(),
                MimeType.Video.H263.mimeString(),
                MimeType.Audio.Mp4.mimeString(),
                MimeType.Audio.Mpeg.mimeString(),
            ),
        )
        // When no UI elements are configured, IMA's own UI defaults stay in place; toSet drops
        // duplicate mapped elements.
        imaUiElements?.let {
            adsRenderingSettings.setUiElements(
                imaUiElements.map { uiElement ->
                    uiElement.map()
                }.toSet(),
            )
        }
    }

    fun getLogger(): Logger = lazyLogger

    fun createCompanionSlots(companionAdContainers: List<CompanionAdContainer>): List<CompanionAdSlot> {
        val companionAdSlots: MutableList<CompanionAdSlot> = mutableListOf()
        companionAdContainers.forEach {
            // If IMA returns no slot, that container is skipped, so the result can be shorter than
            // the input list.
            ImaSdkFactory.getInstance().createCompanionAdSlot()?.apply {
                setContainer(it.container)
                setSize(it.width, it.height)
            }?.let {
                companionAdSlots += it
            }
        }
        return companionAdSlots
    }
}
