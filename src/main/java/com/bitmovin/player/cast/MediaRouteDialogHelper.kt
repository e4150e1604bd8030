/*
 * Shows the media route chooser dialog or the controller dialog for a context that may wrap an
 * activity. The context is held weakly and unwrapped through ContextWrapper layers to find a
 * FragmentActivity, whose fragment manager hosts the dialog. setRouteSelector keeps the router
 * callback registered only while the selector is non-empty. The selector also decides which dialog
 * appears: a selected route that is neither default nor Bluetooth and matches it gets the
 * controller, and anything else gets the chooser.
 */
package com.bitmovin.player.cast

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.mediarouter.app.MediaRouteDialogFactory
import androidx.mediarouter.media.MediaRouteSelector
import java.lang.ref.WeakReference

internal class MediaRouteDialogHelper(context: Context) {
    /**
     * Held weakly so the helper does not keep an activity alive; once it is cleared,
     * showRouteDialog throws at the FragmentActivity check.
     */
    private val contextRef = WeakReference(context)
    private val routerWrapper = MediaRouterFactory.create(context)
    private val routerCallback = MediaRouterCallback(this)
    /**
     * Starts empty, so no router callback is registered until a non-empty selector is set.
     */
    private var routeSelector = MediaRouteSelector.EMPTY
    private var dialogFactory = MediaRouteDialogFactory.getDefault()

    private val activity: Activity?
        get() {
            // Follows baseContext links until an Activity is found; a context that is not a
            // wrapper, or a cleared reference, ends the walk with null.
            var context = contextRef.get()
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context
                }
                context = context.baseContext
            }
            return null
        }

    private val fragmentManager: FragmentManager?
        get() {
            val activity = activity
            return if (activity is FragmentActivity) {
                activity.supportFragmentManager
            } else {
                null
            }
        }

    /**
     * Returns false when a dialog with the matching tag is already showing and true after showing
     * one. Throws IllegalStateException when the context is a finishing activity or no
     * FragmentActivity can be found.
     */
    fun showRouteDialog(): Boolean {
        val context = contextRef.get()
        check(!(context is Activity && context.isFinishing)) {
            "Invalid Context! Ensure to call BitmovinCastManager.getInstance().updateContext(\u2026) before"
        }

        val fragmentManager = checkNotNull(fragmentManager) { "The activity must be a subclass of FragmentActivity" }

        val route = routerWrapper.selectedRoute
        if (!route.isDefaultOrBluetooth && route.matchesSelector(routeSelector)) {
            // The tag lookup keeps repeated calls from stacking a second controller dialog.
            if (fragmentManager.findFragmentByTag(CONTROLLER_DIALOG_TAG) != null) {
                return false
            }
            val dialogFragment = dialogFactory.onCreateControllerDialogFragment()
            dialogFragment.show(fragmentManager, CONTROLLER_DIALOG_TAG)
        } else {
            if (fragmentManager.findFragmentByTag(CHOOSER_DIALOG_TAG) != null) {
                return false
            }
            val dialogFragment = dialogFactory.onCreateChooserDialogFragment()
            // The chooser lists only routes that match the current selector.
            dialogFragment.routeSelector = routeSelector
            dialogFragment.show(fragmentManager, CHOOSER_DIALOG_TAG)
        }

        return true
    }

    fun setRouteSelector(selector: MediaRouteSelector) {
        // Equal selectors return early, so the callback is not re-added for the same selector.
        if (routeSelector == selector) {
            return
        }

        // Remove the existing callback.
        if (!routeSelector.isEmpty) {
            routerWrapper.removeCallback(routerCallback)
        }

        // Add the new callback if the selector is not empty.
        if (!selector.isEmpty) {
            routerWrapper.addCallback(
                selector, routerCallback
            )
        }

        // Stored last so that the isEmpty check above still sees the previous selector when its
        // callback is removed.
        routeSelector = selector
    }

    companion object {
        private const val CHOOSER_DIALOG_TAG = "MediaRouteChooserDialogFragment"
        private const val CONTROLLER_DIALOG_TAG = "MediaRouteControllerDialogFragment"
    }
}
