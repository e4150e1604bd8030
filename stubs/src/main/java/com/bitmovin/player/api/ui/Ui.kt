// Stand-in for the player engine's UI configs (the engine is not served by any registry).
package com.bitmovin.player.api.ui

enum class ScalingMode { Fit, Stretch, Zoom }

class StyleConfig {
    var isUiEnabled: Boolean = true
    var playerUiJs: String? = null
    var playerUiCss: String? = null
    var scalingMode: ScalingMode = ScalingMode.Fit
}
