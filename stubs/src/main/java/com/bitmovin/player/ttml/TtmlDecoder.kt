// Stand-in for the player engine's TTML decoder (the engine is not served by any registry): hands
// on to ExoPlayer's TTML decoder.
package com.bitmovin.player.ttml

import com.google.android.exoplayer2.text.SubtitleDecoder

class TtmlDecoder(val supportsTtml: () -> Boolean) :
    SubtitleDecoder by com.google.android.exoplayer2.text.ttml.TtmlDecoder()
