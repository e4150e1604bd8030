/*
 * Redirects vertical focus moves between FlowLayout groups in the list. The focus-search hooks
 * record the FlowLayout holding the focused view and the up or down direction. onRequestChildFocus
 * then checks whether focus landed in a different FlowLayout. If so, it refocuses that layout's
 * first-line start view when moving down, or its last-line start view when moving up, and then
 * clears the record.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.itvfusion.tv.yourtv.FlowLayout;

import java.lang.ref.WeakReference;

public class FiltersLinearLayoutManager extends LinearLayoutManager {

    /**
     * Held weakly so a recycled row is not kept alive by the record; reset to empty after every
     * child focus request.
     */
    private WeakReference<FlowLayout> interceptedViewParent = new WeakReference<>(null);
    private int interceptedDirection = 0;

    public FiltersLinearLayoutManager(Context context) {
        super(context);
    }

    private void rememberInterceptedView(View view, int direction) {
        // Only up and down moves are recorded, and only when the focused view's direct parent is a
        // FlowLayout; in all other cases the earlier record stays.
        if ((direction == View.FOCUS_DOWN || direction == View.FOCUS_UP)
                && view.getParent() instanceof FlowLayout) {
            FlowLayout next = (FlowLayout) view.getParent();
            interceptedViewParent = new WeakReference<>(next);
            interceptedDirection = direction;
        }
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        rememberInterceptedView(focused, direction);
        // Returning null lets the normal focus search continue; this hook only records.
        return null;
    }

    @Override
    public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View out = super.onFocusSearchFailed(focused, focusDirection, recycler, state);
        rememberInterceptedView(focused, focusDirection);
        return out;
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        boolean ret = super.onRequestChildFocus(parent, state, child, focused);

        FlowLayout prev = interceptedViewParent.get();
        if (prev != null) {
            // Example: moving down from a chip in group A to one in group B requests B's
            // first-line start view. Moving within A changes nothing, and the start view is not
            // re-requested if it already has focus.
            if (focused.getParent() instanceof FlowLayout && prev != focused.getParent()) {
                FlowLayout next = (FlowLayout) focused.getParent();
                View nextNext = (interceptedDirection == View.FOCUS_DOWN) ?
                        next.getFirstLineStartView() : next.getLastLineStartView();
                if (nextNext != null && !nextNext.hasFocus()) {
                    nextNext.requestFocus();
                }
            }
        }
        // Cleared after each focus request so a record from one move cannot redirect a later,
        // unrelated focus change.
        interceptedViewParent = new WeakReference<>(null);
        return ret;
    }
}
