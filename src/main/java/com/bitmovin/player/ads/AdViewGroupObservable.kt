/*
 * Keeps observers in an immutable list, which each add replaces with a copy.
 */
package com.bitmovin.player.ads

internal interface AdViewGroupObservable {
  var observers: List<AdViewGroupObserver>

  fun addObserver(observer: AdViewGroupObserver) {
    observers = observers + observer
  }
}
