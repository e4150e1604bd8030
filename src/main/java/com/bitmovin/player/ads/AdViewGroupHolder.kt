/*
 * Holds the ad view group and tells the optional listener the old and new values after each
 * assignment.
 */
package com.bitmovin.player.ads

import android.view.ViewGroup
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class AdViewGroupHolder(viewGroup: ViewGroup) {
  var viewGroupChangeListener: ((oldViewGroup: ViewGroup, newViewGroup: ViewGroup) -> Unit)? = null

  var viewGroup by ViewGroupObserver(viewGroup, this)

  private class ViewGroupObserver(initialValue: ViewGroup, private val holder: AdViewGroupHolder) :
    ObservableProperty<ViewGroup> (initialValue) {
    // Fires after every set, even when the same group is assigned again; with no listener it does
    // nothing.
    override fun afterChange(property: KProperty<*>, oldValue: ViewGroup, newValue: ViewGroup) {
      holder.viewGroupChangeListener?.invoke(oldValue, newValue)
    }
  }
}
