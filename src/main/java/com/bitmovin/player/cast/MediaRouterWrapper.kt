/*
 * Forwards selected-route lookup and callback add and remove calls unchanged to the wrapped
 * MediaRouter, so callers depend on the MediaRouterController interface rather than the framework
 * class.
 */
package com.bitmovin.player.cast

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

internal class MediaRouterWrapper(private val mediaRouter: MediaRouter) : MediaRouterController {
    override fun getSelectedRoute(): MediaRouter.RouteInfo {
        return mediaRouter.selectedRoute
    }

    override fun removeCallback(callback: MediaRouter.Callback) {
        mediaRouter.removeCallback(callback)
    }

    override fun addCallback(selector: MediaRouteSelector, callback: MediaRouter.Callback) {
        mediaRouter.addCallback(selector, callback)
    }
}
