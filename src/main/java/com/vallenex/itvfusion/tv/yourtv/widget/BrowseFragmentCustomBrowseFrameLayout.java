/*
 * A browse frame layout that lets a registered callback approve or replace the view chosen by
 * focus search. The superclass picks the candidate first. If a callback is set, its result becomes
 * the answer, which may be a different view or null.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.leanback.widget.BrowseFrameLayout;

public class BrowseFragmentCustomBrowseFrameLayout extends BrowseFrameLayout {


    private Callbacks callbacks;


    public BrowseFragmentCustomBrowseFrameLayout(Context context) {
        super(context);
    }

    public BrowseFragmentCustomBrowseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowseFragmentCustomBrowseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Only this two-argument overload consults the callback; the single-argument one below
        // goes straight to the superclass.
        View view = super.focusSearch(focused, direction);
        if (callbacks != null) {
            view = callbacks.verifyFocusSearch(focused, direction, view);
        }
        return view;
    }

    @Override
    public View focusSearch(int direction) {
        return super.focusSearch(direction);
    }

    /**
     * Receives the current view, the direction and the superclass's candidate, and returns the
     * view that should take focus.
     */
    public interface Callbacks {
        View verifyFocusSearch(View focusedView, int direction, View possibleNextView);
    }
}
