/*
 * Immutable value type for an overlay ad, with equality, hashing and text form written by hand
 * over its seven properties. Unlike the linear ad it has no duration or skip offset.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdData
import com.bitmovin.player.api.advertising.OverlayAd

/**
 * Every parameter has a default, with isLinear false, so the no-argument form gives a 0x0 overlay.
 */
public class DefaultOverlayAd(
  override val width: Int = 0,
  override val height: Int = 0,
  override val isLinear: Boolean = false,
  override val id: String? = null,
  override val mediaFileUrl: String? = null,
  override val clickThroughUrl: String? = null,
  override val data: AdData? = null,
) : OverlayAd {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DefaultOverlayAd) return false

    if (width != other.width) return false
    if (height != other.height) return false
    if (isLinear != other.isLinear) return false
    if (id != other.id) return false
    if (mediaFileUrl != other.mediaFileUrl) return false
    if (clickThroughUrl != other.clickThroughUrl) return false
    if (data != other.data) return false

    return true
  }

  override fun hashCode(): Int {
    // Same 31-based fold over the fields equals compares. Null fields add 0 and isLinear adds 1 or
    // 0.
    var result = width
    result = 31 * result + height
    result = 31 * result + (if (isLinear) 1 else 0)
    result = 31 * result + (id?.hashCode() ?: 0)
    result = 31 * result + (mediaFileUrl?.hashCode() ?: 0)
    result = 31 * result + (clickThroughUrl?.hashCode() ?: 0)
    result = 31 * result + (data?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    // Properties appear in constructor order.
    return "DefaultOverlayAd(" +
      "width=$width, " +
      "height=$height, " +
      "isLinear=$isLinear, " +
      "id=$id, " +
      "mediaFileUrl=$mediaFileUrl, " +
      "clickThroughUrl=$clickThroughUrl, " +
      "data=$data)"
  }
}
