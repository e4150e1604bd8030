// Stand-in for the player engine's small utilities (the engine is not served by any registry).
package com.bitmovin.player.util

fun millisecondsToSeconds(milliseconds: Long): Double = milliseconds / 1000.0

fun convertToIntMillis(seconds: Double): Int = (seconds * 1000).toInt()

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
