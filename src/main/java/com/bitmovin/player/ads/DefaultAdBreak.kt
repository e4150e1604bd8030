/*
 * Immutable ad break: its id, schedule time and ads, plus an optional duration of content it
 * replaces.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak

internal data class DefaultAdBreak(
    override val id: String,
    override val scheduleTime: Double,
    override val ads: List<Ad>,
    override val replaceContentDuration: Double?,
) : AdBreak
