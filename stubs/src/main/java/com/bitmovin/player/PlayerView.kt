// Stand-in for the player engine's view (the engine is not served by any registry): a frame that
// holds an ExoPlayer AspectRatioFrameLayout with the video surface view, sized by the scaling mode.
// Nothing is ever drawn into it, as the stand-in player decodes nothing.
package com.bitmovin.player

import android.content.Context
import android.view.SurfaceView
import android.widget.FrameLayout
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.ui.ScalingMode
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

class PlayerView(context: Context, var player: Player?) : FrameLayout(context) {
    private val contentFrame = AspectRatioFrameLayout(context)

    init {
        contentFrame.addView(SurfaceView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(contentFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    var scalingMode: ScalingMode = ScalingMode.Fit
        set(value) {
            field = value
            contentFrame.resizeMode = when (value) {
                ScalingMode.Fit -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                ScalingMode.Stretch -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                ScalingMode.Zoom -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        }

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {
        player = null
    }
}
