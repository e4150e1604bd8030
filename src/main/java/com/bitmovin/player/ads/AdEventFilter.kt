/*
 * Holds two helpers for the ad code: a predicate that is false for Play, Playing, Paused and
 * TimeChanged and true for every other event class, and a classpath check for the IMA SDK.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.PlayerEvent
import kotlin.reflect.KClass

/**
 * Player events that describe the playback state.
 */
private val playbackEventClasses = listOf<KClass<out PlayerEvent>>(
    PlayerEvent.Play::class,
    PlayerEvent.Playing::class,
    PlayerEvent.Paused::class,
    PlayerEvent.TimeChanged::class,
)

/**
 * AdManager passes this predicate to the emitter when an ad break starts and when it finishes.
 */
internal fun filterOutPlaybackEvents(eventClass: KClass<out Event>): Boolean {
    return !playbackEventClasses.contains(eventClass)
}

fun isGoogleImaAvailable(): Boolean {
    return try {
        Class.forName("com.google.ads.interactivemedia.v3.api.AdsLoader") != null
    } catch (e: ClassNotFoundException) {
        false
    }
}
