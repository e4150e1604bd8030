/*
 * Pairs an ad session with the wall-clock time, in milliseconds, at which the entry was
 * constructed.
 */
package com.bitmovin.player.ads;

class AdEntry {

  private long createdAt;
  private AdSession adSession;

  AdEntry(AdSession adSession) {
    this.adSession = adSession;
    this.createdAt = System.currentTimeMillis();
  }

  public long getCreatedAt() {
    return this.createdAt;
  }

  public AdSession getAdSession() {
    return this.adSession;
  }
}
