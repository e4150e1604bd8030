/*
 * Helpers that find the DRM-carrying format in SmoothStreaming manifests and HLS download helpers,
 * and the representation and adaptation-set type a DASH stream key points to, all for the offline
 * license task. Private find functions do the searching, and internal get wrappers expose them
 * unchanged. A top-level factory with the same name as the task class builds a task whose warning
 * and info callbacks do nothing.
 */
package com.bitmovin.player.offlinedrm

import android.util.Pair
import com.bitmovin.player.offline.OfflineContent
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import org.slf4j.LoggerFactory

/**
 * The logger is keyed to OfflineLicenseTask, so messages logged here and in that class share one
 * logger name.
 */
internal val logger = LoggerFactory.getLogger(OfflineLicenseTask::class.java)

/**
 * Null-safe pair accessors return null when the Pair itself is null, so a missing pair reads as
 * two null halves rather than throwing.
 */
internal fun <F, S> Pair<F, S>?.first(): F? = this?.first

internal fun <F, S> Pair<F, S>?.second(): S? = this?.second

/**
 * Flattens the formats of all stream elements in element order and returns the first one with
 * drmInitData, or null if none has any.
 */
private fun SsManifest.findSsDrmFormat(): Format? {
    val streamElements = this.streamElements
    val formats = streamElements.flatMap { it.formats.toList() }
    return formats.firstOrNull { it.drmInitData != null }
}

/**
 * Indexes period, adaptation set and representation by the key's periodIndex, groupIndex and
 * trackIndex; an out-of-range index throws instead of yielding null.
 */
private fun DashManifest.findRepresentation(streamKey: StreamKey): Representation {
    return this.getPeriod(streamKey.periodIndex).adaptationSets[streamKey.groupIndex].representations[streamKey.trackIndex]
}

private fun DashManifest.getAdaptationSetType(streamKey: StreamKey): Int {
    return this.getPeriod(streamKey.periodIndex).adaptationSets[streamKey.groupIndex].type
}

/**
 * Collects each group's first DRM format and keeps the first collected, i.e. the earliest group
 * that has one: for groups [no DRM, A, B] the result is A.
 */
private fun TrackGroupArray.findFormatInTrackGroupArray(): Format? {
    val formats = mutableListOf<Format>()
    for (i in 0 until length) {
        val group = get(i)
        group.findFormatInTrackGroup()?.let { formats.add(it) }
    }
    return formats.firstOrNull()
}

private fun TrackGroup.findFormatInTrackGroup(): Format? {
    for (i in 0 until length) {
        val format = getFormat(i)
        if (format.drmInitData != null) {
            return format
        }
    }
    return null
}

/**
 * Scans periods in order and returns the DRM format from the first period that yields one; zero
 * periods or no DRM data gives null.
 */
private fun DownloadHelper.findDownloadFormat(): Format? {
    val formats = mutableListOf<Format>()
    val periodCount = periodCount
    for (i in 0 until periodCount) {
        val trackGroup = getTrackGroups(i)
        val format = trackGroup.findFormatInTrackGroupArray()
        if (format != null) {
            formats.add(format)
        }
    }
    return formats.firstOrNull()
}

internal fun SsManifest.getSsDrmFormat() = this.findSsDrmFormat()

internal fun DashManifest.getRepresentation(streamKey: StreamKey): Representation {
    return this.findRepresentation(streamKey)
}

internal fun DashManifest.getAdaptationType(streamKey: StreamKey): Int {
    return this.getAdaptationSetType(streamKey)
}

internal fun DownloadHelper.getDownloadFormat(): Format? {
    return this.findDownloadFormat()
}

/**
 * Leaves deleteKeyIfNoContentIsDownloaded at its default of true and passes no-op source warning,
 * source info and offline warning callbacks.
 */
fun OfflineLicenseTask(
    offlineContent: OfflineContent,
    userAgent: String,
    streamKeys: List<StreamKey>
) = OfflineLicenseTask(
    offlineContent = offlineContent,
    userAgent = userAgent,
    streamKeys = streamKeys,
    sourceWarningCallback = { _, _ -> },
    sourceInfoCallback = {},
    offlineWarningCallback = { _, _ -> },
)
