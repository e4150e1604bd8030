/*
 * Copies each focus change into the selected state, so selector resources that react to selection
 * also follow focus.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class SelectableFrameLayout extends FrameLayout {
    public SelectableFrameLayout(@NonNull Context context) {
        super(context);
    }

    public SelectableFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableFrameLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The superclass handles focus first; losing focus then clears selection and gaining it sets
     * selection.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setSelected(gainFocus);
    }
}
