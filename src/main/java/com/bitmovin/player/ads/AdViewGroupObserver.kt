/*
 * Callback for a change of ad view group; the old one defaults to null.
 */
package com.bitmovin.player.ads

import android.view.ViewGroup

internal interface AdViewGroupObserver {
  fun onAdViewGroupUpdate(oldAdViewGroup: ViewGroup? = null, newAdViewGroup: ViewGroup?)
}
