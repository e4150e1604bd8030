// Stand-in for the player engine's media router interface (the engine is not served by any
// registry).
package com.bitmovin.player.cast;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public interface MediaRouterController {
  MediaRouter.RouteInfo getSelectedRoute();

  void removeCallback(MediaRouter.Callback callback);

  void addCallback(MediaRouteSelector selector, MediaRouter.Callback callback);
}
