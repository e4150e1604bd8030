// Stand-in for player engine cast internals that the cast fragments and DI factories name (the
// engine is not served by any registry; no cast device is rebuilt).
package com.bitmovin.player.cast

import android.content.Context
import androidx.mediarouter.media.MediaRouter

interface CastController {
    fun castVideo()
    fun castStop()
    fun isCasting(): Boolean
    fun isCastAvailable(): Boolean
    fun isConnecting(): Boolean
}

interface SubtitleManager
interface ThumbnailLoader

internal object MediaRouterFactory {
    fun create(context: Context): MediaRouterController = MediaRouterWrapper(MediaRouter.getInstance(context))
}

/** Route changes reach the dialog helper as plain router callbacks; the stand-in acts on none. */
internal class MediaRouterCallback(private val helper: MediaRouteDialogHelper) : MediaRouter.Callback()
