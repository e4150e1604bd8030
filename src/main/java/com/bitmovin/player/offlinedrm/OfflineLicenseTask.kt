/*
 * Manages the offline Widevine license of one OfflineContent as a Runnable, running
 * updateDrmLicense and reporting the result or exception to the listener set beforehand. The
 * update reads the stored license bytes and the states of downloaded tracks, then deletes, skips,
 * renews, or releases and refetches the license. Fetching resolves a DRM-carrying Format by source
 * type: DASH, SmoothStreaming or HLS. Manifests and media are loaded through a data source that
 * reads the download cache first and falls back to HTTP. The license downloaded for that format is
 * then written to the content's license file.
 */
package com.bitmovin.player.offlinedrm

import android.net.Uri
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.deficiency.OfflineWarningCode
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.drm.DrmConfig
import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.api.offline.ResourceIdentifierCallback
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.cache.CacheFactory
import com.bitmovin.player.dash.PlayerDashManifestParser
import com.bitmovin.player.deficiency.OfflineWarningCallback
import com.bitmovin.player.deficiency.SourceInfoCallback
import com.bitmovin.player.deficiency.SourceWarningCallback
import com.bitmovin.player.download.DOWNLOADED_CONTENT_STATES
import com.bitmovin.player.download.OffThreadDownloadHelper
import com.bitmovin.player.download.getDownloadPath
import com.bitmovin.player.download.getDrmLicensePath
import com.bitmovin.player.download.getTrackStatePath
import com.bitmovin.player.download.toCacheKeyFunction
import com.bitmovin.player.drmlicense.WidevineLicenseUtil
import com.bitmovin.player.drmstorage.DrmLicenseFile
import com.bitmovin.player.drmstorage.createDrmLicenseFile
import com.bitmovin.player.network.PlayerHttpDataSourceFactory
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.trackstate.createTrackStateFile
import com.bitmovin.player.util.DownloadHelperProvider
import com.bitmovin.player.util.MediaItemUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.ParsingLoadable
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource

/**
 * Downloads, renews, releases or removes the offline DRM license of an [OfflineContent] and reports the
 * outcome to the given listener.
 *
 * @param offlineContent the [OfflineContent] for which the DRM key should be fetched
 * @param userAgent the user agent used for the license and manifest requests
 * @param deleteKeyIfNoContentIsDownloaded if true, even a previously downloaded key will be deleted if we deem
 * no additional downloaded content to be available for playback
 * @param streamKeys [StreamKey]s of the selected tracks. The first one is used to resolve the DRM format.
 */
