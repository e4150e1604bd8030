// Stand-in for the player engine's seek thumbnail (the engine is not served by any registry):
// one tile of a sprite image, shown from start to end (seconds).
package com.bitmovin.player.api.media.thumbnail

import android.net.Uri

data class Thumbnail(
    val start: Double,
    val end: Double,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val uri: Uri,
    /** The uri with its media fragment (#xywh=...). */
    val text: String = uri.toString(),
)
