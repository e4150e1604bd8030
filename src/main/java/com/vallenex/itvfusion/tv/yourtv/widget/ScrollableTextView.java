/*
 * Draws one line of text scrolled sideways by a Marquee helper, acting as its TextHolder by
 * reporting the view width and the measured text width. setText caches the text bounds. onDraw
 * lazily creates or restarts the marquee, then draws the text shifted left by the marquee's
 * scroll. When the marquee asks for it, onDraw also draws a second copy offset by the ghost
 * offset. The marquee is stopped when the view's own visibility is no longer VISIBLE, and the next
 * draw starts it again.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

public class ScrollableTextView extends View implements Marquee.TextHolder {
    private static final String TAG = "ScrollableTextView";

    private Marquee mMarquee;
    private TextPaint textPaint;
    private String mText;
    private final Rect mRect = new Rect();


    public ScrollableTextView(final Context context) {
        super(context);
        init(context);
    }

    public ScrollableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollableTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Bounds are measured once per text so onDraw and getTextWidth reuse them; null empties them,
     * giving a text width of 0.
     */
    public void setText(String text) {
        mText = text;
        if (text != null) {
            textPaint.getTextBounds(text, 0, text.length(), mRect);
        } else {
            mRect.setEmpty();
        }
    }

    private void init(Context ctx) {
        Resources res = ctx.getResources();
        textPaint = new TextPaint();
        textPaint.setColor(ResourcesCompat.getColor(res, R.color.scrollable_text_view_text_color, null));
        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.scrollable_text_view_text_size));
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Checks this view's own visibility, not changedView's, so hiding only an ancestor leaves
        // the marquee running.
        if (getVisibility() != View.VISIBLE) stopMarquee();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs before the null check, so the marquee is created and started even when there is no
        // text.
        startMarquee();
        if (mText == null) {
            return;
        }
        float textOffset = mMarquee.getScroll();
        float ghostOffset = mMarquee.shouldDrawGhost() ? mMarquee.getGhostOffset() : 0;

        canvas.save();
        canvas.translate(-textOffset, -0);
        // Baseline chosen so the text bounds are centered vertically: height 40 with bounds from
        // -20 to 4 gives center -8 and y = 20 + 8 = 28.
        float x = getPaddingLeft(), y = getHeight() / 2f - mRect.exactCenterY();
        canvas.drawText(mText, x, y, textPaint);

        // The second copy is offset from the already-shifted canvas.
        if (ghostOffset != 0) {
            canvas.translate(ghostOffset, 0);
            canvas.drawText(mText, x, y, textPaint);
        }
        canvas.restore();
    }

    /**
     * The marquee is built once with fixed settings; afterwards it is only restarted when stopped.
     */
    private void startMarquee() {
        if (mMarquee == null || mMarquee.isStopped()) {
            if (mMarquee == null) {
                mMarquee = new Marquee(getContext(), this);
                mMarquee.setMarqueeForced(true);
                mMarquee.setSpeed(70);
            }
            mMarquee.start(-1);
        }
    }

    private void stopMarquee() {
        if (mMarquee != null && !mMarquee.isStopped()) {
            mMarquee.stop();
        }
    }

    @Override
    public float getViewWidth() {
        return getWidth();
    }

    @Override
    public float getTextWidth() {
        return mRect.width();
    }
}
