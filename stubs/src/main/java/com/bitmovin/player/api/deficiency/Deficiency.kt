// Stand-in for the player engine's error and warning codes (the engine is not served by any
// registry). The numbers are the stand-in's own.
package com.bitmovin.player.api.deficiency

interface ErrorCode {
    val value: Int
}

interface ErrorEvent {
    val code: ErrorCode
    val message: String
    val data: Any?
}

enum class PlayerErrorCode(override val value: Int) : ErrorCode {
    General(1000), LicenseKeyNotFound(1015), DecoderFailed(1300)
}

enum class SourceErrorCode(override val value: Int) : ErrorCode {
    General(2000), ManifestLoadFailed(2001), DrmGeneral(2200)
}

enum class OfflineErrorCode(override val value: Int) : ErrorCode {
    General(3000), DrmLicenseMissing(3001)
}

enum class PlayerWarningCode(val value: Int) {
    General(1000), IncorrectApiUsage(1001), FeatureContextuallyUnsupported(1002), AdvertisingGeneral(1100),
    AdDiscarded(1101), CastSourceMappingFailed(1200), RemotePlaybackFailed(1201)
}

enum class SourceWarningCode(val value: Int) {
    General(2000)
}

enum class OfflineWarningCode(val value: Int) {
    General(3000), DrmLicenseReleaseFailed(3001)
}
