/*
 * Callback interface through which an ad session is handed to a listener.
 */
package com.bitmovin.player.ads

internal interface AdItemListener {
  fun onAdItem(scheduledAdItem: AdSession)
}
