/*
 * Rebuilds thumbnails for a new URI and formats spatial media fragments. copyWithUri passes the
 * thumbnail's region through buildFragmentUri and stores the result as the thumbnail text, next to
 * the new URI.
 */
package com.bitmovin.player.common

import android.net.Uri
import com.bitmovin.player.api.media.thumbnail.Thumbnail

internal object ThumbnailUtils {

    @JvmStatic
    fun copyWithUri(base: Thumbnail, newUri: Uri): Thumbnail {
        val x = base.x
        val y = base.y
        val width = base.width
        val height = base.height

        val newUriString = newUri.toString()
        // The fragment is built on the new URI, so a 160x90 tile at the origin of "img.jpg" gets
        // the text "img.jpg#xywh=0,0,160,90".
        val updatedUri = buildFragmentUri(x, y, width, height, newUriString)

        return base.copy(
            uri = newUri,
            text = updatedUri,
        )
    }

    /**
     * Appends a spatial fragment of the form `#xywh=x,y,w,h` to the URI.
     * Components with the value -1 are left out; the `#` is always appended.
     */
    fun buildFragmentUri(positionX: Int, positionY: Int, width: Int, height: Int, uri: String): String {
        val uriBuilder = StringBuilder(uri)

        val fragmentContents = StringBuilder()
        // Component letters go straight onto the URI while the values collect separately, so x=10,
        // y=-1, w=20, h=30 on "a.jpg" gives "a.jpg#xwh=10,20,30".
        uriBuilder.append("#")
        if (positionX != -1) {
            uriBuilder.append("x")
            fragmentContents.append(positionX)
        }

        if (positionY != -1) {
            uriBuilder.append("y")
            fragmentContents.apply {
                if (isNotEmpty()) { append(",") }
                append(positionY)
            }
        }

        if (width != -1) {
            uriBuilder.append("w")
            fragmentContents.apply {
                if (isNotEmpty()) { append(",") }
                append(width)
            }
        }

        if (height != -1) {
            uriBuilder.append("h")
            fragmentContents.apply {
                if (isNotEmpty()) { append(",") }
                append(height)
            }
        }

        // When every component is -1 the result ends in a bare "#" with no "=".
        if (fragmentContents.isNotEmpty()) {
            uriBuilder.append("=")
            uriBuilder.append(fragmentContents)
        }

        // return uri with fragment added
        return uriBuilder.toString()
    }
}
