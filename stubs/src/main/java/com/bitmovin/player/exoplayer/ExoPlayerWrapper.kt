// Stand-in for the player engine's ExoPlayer wrapper (the engine is not served by any registry):
// it holds no ExoPlayer, as nothing is decoded; it keeps the current media item and tells its
// listeners when it changes.
package com.bitmovin.player.exoplayer

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

class ExoPlayerWrapper {
    private val listeners = mutableListOf<Player.Listener>()
    var mediaItem: MediaItem? = null
        private set

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun removeListener(listener: Player.Listener) {
        listeners -= listener
    }

    fun setMediaItem(item: MediaItem?) {
        mediaItem = item
        listeners.toList().forEach { it.onMediaItemTransition(item, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
    }
}

/** A source's media item carries the source id as its media id. */
object MediaItemMapper {
    fun getSourceId(mediaItem: MediaItem): String = mediaItem.mediaId
}

interface EventDispatcher
