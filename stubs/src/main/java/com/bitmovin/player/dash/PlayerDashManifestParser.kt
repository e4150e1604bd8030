// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.dash

import com.bitmovin.player.deficiency.SourceWarningCallback
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser

class PlayerDashManifestParser(val sourceWarningCallback: SourceWarningCallback) : DashManifestParser()
