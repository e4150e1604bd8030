/*
 * Contract for releasing one ad session, or everything at once.
 */
package com.bitmovin.player.ads

internal interface AdItemReleaser {
  fun releaseAdItem(scheduledAdItem: AdSession)
  fun release()
}
