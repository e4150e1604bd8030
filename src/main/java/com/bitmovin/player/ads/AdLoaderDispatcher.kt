/*
 * Routes each ad session to the loader registered for its current source type and, when loading
 * fails, retries with the item's next source. Every loader reports errors to one shared internal
 * handler. The outer callback from setErrorCallback is told only after a session has no source
 * left.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdConfig
import com.bitmovin.player.api.advertising.AdSourceType
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.events.PlayerEventEmitter

internal class AdLoaderDispatcher(private val loaders: Map<AdSourceType, AdLoader>, private val eventEmitter: PlayerEventEmitter) : AdLoader {
  private var errorCallback: AdErrorCallback? = null
  /**
   * Shared handler for all loaders: a null session, or one whose advanceSource returns false,
   * falls through to the ERROR branch.
   */
  private val errorHandler = object : AdErrorCallback {
    override fun onAdError(scheduledAdItem: AdSession?, errorCodeNumber: Int, message: String?, originalAdConfig: AdConfig?) {
      // if not finished waterfalling, try the next source
      if (scheduledAdItem?.advanceSource() == true) {
        val errorMessage = "Failed to load ad, try waterfalling: ${getAdTag(scheduledAdItem)}"
        eventEmitter.emit(PlayerEvent.Warning(PlayerWarningCode.AdvertisingGeneral, errorMessage))
        logger.error(errorMessage)
        // Reset to NOT_LOADED before loading again so the retry starts from an unloaded state.
        // loadAd looks the loader up again because the next source may have a different type.
        scheduledAdItem.setAdState(AdItemStatus.NOT_LOADED)
        loadAd(scheduledAdItem)
      } else {
        scheduledAdItem?.setAdState(AdItemStatus.ERROR)
        errorCallback?.onAdError(scheduledAdItem, errorCodeNumber, message, originalAdConfig)
      }
    }
  }

  init {
    // Wire every loader to the internal handler rather than the outer callback, so waterfalling
    // happens before any error reaches the caller.
    loaders.values.forEach { it.setErrorCallback(errorHandler) }
  }

  override fun setErrorCallback(adErrorCallback: AdErrorCallback) {
    this.errorCallback = adErrorCallback
  }

  override fun loadAd(scheduledAdItem: AdSession) {
    // An unregistered source type only emits a warning and logs; the session is left as it is and
    // no error callback fires.
    val loader = loaders[getAdSourceType(scheduledAdItem)]
    if (loader == null) {
      val message = "No ad loader registered for ad type ${getAdSourceType(scheduledAdItem)}"
      eventEmitter.emit(PlayerEvent.Warning(PlayerWarningCode.AdvertisingGeneral, message))
      logger.error(message)
      return
    }
    loader.loadAd(scheduledAdItem)
  }

  override fun release() {
    loaders.values.forEach { it.release() }
    errorCallback = null
  }
}
