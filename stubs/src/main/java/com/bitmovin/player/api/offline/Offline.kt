// Stand-in for the player engine's offline downloads (the engine is not served by any registry).
// It fetches nothing: a "download" moves the chosen entries through their states on the main
// looper and keeps those states (and the time a DRM licence was taken) in a file under the
// download's folder, which is all the storage it uses.
package com.bitmovin.player.api.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.deficiency.ErrorEvent
import com.bitmovin.player.api.deficiency.exception.DrmLicenseKeyExpiredException
import com.bitmovin.player.api.deficiency.exception.DrmSessionException
import com.bitmovin.player.api.deficiency.exception.NoConnectionException
import com.bitmovin.player.api.deficiency.exception.UnsupportedDrmException
import com.bitmovin.player.api.offline.options.AudioOfflineOptionEntry
import com.bitmovin.player.api.offline.options.OfflineContentOptions
import com.bitmovin.player.api.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.api.offline.options.OfflineOptionEntryState
import com.bitmovin.player.api.offline.options.TextOfflineOptionEntry
import com.bitmovin.player.api.offline.options.ThumbnailOfflineOptionEntry
import com.bitmovin.player.api.offline.options.VideoOfflineOptionEntry
import com.bitmovin.player.api.source.SourceConfig
import com.google.android.exoplayer2.scheduler.Requirements
import java.io.File
import java.io.IOException
import java.util.Properties

class OfflineTweaksConfig(val value: Boolean)

class OfflineConfig(
    val maxSimultaneousDownloads: Int,
    val maxSimultaneousSegmentDownloads: Int,
    val requirements: Requirements,
    val tweaksConfig: OfflineTweaksConfig,
)

/** Remaining seconds; the stand-in's licences have no end. */
class DrmLicenseInformation(val licenseDuration: Long, val playbackDuration: Long)

/** A downloaded source, played from its folder. */
class OfflineSourceConfig(source: SourceConfig, val folder: File) : SourceConfig(source.url, source.type) {
    init {
        title = source.title
        drmConfig = source.drmConfig
        duration = source.duration
        audioTracks += source.audioTracks
        subtitleTracks += source.subtitleTracks
        videoQualities += source.videoQualities
        thumbnails += source.thumbnails
    }
}

interface OfflineContentManagerListener {
    fun onCompleted(sourceConfig: SourceConfig, options: OfflineContentOptions)
    fun onError(sourceConfig: SourceConfig, errorEvent: ErrorEvent)
    fun onProgress(sourceConfig: SourceConfig, progress: Float)
    fun onOptionsAvailable(sourceConfig: SourceConfig, options: OfflineContentOptions)
    fun onDrmLicenseUpdated(sourceConfig: SourceConfig)
    fun onSuspended(sourceConfig: SourceConfig)
    fun onResumed(sourceConfig: SourceConfig)
}

