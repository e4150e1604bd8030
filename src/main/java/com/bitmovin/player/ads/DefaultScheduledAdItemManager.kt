/*
 * Creates ad sessions and remembers them in a list, so they can be released one at a time or all
 * together on dispose.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdItem
import com.bitmovin.player.base.internal.logging.InternalLogger
import com.bitmovin.player.warning.WarningCallback
import javax.inject.Inject

internal class DefaultScheduledAdItemManager @Inject internal constructor() : AdScheduler {
  private val scheduledAdItems: MutableList<AdSession> = mutableListOf()

  override fun createScheduledAdItem(adItem: AdItem, warningCallback: WarningCallback): AdSession {
    val scheduledAdBreak = AdSession(adItem, warningCallback)
    scheduledAdItems.add(scheduledAdBreak)
    return scheduledAdBreak
  }

  override fun addScheduledAdItem(scheduledAdItem: AdSession) {
    // Releases the session first, then removes it from the list. A session that is not in the list
    // is still released and only logged at debug.
    AdSessionReleaser.releaseAdItem(scheduledAdItem)
    if (!scheduledAdItems.remove(scheduledAdItem)) {
      InternalLogger.debug("Releasing a ScheduledAdItem that's not registered")
    }
  }

  override fun dispose() {
    scheduledAdItems.forEach {
      InternalLogger.debug("destroying ScheduledAdItem in ScheduledAdItemManager dispose")
      AdSessionReleaser.releaseAdItem(it)
    }
    // Clear after releasing so a later dispose does not release the same sessions again.
    scheduledAdItems.clear()
  }
}
