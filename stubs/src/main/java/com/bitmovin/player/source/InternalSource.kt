// Stand-in for the player engine's internal source name in this package (the engine is not served
// by any registry): the same type as core.InternalSource.
package com.bitmovin.player.source

typealias InternalSource = com.bitmovin.player.core.InternalSource
interface SourceProvider : com.bitmovin.player.core.SourceProvider
interface PlaybackService : com.bitmovin.player.playback.PlaybackService
interface TrackSink
interface TrackSource
