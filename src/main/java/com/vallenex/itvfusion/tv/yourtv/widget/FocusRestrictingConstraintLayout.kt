/*
 * A ConstraintLayout that keeps D-pad focus inside itself and can test whether a view lies under a
 * given group.
 */
package com.vallenex.itvfusion.tv.yourtv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout

class FocusRestrictingConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    override fun focusSearch(focused: View?, direction: Int): View? {
        // The search is scoped to this layout. If there is no candidate, focus stays on the
        // current view instead of leaving.
        return FocusFinder.getInstance().findNextFocus(this, focused, direction) ?: focused
    }

    // Walks up the view hierarchy from child until parent is found or the chain leaves the views.
    fun isDescendant(parent: ViewGroup, child: View?): Boolean {
        var current = child
        while (current != null) {
            if (current === parent) {
                return true
            }
            // A parent that is not a View ends the walk.
            current = current.parent as? View ?: return false
        }
        return false
    }
}
