// Stand-in for the player engine's SubRip decoder (the engine is not served by any registry):
// hands on to ExoPlayer's SubRip decoder.
package com.bitmovin.player.subrip

import com.google.android.exoplayer2.text.SubtitleDecoder

class SubripDecoder : SubtitleDecoder by com.google.android.exoplayer2.text.subrip.SubripDecoder()
