// Stand-in for the player engine's subtitle track (the engine is not served by any registry).
package com.bitmovin.player.api.media.subtitle

import com.bitmovin.player.api.media.MediaTrackRole
import com.bitmovin.player.api.media.Track

class SubtitleTrack(
    id: String,
    label: String?,
    language: String?,
    val isForced: Boolean = false,
    val url: String? = null,
    val mimeType: String? = null,
    roles: List<MediaTrackRole> = emptyList(),
) : Track(id, label, language, roles)
