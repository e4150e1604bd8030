// Stand-in for the player engine's small utilities (the engine is not served by any registry).
package com.bitmovin.player.util

fun millisecondsToSeconds(milliseconds: Long): Double = milliseconds / 1000.0

fun convertToIntMillis(seconds: Double): Long = (seconds * 1000).toLong()

object MimeTypes {
    /** The subtitle MIME type that a URL's file ending names, or null. */
    fun getMimeTypeByUrl(url: String?): String? = when (url?.substringBefore('?')?.substringAfterLast('.', "")?.lowercase()) {
        "vtt" -> "text/vtt"
        "srt" -> "application/x-subrip"
        "ttml", "dfxp", "xml" -> "application/ttml+xml"
        else -> null
    }
}

object TimeConversions {
    fun toMillis(seconds: Double): Long = (seconds * 1000).toLong()
}

sealed class MimeType(private val value: String) {
    fun mimeString() = value

    object Dash : MimeType("application/dash+xml")
    object Hls : MimeType("application/x-mpegURL")
    object Video {
        object Mp4 : MimeType("video/mp4")
        object WebM : MimeType("video/webm")
        object H263 : MimeType("video/3gpp")
    }
    object Audio {
        object Mp4 : MimeType("audio/mp4")
        object Mpeg : MimeType("audio/mpeg")
    }
}