class OfflineLicenseTask(
    private val offlineContent: OfflineContent,
    private val userAgent: String,
    private val deleteKeyIfNoContentIsDownloaded: Boolean = true,
    private val streamKeys: List<StreamKey>? = null,
    private val sourceWarningCallback: SourceWarningCallback,
    private val sourceInfoCallback: SourceInfoCallback,
    private val offlineWarningCallback: OfflineWarningCallback
) : Runnable {
    /**
     * Stays null until setListener is called; run still updates the license but then reports
     * nothing.
     */
    private var listener: OfflineLicenseCallback? = null

    interface OfflineLicenseCallback {
        /**
         * The license task resulted in a license being downloaded/renewed/released/removed or skipped without failure
         */
        fun onLicenseUpdated(contentId: String, updated: Boolean)

        /**
         * The license task resulted in an error
         */
        fun onLicenseFailed(contentId: String, exception: Exception)
    }

    /**
     * Any Exception from the update is caught and forwarded, so with a listener set each run ends
     * in exactly one callback.
     */
    override fun run() {
        try {
            val updated = updateDrmLicense()
            listener?.onLicenseUpdated(offlineContent.contentID, updated)
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onLicenseFailed(offlineContent.contentID, e)
        }
    }

    fun setListener(callback: OfflineLicenseCallback) {
        this.listener = callback
    }

    /**
     * Downloads/renews/removes the offline DRM key
     * @return true if a key was (at least attempted to be) downloaded/renewed/removed
     */
    fun updateDrmLicense(): Boolean {
        // Only a Widevine DRM config is handled; no DRM config or another scheme returns false
        // without touching the license file.
        val drmConfig = offlineContent.sourceConfig.drmConfig?.takeIf { it.uuid == WidevineConfig.UUID } ?: return false
        // Only tracks in DOWNLOADED_CONTENT_STATES count, so an empty list means no track is in
        // one of those states.
        val trackStates = createTrackStateFile(offlineContent.getTrackStatePath())
            .getTrackStates(*DOWNLOADED_CONTENT_STATES)
        val drmFile = createDrmLicenseFile(offlineContent.getDrmLicensePath())
        val bytes: ByteArray? = drmFile.read()
        // The result is whether any license bytes were read before deletion; a non-null but empty
        // array still yields true.
        if (deleteKeyIfNoContentIsDownloaded && trackStates.isEmpty()) {
            sourceInfoCallback.onSourceInfo("Removing offline license")
            drmFile.delete()
            return bytes != null
        }

        // The download cache is only opened once a license actually has to be fetched
        val localDataSourceFactory: Lazy<Cache?> = lazy { CacheFactory.getCache(offlineContent.getDownloadPath()) }

        // A missing or empty license triggers a first fetch, which is when the lazy cache gets
        // resolved.
        if (bytes == null || bytes.isEmpty()) {
            return fetchAndStoreLicense(
                drmConfig,
                drmFile,
                streamKeys,
                createDataSourceFactory(
                    localDataSourceFactory.resolveCache(),
                    offlineContent.resourceIdentifierCallback
                )
            )
        }

        // If the utility returns no pair, both durations are null, neither equals Long.MAX_VALUE,
        // and the flow continues to renew or release.
        val remainingDurations = WidevineLicenseUtil.getRemainingLicenseDuration(bytes, drmConfig.licenseUrl, userAgent)
        val licenseDuration = remainingDurations.first()
        val playbackDuration = remainingDurations.second()
        // Skipping needs both the license and playback durations to be exactly Long.MAX_VALUE; one
        // finite value is enough to proceed.
        if (licenseDuration == Long.MAX_VALUE && playbackDuration == Long.MAX_VALUE) {
            sourceInfoCallback.onSourceInfo("Skip license update because of enough remaining license duration")
            return false
        }

        // A renewable license is renewed in place and no new license is fetched; the method
        // reports true.
        if (drmConfig.isLicenseRenewable) {
            sourceInfoCallback.onSourceInfo("Renew existing DRM license")
            WidevineLicenseUtil.renewLicense(bytes, drmConfig, userAgent, sourceWarningCallback)
            return true
        }

        // A failed release only produces a log entry and an offline warning, and the refetch below
        // runs anyway.
        try {
            sourceInfoCallback.onSourceInfo("Release DRM license")
            WidevineLicenseUtil.releaseLicense(bytes, drmConfig, userAgent, sourceWarningCallback)
        } catch (exception: DrmSession.DrmSessionException) {
            logger.debug(WidevineLicenseUtil.RELEASE_FAILED_MESSAGE, exception)
            offlineWarningCallback.onOfflineWarning(
                OfflineWarningCode.DrmLicenseReleaseFailed,
                "${WidevineLicenseUtil.RELEASE_FAILED_MESSAGE} Reason: ${exception.message}"
            )
            exception.printStackTrace()
        }

        sourceInfoCallback.onSourceInfo("Refetch DRM license")
        // The fetch result is ignored, so this path reports true even when no DRM format could be
        // resolved.
        fetchAndStoreLicense(
            drmConfig,
            drmFile,
            streamKeys,
            createDataSourceFactory(
                localDataSourceFactory.resolveCache(),
                offlineContent.resourceIdentifierCallback
            )
        )
        return true
    }

    /**
     * DASH uses the stream key to pick a representation, SmoothStreaming ignores it and takes the
     * first DRM format in the manifest, and HLS prepares a download helper limited to that key.
     * Any other source type returns null, which makes the fetch return false.
     */
    private fun resolveFormat(
        sourceConfig: SourceConfig,
        downloadedStreamKey: StreamKey?,
        downloadsDataSourceFactory: DataSource.Factory
    ): Format? {
        return when (sourceConfig.type) {
            SourceType.Dash -> {
                val dashManifest = loadDashManifest(sourceConfig, downloadsDataSourceFactory)
                loadFormat(dashManifest, downloadedStreamKey, downloadsDataSourceFactory)
            }

            SourceType.Smooth -> {
                val ssManifest = loadSsManifest(sourceConfig, downloadsDataSourceFactory)
                ssManifest.getSsDrmFormat()
            }

            SourceType.Hls -> {
                withDownloadHelper(
                    sourceConfig,
                    downloadedStreamKey?.let { listOf(it) },
                    downloadsDataSourceFactory
                ) { offThreadHelper ->
                    if (offThreadHelper.waitForPreparation(5.0)) {
                        offThreadHelper.getDownloadHelper()?.let { it.getDownloadFormat() }
                    } else {
                        logger.error("Failed to fetch asset data for DRM download")
                        sourceWarningCallback.onSourceWarning(
                            SourceWarningCode.General,
                            "Failed to fetch asset data for DRM download"
                        )
                        null
                    }
                }
            }

            else -> null
        }
    }

    /**
     * The manifest is read through the given factory, so a cached copy can be served before the
     * network is used.
     */
    private fun loadDashManifest(
        sourceConfig: SourceConfig,
        downloadsDataSourceFactory: DataSource.Factory
    ): DashManifest = ParsingLoadable.load(
        downloadsDataSourceFactory.createDataSource(),
        PlayerDashManifestParser(sourceWarningCallback),
        Uri.parse(sourceConfig.url),
        C.DATA_TYPE_MANIFEST
    )

    private fun loadSsManifest(
        sourceConfig: SourceConfig,
        downloadsDataSourceFactory: DataSource.Factory
    ): SsManifest = ParsingLoadable.load(
        downloadsDataSourceFactory.createDataSource(),
        SsManifestParser(),
        Uri.parse(sourceConfig.url),
        C.DATA_TYPE_MANIFEST
    )

    /**
     * Without a stream key the DRM format is loaded from period 0; with one, the exact
     * representation is used.
     */
    private fun loadFormat(
        dashManifest: DashManifest,
        streamKey: StreamKey?,
        dataSourceFactory: DataSource.Factory
    ): Format? = if (streamKey == null) {
        DashUtil.loadFormatWithDrmInitData(dataSourceFactory.createDataSource(), dashManifest.getPeriod(0))
    } else {
        loadRepresentationFormat(dashManifest, streamKey, dataSourceFactory)
    }

    /**
     * loadSampleFormat can return null, and then the representation's manifest format is returned
     * as is; otherwise the sample format is merged with the manifest's format info.
     */
    private fun loadRepresentationFormat(
        dashManifest: DashManifest,
        streamKey: StreamKey,
        dataSourceFactory: DataSource.Factory
    ): Format {
        val representation = dashManifest.getRepresentation(streamKey)
        val manifestFormat = DashUtil.loadSampleFormat(
            dataSourceFactory.createDataSource(), dashManifest.getAdaptationType(streamKey), representation
        )?.withManifestFormatInfo(representation.format)

        return manifestFormat ?: representation.format
    }

    /**
     * Only the first stream key is used, and an empty or null list means no key. If no format
     * resolves, false is returned and the license file is left unchanged. The file is written only
     * after the download returns, and a download exception propagates up to run.
     */
    private fun fetchAndStoreLicense(
        drmConfig: DrmConfig,
        drmFile: DrmLicenseFile,
        streamKeys: List<StreamKey>?,
        dataSourceFactory: DataSource.Factory
    ): Boolean {
        val firstStreamKey = streamKeys?.firstOrNull()
        val format = resolveFormat(
            offlineContent.sourceConfig, firstStreamKey, dataSourceFactory
        ) ?: return false

        drmFile.write(
            WidevineLicenseUtil.downloadLicense(format, drmConfig, userAgent, sourceWarningCallback)
        )
        return true
    }

    /**
     * The helper is prepared before block runs, and use closes it after block returns or throws,
     * so callers must not keep it.
     */
    private fun <T> withDownloadHelper(
        sourceConfig: SourceConfig,
        streamKeys: List<StreamKey>?,
        dataSourceFactory: DataSource.Factory,
        block: (OffThreadDownloadHelper) -> T
    ): T {
        // A default PlayerConfig is built here, so settings from any player configuration are not
        // applied to this media item.
        val mediaItem = MediaItemUtil.createMediaItem(sourceConfig, streamKeys, PlayerConfig())
        // Chunkless preparation is turned off, so preparation may load media chunks rather than
        // relying only on the playlists.
        return DownloadHelperProvider.getInstance().createOffThreadDownloadHelper().use { offThreadHelper ->
            offThreadHelper.prepare(
                mediaItem,
                HlsMediaSource.Factory(DefaultHlsDataSourceFactory(dataSourceFactory))
                    .setAllowChunklessPreparation(false).createMediaSource(mediaItem)
            )
            block(offThreadHelper)
        }
    }

    /**
     * With a cache, reads go through CacheDataSource, which serves cached data and falls back to
     * HTTP. A resource identifier callback, when present, replaces the cache key factory so
     * lookups use the same keys as the download. Without a cache, only the HTTP factory is used.
     */
    private fun createDataSourceFactory(
        downloadCache: Cache?,
        resourceIdentifierCallback: ResourceIdentifierCallback?
    ): DataSource.Factory {
        val defaultHttpDataSourceFactory: DataSource.Factory =
            PlayerHttpDataSourceFactory(userAgent, null, sourceWarningCallback)

        return if (downloadCache != null) {
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(downloadCache)
                .setUpstreamDataSourceFactory(defaultHttpDataSourceFactory)
            if (resourceIdentifierCallback != null) {
                val cacheKeyFunction = resourceIdentifierCallback.toCacheKeyFunction()
                cacheDataSourceFactory.setCacheKeyFactory { cacheKeyFunction(it) }
            }
            cacheDataSourceFactory
        } else {
            defaultHttpDataSourceFactory
        }
    }

    /**
     * Reading value runs CacheFactory.getCache on the first call only; later calls reuse the same
     * cache instance.
     */
    private fun Lazy<Cache?>.resolveCache(): Cache? = value
}
