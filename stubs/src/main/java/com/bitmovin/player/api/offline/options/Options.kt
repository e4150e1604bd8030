// Stand-in for the player engine's offline download options (the engine is not served by any
// registry): one entry per quality, track or thumbnail set of a source, with its state.
package com.bitmovin.player.api.offline.options

import com.bitmovin.player.api.deficiency.exception.IllegalOperationException

enum class OfflineOptionEntryState { NotDownloaded, Downloading, Downloaded, Suspended, Failed }

enum class OfflineOptionEntryAction { Download, Delete }

abstract class OfflineOptionEntry(val id: String) {
    var state = OfflineOptionEntryState.NotDownloaded
        internal set
    var action: OfflineOptionEntryAction? = null
        private set

    /** Download only what is not downloaded yet; delete only what is or was being downloaded. */
    @Throws(IllegalOperationException::class)
    fun setAction(action: OfflineOptionEntryAction?) {
        val allowed = when (action) {
            null -> true
            OfflineOptionEntryAction.Download -> state == OfflineOptionEntryState.NotDownloaded || state == OfflineOptionEntryState.Failed
            OfflineOptionEntryAction.Delete -> state != OfflineOptionEntryState.NotDownloaded
        }
        if (!allowed) throw IllegalOperationException("$action is not possible on an entry that is $state")
        this.action = action
    }
}

class VideoOfflineOptionEntry(id: String, val bitrate: Int, val codecs: String?) : OfflineOptionEntry(id)
class AudioOfflineOptionEntry(id: String, val language: String?) : OfflineOptionEntry(id)
class TextOfflineOptionEntry(id: String, val language: String?) : OfflineOptionEntry(id)
class ThumbnailOfflineOptionEntry(id: String) : OfflineOptionEntry(id)

class OfflineContentOptions(
    val videoOptions: List<VideoOfflineOptionEntry>,
    val audioOptions: List<AudioOfflineOptionEntry>,
    val textOptions: List<TextOfflineOptionEntry>,
    val thumbnailOption: ThumbnailOfflineOptionEntry?,
) {
    val all: List<OfflineOptionEntry> get() = videoOptions + audioOptions + textOptions + listOfNotNull(thumbnailOption)
}
