// Stand-in for the player engine's audio track (the engine is not served by any registry).
package com.bitmovin.player.api.media.audio

import com.bitmovin.player.api.media.MediaTrackRole
import com.bitmovin.player.api.media.Track

class AudioTrack(id: String, label: String?, language: String?, roles: List<MediaTrackRole> = emptyList()) :
    Track(id, label, language, roles)
