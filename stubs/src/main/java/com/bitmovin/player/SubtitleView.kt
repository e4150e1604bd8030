// Stand-in for the player engine's subtitle view (the engine is not served by any registry): a
// frame around ExoPlayer's SubtitleView, bound to a player. The stand-in player decodes no cues,
// so it stays empty.
package com.bitmovin.player

import android.content.Context
import android.widget.FrameLayout
import com.bitmovin.player.api.Player
import com.google.android.exoplayer2.ui.CaptionStyleCompat

class SubtitleView(context: Context) : FrameLayout(context) {
    private val cues = com.google.android.exoplayer2.ui.SubtitleView(context)
    var player: Player? = null

    init {
        addView(cues, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setApplyEmbeddedStyles(apply: Boolean) = cues.setApplyEmbeddedStyles(apply)

    fun setStyle(style: CaptionStyleCompat) = cues.setStyle(style)
}