class OfflineContentManager private constructor(
    private val sourceConfig: SourceConfig,
    private val folder: File,
    private var listener: OfflineContentManagerListener?,
    private val context: Context,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val stateFile = File(folder, "offline-state.properties")
    private var options: OfflineContentOptions? = null
    private var progress = 0
    private var suspended = false

    /**
     * Each run adds 25 to the progress and posts itself again after 250 ms, so a download reports
     * 25, 50, 75 and 100 and completes about one second after process. The engine instead reports
     * progress as its download service actually fetches the content.
     */
    private val step = object : Runnable {
        override fun run() {
            val opts = options ?: return
            progress += PROGRESS_STEP
            listener?.onProgress(sourceConfig, progress.toFloat())
            if (progress < 100) {
                handler.postDelayed(this, STEP_MS)
                return
            }
            // Only entries still in Downloading become Downloaded, and only once progress reaches
            // 100. Entries set to NotDownloaded by a Delete action keep that state.
            opts.all.filter { it.state == OfflineOptionEntryState.Downloading }.forEach { it.state = OfflineOptionEntryState.Downloaded }
            save(opts)
            listener?.onCompleted(sourceConfig, opts)
        }
    }

    private fun load(): Properties = Properties().apply { if (stateFile.exists()) stateFile.inputStream().use { load(it) } }

    private fun save(opts: OfflineContentOptions, licenseTime: Long? = null) {
        val props = load()
        opts.all.forEach { props.setProperty("entry." + it.id, it.state.name) }
        licenseTime?.let { props.setProperty("license", it.toString()) }
        folder.mkdirs()
        stateFile.outputStream().use { props.store(it, null) }
    }

    private fun currentOptions(): OfflineContentOptions {
        options?.let { return it }
        val c = sourceConfig
        val opts = OfflineContentOptions(
            // a source that lists no qualities is one rendition: the stream itself
            c.videoQualities.map { VideoOfflineOptionEntry(it.id, it.bitrate, it.codec) }
                .ifEmpty { listOf(VideoOfflineOptionEntry("video", 0, null)) },
            c.audioTracks.map { AudioOfflineOptionEntry(it.id, it.language) },
            c.subtitleTracks.map { TextOfflineOptionEntry(it.id, it.language) },
            if (c.thumbnails.isEmpty()) null else ThumbnailOfflineOptionEntry("thumbnails"),
        )
        val props = load()
        opts.all.forEach { entry ->
            props.getProperty("entry." + entry.id)?.let { entry.state = OfflineOptionEntryState.valueOf(it) }
        }
        options = opts
        return opts
    }

    /** The options come to the listener's onOptionsAvailable. */
    fun getOptions() {
        handler.post { listener?.onOptionsAvailable(sourceConfig, currentOptions()) }
    }

    @Throws(NoConnectionException::class)
    fun process(options: OfflineContentOptions) {
        checkConnection()
        this.options = options
        options.all.forEach {
            when (it.action) {
                OfflineOptionEntryAction.Download -> it.state = OfflineOptionEntryState.Downloading
                OfflineOptionEntryAction.Delete -> it.state = OfflineOptionEntryState.NotDownloaded
                null -> {}
            }
            it.setAction(null)
        }
        save(options)
        progress = 0
        suspended = false
        handler.removeCallbacks(step)
        handler.postDelayed(step, STEP_MS)
    }

    private fun checkConnection() {
        val requirements = offlineConfig?.requirements ?: return
        if (requirements.getNotMetRequirements(context) and Requirements.NETWORK != 0) throw NoConnectionException()
    }

    fun suspend() {
        val opts = options ?: return
        handler.removeCallbacks(step)
        suspended = true
        opts.all.filter { it.state == OfflineOptionEntryState.Downloading }.forEach { it.state = OfflineOptionEntryState.Suspended }
        save(opts)
        listener?.onSuspended(sourceConfig)
    }

    fun resume() {
        val opts = options ?: return
        if (!suspended) return
        suspended = false
        opts.all.filter { it.state == OfflineOptionEntryState.Suspended }.forEach { it.state = OfflineOptionEntryState.Downloading }
        save(opts)
        listener?.onResumed(sourceConfig)
        handler.postDelayed(step, STEP_MS)
    }

    fun deleteAll() {
        handler.removeCallbacks(step)
        folder.deleteRecursively()
        options = null
    }

    fun release() {
        handler.removeCallbacks(step)
        listener = null
    }

    /** Bytes that this download keeps in its folder. */
    fun getUsedStorage(): Long = folder.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    @Throws(NoConnectionException::class)
    fun downloadLicense() {
        if (sourceConfig.drmConfig == null) return
        checkConnection()
        save(currentOptions(), System.currentTimeMillis())
        listener?.onDrmLicenseUpdated(sourceConfig)
    }

    @Throws(NoConnectionException::class)
    fun renewOfflineLicense() = downloadLicense()

    @Throws(IOException::class, UnsupportedDrmException::class, DrmSessionException::class)
    fun getRemainingOfflineLicenseDuration(): DrmLicenseInformation {
        if (sourceConfig.drmConfig == null) throw UnsupportedDrmException("The source has no DRM")
        load().getProperty("license") ?: throw DrmSessionException("No offline licence was taken")
        return DrmLicenseInformation(Long.MAX_VALUE, Long.MAX_VALUE)
    }

    /** Null while nothing is downloaded. */
    @Throws(IOException::class, DrmLicenseKeyExpiredException::class)
    fun getOfflineSourceConfig(): OfflineSourceConfig? {
        if (currentOptions().all.none { it.state == OfflineOptionEntryState.Downloaded }) return null
        // This throws only when no licence time was ever stored, because the stored time is never
        // checked against any expiry. The engine throws this exception when the stored DRM licence
        // has expired.
        if (sourceConfig.drmConfig != null && load().getProperty("license") == null) throw DrmLicenseKeyExpiredException()
        return OfflineSourceConfig(sourceConfig, folder)
    }

    companion object {
        private const val STEP_MS = 250L
        private const val PROGRESS_STEP = 25

        private var offlineConfig: OfflineConfig? = null

        @JvmStatic
        fun getOfflineConfig(): OfflineConfig? = offlineConfig

        @JvmStatic
        fun setOfflineConfig(context: Context, config: OfflineConfig) {
            offlineConfig = config
        }

        @JvmStatic
        fun getOfflineContentManager(
            sourceConfig: SourceConfig,
            location: String,
            id: String,
            listener: OfflineContentManagerListener,
            context: Context,
        ) = OfflineContentManager(sourceConfig, File(location, id), listener, context)
    }
}

/** Gives the cache key of a downloaded resource. */
fun interface ResourceIdentifierCallback {
    fun provideResourceIdentifier(uri: android.net.Uri): String
}
