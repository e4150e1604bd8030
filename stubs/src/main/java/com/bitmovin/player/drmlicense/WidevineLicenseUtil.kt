// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.drmlicense

import android.util.Pair
import com.bitmovin.player.api.drm.DrmConfig
import com.bitmovin.player.deficiency.SourceWarningCallback
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

/** Offline Widevine licences through ExoPlayer's OfflineLicenseHelper and the licence URL of the config. */
object WidevineLicenseUtil {
    const val RELEASE_FAILED_MESSAGE = "Releasing the offline DRM licence failed."

    private fun helper(licenseUrl: String?, userAgent: String, headers: Map<String, String>? = null) =
        OfflineLicenseHelper.newWidevineInstance(
            licenseUrl.orEmpty(), false,
            DefaultHttpDataSource.Factory().setUserAgent(userAgent).setDefaultRequestProperties(headers.orEmpty()),
            DrmSessionEventListener.EventDispatcher(),
        )

    /** Seconds left of the licence and of its playback. */
    fun getRemainingLicenseDuration(keySetId: ByteArray, licenseUrl: String?, userAgent: String): Pair<Long, Long> =
        helper(licenseUrl, userAgent).run { getLicenseDurationRemainingSec(keySetId).also { release() } }

    fun downloadLicense(format: Format, drmConfig: DrmConfig, userAgent: String, warnings: SourceWarningCallback): ByteArray =
        helper(drmConfig.licenseUrl, userAgent, drmConfig.httpHeaders).run { downloadLicense(format).also { release() } }

    fun renewLicense(keySetId: ByteArray, drmConfig: DrmConfig, userAgent: String, warnings: SourceWarningCallback): ByteArray =
        helper(drmConfig.licenseUrl, userAgent, drmConfig.httpHeaders).run { renewLicense(keySetId).also { release() } }

    fun releaseLicense(keySetId: ByteArray, drmConfig: DrmConfig, userAgent: String, warnings: SourceWarningCallback) =
        helper(drmConfig.licenseUrl, userAgent, drmConfig.httpHeaders).run { releaseLicense(keySetId).also { release() } }
}
