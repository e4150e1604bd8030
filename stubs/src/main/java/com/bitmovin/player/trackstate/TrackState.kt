// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.trackstate

import java.io.File

/** The download state of each track, one "trackId=state" line each. */
class TrackStateFile(private val file: File) {
    fun getTrackStates(vararg states: Int): List<String> = if (!file.exists()) emptyList() else
        file.readLines().mapNotNull { line -> line.split('=').takeIf { it.size == 2 && it[1].toIntOrNull() in states.toList() }?.get(0) }
}

fun createTrackStateFile(path: String) = TrackStateFile(File(path))
