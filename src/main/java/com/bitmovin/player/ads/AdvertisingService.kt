/*
 * Contract for ad playback: reading ad time and state, scheduling and skipping ads, controlling
 * pause, play and volume, and disposing.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdItem
import com.bitmovin.player.base.internal.Disposable

internal interface AdvertisingService : Disposable {
    val currentTime: Double
    val duration: Double
    fun isAd(): Boolean
    fun isPaused(): Boolean
    fun isPlaying(): Boolean

    fun scheduleAd(adItem: AdItem)
    fun skipAd()

    fun pause()
    fun play()

    fun setVolume(volume: Int)
    fun mute()
    fun unmute()
}
