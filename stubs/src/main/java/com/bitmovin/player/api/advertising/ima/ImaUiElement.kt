// Stand-in for the player engine's IMA UI element names (the engine is not served by any registry).
package com.bitmovin.player.api.advertising.ima

enum class ImaUiElement { AdAttribution, Countdown }
