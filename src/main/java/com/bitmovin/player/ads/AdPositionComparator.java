/*
 * Orders ad sessions by the offset, in seconds, that each resolves to at a shared position. Null
 * sessions sort before non-null ones.
 */
package com.bitmovin.player.ads;

import java.util.Comparator;

class AdPositionComparator implements Comparator<AdSession> {

  private double position;

  public AdPositionComparator(double position) {
    this.position = position;
  }

  @Override
  public int compare(AdSession adItem, AdSession adItem2) {
    if (adItem == null && adItem2 == null) {
      return 0;
    } else if (adItem == null) {
      return -1;
    } else if (adItem2 == null) {
      return 1;
    }

    // The difference in seconds is scaled by 1000 and truncated to int. For example, offsets 10.5
    // and 10.2 give 300, so the first session sorts after the second.
    return (int) (1000 *
      (adItem.getAdPositionAt(position) - adItem2.getAdPositionAt(position)));
  }

  public void setPosition(double position) {
    this.position = position;
  }

  public double getPosition() {
    return position;
  }
}
