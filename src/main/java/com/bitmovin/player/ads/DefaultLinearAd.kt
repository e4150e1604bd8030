/*
 * Immutable value type for a linear ad, with equality, hashing and text form written by hand over
 * all nine properties.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdData
import com.bitmovin.player.api.advertising.LinearAd

/**
 * Only duration is required; width and height default to 0, isLinear to true, and the rest to
 * null.
 */
public class DefaultLinearAd(
  override val width: Int = 0,
  override val height: Int = 0,
  override val duration: Double,
  override val isLinear: Boolean = true,
  override val id: String? = null,
  override val skippableAfter: Double? = null,
  override val mediaFileUrl: String? = null,
  override val clickThroughUrl: String? = null,
  override val data: AdData? = null,
) : LinearAd {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DefaultLinearAd) return false

    if (width != other.width) return false
    if (height != other.height) return false
    // compareTo instead of != keeps equality in line with Double.hashCode: NaN equals NaN, and 0.0
    // differs from -0.0.
    if (duration.compareTo(other.duration) != 0) return false
    if (isLinear != other.isLinear) return false
    if (id != other.id) return false
    if (skippableAfter != other.skippableAfter) return false
    if (mediaFileUrl != other.mediaFileUrl) return false
    if (clickThroughUrl != other.clickThroughUrl) return false
    if (data != other.data) return false

    return true
  }

  override fun hashCode(): Int {
    // Standard 31-multiplier fold over the fields that equals compares. Null fields add 0 and
    // isLinear adds 1 or 0, so equal ads hash equally.
    var result = width
    result = 31 * result + height
    result = 31 * result + duration.hashCode()
    result = 31 * result + (if (isLinear) 1 else 0)
    result = 31 * result + (id?.hashCode() ?: 0)
    result = 31 * result + (skippableAfter?.hashCode() ?: 0)
    result = 31 * result + (mediaFileUrl?.hashCode() ?: 0)
    result = 31 * result + (clickThroughUrl?.hashCode() ?: 0)
    result = 31 * result + (data?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    // Lists every property in constructor order, nulls printed as "null".
    return "DefaultLinearAd(" +
      "width=$width, " +
      "height=$height, " +
      "duration=$duration, " +
      "isLinear=$isLinear, " +
      "id=$id, " +
      "skippableAfter=$skippableAfter, " +
      "mediaFileUrl=$mediaFileUrl, " +
      "clickThroughUrl=$clickThroughUrl, " +
      "data=$data)"
  }
}
