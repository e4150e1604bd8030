// Stand-in for the player engine's IMA UI element names (the engine is not served by any registry).
package com.bitmovin.player.api.advertising.ima

import com.google.ads.interactivemedia.v3.api.UiElement

enum class ImaUiElement(private val imaElement: UiElement) {
    AdAttribution(UiElement.AD_ATTRIBUTION), Countdown(UiElement.COUNTDOWN);

    fun map(): UiElement = imaElement
}
