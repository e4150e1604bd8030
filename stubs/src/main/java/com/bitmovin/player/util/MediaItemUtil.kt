// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.util

import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.download.OffThreadDownloadHelper
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.util.MimeTypes

object MediaItemUtil {
    fun createMediaItem(sourceConfig: SourceConfig, streamKeys: List<StreamKey>?, playerConfig: PlayerConfig): MediaItem =
        MediaItem.Builder().setUri(sourceConfig.url).setStreamKeys(streamKeys).setMimeType(
            when (sourceConfig.type) {
                SourceType.Dash -> MimeTypes.APPLICATION_MPD
                SourceType.Hls -> MimeTypes.APPLICATION_M3U8
                SourceType.Smooth -> MimeTypes.APPLICATION_SS
                SourceType.Progressive -> null
            },
        ).build()
}

class DownloadHelperProvider private constructor() {
    fun createOffThreadDownloadHelper() = OffThreadDownloadHelper()

    companion object {
        private val instance = DownloadHelperProvider()

        fun getInstance() = instance
    }
}
