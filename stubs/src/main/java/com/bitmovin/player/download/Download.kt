// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.download

import android.os.HandlerThread
import com.bitmovin.player.api.offline.ResourceIdentifierCallback
import com.bitmovin.player.offline.OfflineContent
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

val DOWNLOADED_CONTENT_STATES = intArrayOf(Download.STATE_COMPLETED)

fun OfflineContent.getDownloadPath() = File(File(rootFolder, contentID), "data").path
fun OfflineContent.getDrmLicensePath() = File(File(rootFolder, contentID), "license").path
fun OfflineContent.getTrackStatePath() = File(File(rootFolder, contentID), "tracks").path

fun ResourceIdentifierCallback.toCacheKeyFunction(): (DataSpec) -> String = { provideResourceIdentifier(it.uri) }

/** ExoPlayer's DownloadHelper, prepared on a thread of its own so that a caller can wait for it. */
class OffThreadDownloadHelper : Closeable {
    private val thread = HandlerThread("OffThreadDownloadHelper").apply { start() }
    private val prepared = CountDownLatch(1)
    private var helper: DownloadHelper? = null
    private var failed = false

    fun prepare(mediaItem: MediaItem, mediaSource: MediaSource) {
        android.os.Handler(thread.looper).post {
            helper = DownloadHelper(mediaItem, mediaSource, DefaultTrackSelector.ParametersBuilder().build(), arrayOf<RendererCapabilities>()).apply {
                prepare(object : DownloadHelper.Callback {
                    override fun onPrepared(helper: DownloadHelper) = prepared.countDown()
                    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                        failed = true
                        prepared.countDown()
                    }
                })
            }
        }
    }

    fun waitForPreparation(seconds: Double) = prepared.await((seconds * 1000).toLong(), TimeUnit.MILLISECONDS) && !failed

    fun getDownloadHelper(): DownloadHelper? = helper?.takeIf { !failed && prepared.count == 0L }

    override fun close() {
        helper?.release()
        thread.quitSafely()
    }
}
