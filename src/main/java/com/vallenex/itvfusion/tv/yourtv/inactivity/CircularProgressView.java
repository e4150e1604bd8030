/*
 * Draws a progress ring: a thin full background circle with a thicker, round-capped arc on top.
 * The arc starts at twelve o'clock and sweeps clockwise in proportion to progress over max. setMax
 * resets progress to zero, setProgress clamps the value into 0..max and redraws, and
 * setProgressAnimated tweens the progress property over one second. The view measures itself as a
 * square whose side is the smaller of the offered width and height.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CircularProgressView extends View {

    /**
     * Overwritten in init with 3dp converted to pixels.
     */
    private float strokeWidthProgress = 6.0f;
    private float strokeWidthBg = 1.0f;

    private float max;

    public void setMax(float max) {
        this.max = Math.max(max, 0);
        // Resetting keeps progress inside the new range, for example when max drops from 10 to 5
        // while progress is 8.
        setProgress(0);
    }

    public float getMax() {
        return max;
    }

    private float progress = 0.0f;

    public void setProgress(float progress) {
        // Clamped to 0..max, so with max 10 a value of 12 becomes 10 and -3 becomes 0; with max 0
        // every value becomes 0.
        this.progress = Math.min(Math.max(progress, 0.0f), max);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    private Paint paintProgress, paintBg;
    private RectF rect;

    public CircularProgressView(Context context) {
        super(context);
        init();
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The same width is used to inset the drawing rect in onSizeChanged.
        strokeWidthProgress = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
        strokeWidthBg = 1.0f;

        paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintProgress.setStyle(Paint.Style.STROKE);
        paintProgress.setStrokeWidth(strokeWidthProgress);
        paintProgress.setStrokeCap(Paint.Cap.ROUND);
        paintProgress.setColor(ContextCompat.getColor(getContext(), R.color.white_text));

        paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBg.setStyle(Paint.Style.STROKE);
        paintBg.setStrokeWidth(strokeWidthBg);
        paintBg.setColor(ContextCompat.getColor(getContext(), R.color.gray_text));

        rect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side is the smaller offered size, so 200 by 150 gives 150 by 150; the measure spec
        // mode is not consulted.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width > height) {
            width = height;
        }
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Inset by the full progress stroke width on every side so the stroke, which is centered
        // on the path, stays inside the view.
        rect.set(strokeWidthProgress, strokeWidthProgress, w - strokeWidthProgress, h - strokeWidthProgress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawArc(canvas);
    }

    private void drawArc(Canvas canvas) {
        canvas.drawArc(rect, 0, 360, false, paintBg);
        // With max 0 only the background circle is drawn, which also avoids dividing by zero.
        if (max > 0) {
            // Sweep in degrees; for example, progress 3 of max 12 gives 90.
            float angleProgress = progress * 360 / max;
            // -90 starts the arc at the top, and a positive sweep runs clockwise.
            canvas.drawArc(rect, -90, angleProgress, false, paintProgress);
        }
    }
    
    public void setProgressAnimated(int progress) {
        // ObjectAnimator finds setProgress and getProgress by the name progress, so every frame is
        // clamped and triggers a redraw, and the start value is read from the current progress;
        // renaming those methods breaks the animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", progress);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();    
    }
}
