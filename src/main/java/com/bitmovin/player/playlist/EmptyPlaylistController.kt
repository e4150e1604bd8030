/*
 * Meets the PlaylistController contract with no playlist behind it. Each report carries the
 * operation name, so both add overloads report "add" and both remove overloads report "remove".
 */
package com.bitmovin.player.playlist

import com.bitmovin.player.api.source.Source
import com.bitmovin.player.core.InternalSource
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.util.UnsupportedOperations
import javax.inject.Inject

/**
 * An implementation of [PlaylistController] that reports every operation as unsupported
 * through the event emitter.
 */
internal class EmptyPlaylistController @Inject constructor(
    private val eventEmitter: PlayerEventEmitter,
) : PlaylistController {

    /**
     * One empty list is kept and returned on every read of sources, so callers always see zero
     * entries.
     */
    private val emptySources = emptyList<InternalSource>()

    override fun add(source: Source) {
        UnsupportedOperations.reportUnsupportedOperation(eventEmitter, "add")
    }

    override fun remove(source: Source) {
        UnsupportedOperations.reportUnsupportedOperation(eventEmitter, "remove")
    }

    override val sources: List<InternalSource>
        get() = emptySources

    override fun seek(source: Source, time: Double) {
        UnsupportedOperations.reportUnsupportedOperation(eventEmitter, "seek")
    }

    /**
     * The index is not checked or used, and the report matches the single-argument add.
     */
    override fun add(source: Source, index: Int) {
        UnsupportedOperations.reportUnsupportedOperation(eventEmitter, "add")
    }

    override fun remove(index: Int) {
        UnsupportedOperations.reportUnsupportedOperation(eventEmitter, "remove")
    }
}
