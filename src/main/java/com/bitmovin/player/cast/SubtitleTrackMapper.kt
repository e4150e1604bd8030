/*
 * Converts player subtitle tracks into Cast text MediaTracks of subtitle subtype, copying label,
 * URL, language and roles. List conversion numbers tracks by position, so ids are 0, 1, 2 in list
 * order. Roles map to fixed lowercase strings, and a forced track gains a forced-subtitle role.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.api.media.MediaTrackRole
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.util.MimeTypes
import com.bitmovin.player.track.TrackRoles
import com.google.android.gms.cast.MediaTrack

internal fun SubtitleTrack.toMediaTrack(id: Long): MediaTrack {
    return MediaTrack.Builder(id, MediaTrack.TYPE_TEXT).run {
        setName(label)
        setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
        setContentId(url)
        setLanguage(language)
        setRoles(toRoleStrings())
        // Without a declared mime type, one is inferred from the URL.
        setContentType(mimeType ?: MimeTypes.getMimeTypeByUrl(url))
        build()
    }
}

internal fun List<SubtitleTrack>.toMediaTracks(): List<MediaTrack> {
    return mapIndexed { idx, it -> it.toMediaTrack(idx.toLong()) }
}

private fun SubtitleTrack.toRoleStrings(): List<String> {
    val subtitleRoles =
        if (this.isForced && this.roles.none { it.value == TrackRoles.ForcedSubtitle.value }) {
            this.roles + MediaTrackRole("", TrackRoles.ForcedSubtitle.value)
        } else {
            this.roles
        }

    // Roles with unrecognised values are dropped instead of sent.
    return subtitleRoles.mapNotNull { subtitleRole ->
        when (subtitleRole.value) {
            TrackRoles.Main.value -> "main"
            TrackRoles.Alternate.value -> "alternate"
            TrackRoles.Supplementary.value -> "supplementary"
            TrackRoles.Commentary.value -> "commentary"
            TrackRoles.Dub.value -> "dub"
            TrackRoles.Emergency.value -> "emergency"
            TrackRoles.Caption.value -> "caption"
            TrackRoles.Subtitle.value -> "subtitle"
            TrackRoles.Sign.value -> "sign"
            TrackRoles.Description.value -> "description"
            TrackRoles.ForcedSubtitle.value -> "forced_subtitle"
            else -> null
        }
    }
}
