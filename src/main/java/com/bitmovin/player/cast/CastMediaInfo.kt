/*
 * Reads the stream duration and live flag from a nullable Cast MediaInfo; a missing info or a
 * duration of -1 yields no duration, and a missing info is never live.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.util.millisecondsToSeconds
import com.google.android.gms.cast.MediaInfo

internal object CastMediaInfo {
    fun getStreamDuration(mediaInfo: MediaInfo?): Double? {
        return if (mediaInfo != null && mediaInfo.streamDuration != -1L) {
            millisecondsToSeconds(mediaInfo.streamDuration)
        } else {
            null
        }
    }

    fun isLive(mediaInfo: MediaInfo?): Boolean {
        return mediaInfo?.streamType == MediaInfo.STREAM_TYPE_LIVE
    }
}
