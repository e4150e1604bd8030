// Stand-in for the player engine's exceptions (the engine is not served by any registry).
package com.bitmovin.player.api.deficiency.exception

/** Thrown by Player.create when neither the config nor the manifest holds a licence key. */
class LicenseKeyMissingException : RuntimeException("No player licence key in the PlayerConfig or the manifest")

class DrmLicenseKeyExpiredException(message: String = "The DRM licence has expired") : Exception(message)
class DrmSessionException(message: String) : Exception(message)
class UnsupportedDrmException(message: String) : Exception(message)
class IllegalOperationException(message: String) : Exception(message)
class NoConnectionException(message: String = "No network connection") : Exception(message)
