/*
 * Keeps selection equal to focus by overriding onFocusChanged, so losing focus also clears the
 * selected state; the constructors only pass through.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout which will have selected state when focused
 */
public class SelectableLinearLayout extends LinearLayout {

	public SelectableLinearLayout(Context context) {
		super(context);
	}

	public SelectableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Selection is updated after the superclass has processed the focus change.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setSelected(gainFocus);
    }
}
