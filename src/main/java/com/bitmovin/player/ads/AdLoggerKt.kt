/*
 * Shares one logger for the ads code and resolves the source type of a session's current source.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdSourceType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger(AdLoaderDispatcher::class.java)

internal fun getAdSourceType(adSession: AdSession): AdSourceType {
  // An empty source list maps to Unknown; otherwise currentSourceIndex must be within the list.
  return if (adSession.adItem.sources.isEmpty()) AdSourceType.Unknown else adSession.adItem.sources[adSession.currentSourceIndex].type
}
