// Stand-in for the player engine's DRM configs (the engine is not served by any registry).
package com.bitmovin.player.api.drm

import java.util.UUID

abstract class DrmConfig(val licenseUrl: String?, val uuid: UUID) {
    var httpHeaders: Map<String, String>? = null
    var isLicenseRenewable: Boolean = true
}

class WidevineConfig(licenseUrl: String?) : DrmConfig(licenseUrl, UUID) {
    companion object {
        @JvmField
        val UUID: UUID = java.util.UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
    }
}
