/*
 * Builds a Player by resolving a license key and then choosing one of five component factories.
 * The choice depends on whether the player serves ads, whether casting is initialized and enabled,
 * and whether isGoogleImaAvailable reports true. The produced adapter is then attached to its
 * DefaultPlayer. The file also provides helpers that emit Warning events through a
 * PlayerEventEmitter and read the license key from application manifest metadata.
 */
package com.bitmovin.player.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.bitmovin.player.ads.isGoogleImaAvailable
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.deficiency.exception.LicenseKeyMissingException
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.playlist.PlaylistConfig
import com.bitmovin.player.base.internal.util.EnvironmentUtil
import com.bitmovin.player.casting.BitmovinCastManager
import com.bitmovin.player.di.AdPlayerComponentFactory
import com.bitmovin.player.di.DaggerPlayerComponent
import com.bitmovin.player.di.DaggerPlayerComponent2
import com.bitmovin.player.di.LocalPlayerComponentFactory
import com.bitmovin.player.di.PlayerAdapter2
import com.bitmovin.player.di.PlayerComponentFactory
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.source.InternalSource
import com.bitmovin.player.source.LicenseContext

internal fun warnIncorrectApiUsage(emitter: PlayerEventEmitter, message: String) {
    emitter.emitIncorrectApiUsage(message)
}

internal fun warnFeatureUnsupported(emitter: PlayerEventEmitter, message: String) {
    emitter.emitFeatureUnsupported(message)
}

private fun PlayerEventEmitter.emitIncorrectApiUsage(message: String) {
    this.emit(
        PlayerEvent.Warning(
            PlayerWarningCode.IncorrectApiUsage,
            message
        )
    )
}

private fun PlayerEventEmitter.emitFeatureUnsupported(message: String) {
    this.emit(
        PlayerEvent.Warning(
            PlayerWarningCode.FeatureContextuallyUnsupported,
            message
        )
    )
}

/**
 * The cast throws ClassCastException if any source is not an InternalSource.
 */
internal val PlaylistConfig.internalSources: List<InternalSource>
    get() = sources.map { it as InternalSource }

private fun resolveLicenseKey(
    context: Context,
    playerConfig: PlayerConfig,
    isAdPlayer: Boolean
): String {
    // Ad players skip the key lookup entirely, so they never throw LicenseKeyMissingException.
    if (isAdPlayer) return "advertising"
    // The config key takes precedence over manifest metadata, and the exception is thrown only
    // when both are null.
    val key = playerConfig.key ?: context.readLicenseKey() ?: throw LicenseKeyMissingException()
    return key
}

internal fun createPlayer(
    context: Context,
    playerConfig: PlayerConfig,
    isAdPlayer: Boolean = false
): Player {
    val licenseContext = LicenseContext(resolveLicenseKey(context, playerConfig, isAdPlayer))

    val isCastInitialized = BitmovinCastManager.isInitialized()
    val isCastAvailable = isCastInitialized && playerConfig.remoteControlConfig.isCastEnabled

    val hasThirdPartyAdSdk = isGoogleImaAvailable()

    // The ad-player branch is checked first, so the cast and ad SDK flags are ignored for it. For
    // example, cast available with no third-party ad SDK selects DaggerPlayerComponent, while both
    // true falls through to the else branch.
    val playerAdapter: PlayerAdapter2 = when {
        isAdPlayer -> AdPlayerComponentFactory.factory().create(context, playerConfig, licenseContext)
        isCastAvailable.not() && hasThirdPartyAdSdk.not() ->
            LocalPlayerComponentFactory.factory().create(context, playerConfig, licenseContext)
        isCastAvailable && hasThirdPartyAdSdk.not() ->
            DaggerPlayerComponent.playerBuilder().build(context, playerConfig, licenseContext)
        isCastAvailable.not() && hasThirdPartyAdSdk ->
            DaggerPlayerComponent2.factory().a(context, playerConfig, licenseContext)
        else -> PlayerComponentFactory.createBuilder().create(context, playerConfig, licenseContext)
    }

    // The adapter's player is cast to DefaultPlayer and handed its own adapter before being
    // returned. Any other Player type would throw ClassCastException.
    return (playerAdapter.player as DefaultPlayer).apply {
        attach(playerAdapter)
    }
}

internal fun Context.readLicenseKey(): String? {
    // Any exception, such as a missing package, becomes null so createPlayer can fall back to
    // throwing LicenseKeyMissingException.
    return runCatching {
        // API 33 and above require the ApplicationInfoFlags overload, while older versions use the
        // int flags overload.
        val app = if (EnvironmentUtil.getBuildSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            val flags = PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            packageManager.getApplicationInfo(applicationContext.packageName, flags)
        } else {
            packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
        }

        app.metaData?.getString("BITMOVIN_PLAYER_LICENSE_KEY")
    }.getOrNull()
}
