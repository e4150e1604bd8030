/*
 * Fans ad playback out to one controller per ad source type. A new session goes to the controller
 * matching its current source type. Play, pause, skip and release are broadcast to every
 * controller.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdSourceType
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.events.PlayerEventEmitter

internal class AdPlayerDispatcher(private val players: Map<AdSourceType, AdPlaybackController>, private val eventEmitter: PlayerEventEmitter) : AdPlaybackController {

  override fun dispatchAdItem(scheduledAdItem: AdSession) {
    // An unregistered type only emits a warning and logs; the session is dropped here.
    val player = players[getAdSourceType(scheduledAdItem)]
    if (player == null) {
      val message = "No ad player registered for ad type ${getAdSourceType(scheduledAdItem)}."
      eventEmitter.emit(PlayerEvent.Warning(PlayerWarningCode.AdvertisingGeneral, message))
      adPlayerLogger.error(message)
      return
    }
    player.dispatchAdItem(scheduledAdItem)
  }

  override fun isAd(): Boolean {
    // True if any controller reports an ad; false for an empty map.
    return players.any { it.value.isAd() }
  }

  override fun pause() {
    players.forEach { it.value.pause() }
  }

  override fun play() {
    players.forEach { it.value.play() }
  }

  override fun release() {
    players.forEach { it.value.release() }
  }

  override fun skip() {
    players.forEach { it.value.skip() }
  }
}
