// Stand-in for the player engine's IMA event handler of an ad session (the engine is not served by
// any registry): hands each IMA ad event to the session's ad event listeners.
package com.bitmovin.player.ads;

import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.util.ArrayList;

class AdEventHandler implements AdEvent.AdEventListener {
  private final AdSession session;

  AdEventHandler(AdSession session) {
    this.session = session;
  }

  @Override
  public void onAdEvent(AdEvent adEvent) {
    for (AdEvent.AdEventListener listener : new ArrayList<>(session.adEventListeners)) {
      listener.onAdEvent(adEvent);
    }
  }
}
