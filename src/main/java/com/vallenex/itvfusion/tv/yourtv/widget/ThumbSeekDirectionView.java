/*
 * Draws one of two text drawables in a fixed square, chosen by a boolean flag. init builds both
 * drawables once per construction, with bounds equal to the view's own square size. onMeasure
 * reports that square, and updateDirection changes the flag and invalidates so that onDraw
 * repaints the matching drawable.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

public class ThumbSeekDirectionView extends View {

    private int drawableSize;

    private Drawable forward, backward;

    public boolean isForwardDirection;

    public ThumbSeekDirectionView(Context context) {
        super(context);
        init();
    }

    public ThumbSeekDirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThumbSeekDirectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 28dp converted to pixels for the screen density. At density 2.0 this gives 56 px, used
        // for both the drawable bounds and the measured size.
        drawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, getResources().getDisplayMetrics());

        forward = new TextDrawable(getContext(), "\ue9af", R.color.header_item_disabled_color, R.color.header_item_disabled_color);
        forward.setBounds(0, 0, drawableSize, drawableSize);
        backward = new TextDrawable(getContext(), "\ue9b1", R.color.header_item_disabled_color, R.color.header_item_disabled_color);
        backward.setBounds(0, 0, drawableSize, drawableSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so no layout params or parent limit can resize the view.
        setMeasuredDimension(drawableSize, drawableSize);
    }

    public void updateDirection(boolean forward) {
        this.isForwardDirection = forward;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The flag starts false, so the backward drawable is shown until updateDirection(true) is
        // called.
        if (isForwardDirection)
            forward.draw(canvas);
        else
            backward.draw(canvas);
    }
}
