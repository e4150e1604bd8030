/*
 * Marks the internal controller type that implements the public PlaylistApi.
 */
package com.bitmovin.player.playlist

import com.bitmovin.player.api.playlist.PlaylistApi

internal interface PlaylistController : PlaylistApi
