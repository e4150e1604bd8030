/*
 * Extends the leanback transport row view with focus handling for its controls. When focus is
 * requested from outside, the view keeps the focus it already holds where it can, and otherwise
 * hands the decision to an optional Callbacks object before the default behaviour. The public
 * helpers all look at the first child of the controls_dock view as the row of controls, moving
 * focus to a control by index or checking whether a control or its direct children have focus.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.PlaybackTransportRowView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomPlaybackTransportRowView extends PlaybackTransportRowView {

    private Callbacks callbacks;

    public CustomPlaybackTransportRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPlaybackTransportRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        View focused = findFocus();
        if (null != focused) {
            // A descendant that still holds focus takes the request back, so returning to the row
            // does not reset the focused control.
            if (focused.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }

        // When a callback is set, its answer is final and the default focus search is skipped.
        if(null != callbacks)
            return callbacks.onRequestFocusInDescendants();

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * childId is a child index within the controls row, not a view id; a missing dock or row, or
     * an index outside the row, returns false without moving focus.
     */
    public boolean requestFocusInControlsRow(int childId) {
        ViewGroup controlsDock = findViewById(R.id.controls_dock);
        if (null != controlsDock) {
            if (controlsDock.getChildCount() > 0) {
                View child = controlsDock.getChildAt(0);
                if(child instanceof ViewGroup) {
                    ViewGroup controlsRow = (ViewGroup) child;
                    final int count = controlsRow.getChildCount();
                    for (int i = 0; i < count; i++) {
                        if (i == childId)
                            return controlsRow.getChildAt(i).requestFocus();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks the controls row children and their direct children only; focus deeper in the tree is
     * found through hasFocus, which is also true for any view that contains the focused one.
     */
    public boolean hasFocusedViewsInControlsRow() {
        ViewGroup controlsDock = findViewById(R.id.controls_dock);
        if(null != controlsDock) {
            if (controlsDock.getChildCount() > 0) {
                View controls = controlsDock.getChildAt(0);
                if(controls instanceof ViewGroup) {
                    final ViewGroup controlsView = (ViewGroup) controls;
                    final int count = controlsView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View v = controlsView.getChildAt(i);
                        if (v.hasFocus())
                            return true;

                        if (v instanceof ViewGroup) {
                            ViewGroup controlsChildView = (ViewGroup) v;
                            final int cCount = controlsChildView.getChildCount();
                            for (int cIndex = 0; cIndex < cCount; cIndex++) {
                                if (controlsChildView.getChildAt(cIndex).hasFocus())
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same two-level check as hasFocusedViewsInControlsRow but limited to the control at index
     * childId in the controls row.
     */
    public boolean isViewFocusedInControlsRow(int childId) {
        ViewGroup controlsDock = findViewById(R.id.controls_dock);
        if(null != controlsDock) {
            if (controlsDock.getChildCount() > 0) {
                View child = controlsDock.getChildAt(0);
                if(child instanceof ViewGroup) {
                    final ViewGroup controls = (ViewGroup) child;
                    if (controls.getChildCount() >= childId) {
                        View v = controls.getChildAt(childId);
                        if (null != v && v.hasFocus())
                            return true;

                        if (v instanceof ViewGroup) {
                            ViewGroup controlsChildView = (ViewGroup) v;
                            final int cCount = controlsChildView.getChildCount();
                            for (int cIndex = 0; cIndex < cCount; cIndex++) {
                                if (controlsChildView.getChildAt(cIndex).hasFocus())
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Lets the owner decide where focus lands when the row cannot restore an already focused
     * descendant.
     */
    public interface Callbacks {
        boolean onRequestFocusInDescendants();
    }

}
