// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.offline

import com.bitmovin.player.api.offline.ResourceIdentifierCallback
import com.bitmovin.player.api.source.SourceConfig

/** A download: its id, its source and the folder it lives in. */
class OfflineContent(
    val contentID: String,
    val rootFolder: String,
    val sourceConfig: SourceConfig,
    val resourceIdentifierCallback: ResourceIdentifierCallback? = null,
)
