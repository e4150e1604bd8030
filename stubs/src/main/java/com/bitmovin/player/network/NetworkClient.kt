// Stand-in for player engine internals that the engine's DI factories build (the engine is not served by any
// registry): they take what they are built with and do nothing more, as no graph that uses them runs.
package com.bitmovin.player.network

interface NetworkClient

/** HTTP for the offline licence task: ExoPlayer's HTTP data source with the player's user agent. */
class PlayerHttpDataSourceFactory(
    userAgent: String,
    transferListener: com.google.android.exoplayer2.upstream.TransferListener?,
    val sourceWarningCallback: com.bitmovin.player.deficiency.SourceWarningCallback,
) : com.google.android.exoplayer2.upstream.DataSource.Factory by
    com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(transferListener)
