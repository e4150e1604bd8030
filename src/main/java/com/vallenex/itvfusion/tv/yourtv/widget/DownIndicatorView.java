/*
 * Draws five downward chevrons stacked with a slight overlap, over a radial shadow, and runs a
 * repeating fade wave down the stack while the view is visible. onMeasure takes the arrow width
 * from the width spec and derives the arrow height, the overlap and a shadow margin on every side.
 * onSizeChanged then centres the shadow gradient on the final size. The animator writes one alpha
 * per arrow into arrowsAlpha and invalidates; onDraw reads those alphas and also uses them to
 * switch the shadow on or off. The animation starts when the view becomes visible and ends
 * otherwise, and detaching discards the animator.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * TODO move shadow and drawing logic to Drawable
 */
public class DownIndicatorView extends View {

    private final int ARROWS_COUNT = 5;
    /**
     * One alpha per arrow, top arrow first; applyArrowAlphas rewrites every entry on each
     * animation frame.
     */
    private final int[] arrowsAlpha = new int[ARROWS_COUNT];
    private Paint paint;
    private Paint shadowPaint;
    private float arrowWidth;
    private float arrowHeight;
    private float arrowSpacing;
    private int contentWidth;
    private int contentHeight;
    private int extraShadowSizeHorizontal;
    private int extraShadowSizeVertical;
    private ValueAnimator valueAnimator;

    private Path arrowPath = new Path();

    private final int PREFERRED_WIDTH_DP = 21;

    public DownIndicatorView(Context context) {
        super(context);
        init();
    }

    public DownIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPath.setFillType(Path.FillType.EVEN_ODD);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With AT_MOST or EXACTLY the arrow takes the whole spec size, so the measured width is
        // larger than that size by both shadow margins.
        int arrowWidth = chooseDimension(widthMode, widthSize);
        this.arrowWidth = arrowWidth;
        arrowHeight = arrowWidth * 0.6f;
        arrowSpacing = arrowHeight * 0.2f;
        int contentHeight = 0;
        // Each arrow adds its height minus the overlap. The compound += truncates to int at every
        // step: for width 40 the height is 24 and the spacing 4.8, so the total grows 19, 38, 57,
        // 76, 95 and ends at 99 after the final spacing.
        for (int i = 0; i < ARROWS_COUNT; i++) {
            contentHeight += arrowHeight - arrowSpacing;
        }
        contentHeight += arrowSpacing;

        this.contentWidth = arrowWidth;
        this.contentHeight = contentHeight;

        // The margin is 1.88 times the arrow width on all four sides. Width 40 gives a margin of
        // 75 and a measured size of 190x249.
        extraShadowSizeHorizontal = extraShadowSizeVertical = (int)(arrowWidth * 1.88f);
        setMeasuredDimension(arrowWidth + extraShadowSizeHorizontal*2, contentHeight + extraShadowSizeVertical*2);
    }
    
    /**
     * Returns the vertical margin from the latest onMeasure, which is 0 before the first measure.
     */
    public int getExtraShadowSizeVerticalPx() {
        return extraShadowSizeVertical;
    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            // An unconstrained width falls back to 21dp.
            return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREFERRED_WIDTH_DP, getResources().getDisplayMetrics());
        }
    }

    private int getMaxAlpha() {
        int maxAlpha = 0;
        for (int i = 0; i < this.arrowsAlpha.length; i++) {
            final int alpha = arrowsAlpha[i];
            if (alpha > maxAlpha) {
                maxAlpha = alpha;
            }
        }
        // The shadow is binary: fully shown while any arrow is at alpha 55 or above, hidden
        // otherwise.
        return maxAlpha >= 55 ? 255 : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is rebuilt on every size change because its centre and its radius (w/1.9)
        // depend on the size. It fades from translucent black to colour 0, which is fully
        // transparent.
        shadowPaint.setShader(new RadialGradient(w / 2f, h / 2f, w / 1.9f, Color.parseColor("#58000000"), 0, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        shadowPaint.setAlpha(getMaxAlpha());
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
        canvas.save();
        // Arrows are drawn inside the shadow margin; the outer save/restore undoes this offset.
        canvas.translate(extraShadowSizeHorizontal, extraShadowSizeVertical);

        float y = 0;
        for (int i = 0; i < ARROWS_COUNT; i++) {
            canvas.save();
            canvas.translate(0, y);
            drawDownArrow(canvas, arrowWidth, arrowHeight, arrowsAlpha[i]);
            canvas.restore();
            // Same step as the onMeasure height sum, so the stack fills the measured content
            // height.
            y += arrowHeight - arrowSpacing;
        }

        canvas.restore();
    }

    /**
     * The path is a chevron with thickness parallelepipedHeight. For height 24 the outer tip is at
     * y=24 and the inner notch at y=13.2.
     */
    private void drawDownArrow(Canvas canvas, float width, float height, int alpha) {
        paint.setAlpha(alpha);
        float parallelepipedHeight = height * 0.45f;

        arrowPath.reset();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(0, parallelepipedHeight);
        arrowPath.lineTo(width / 2, height);
        arrowPath.lineTo(width, parallelepipedHeight);
        arrowPath.lineTo(width, 0);
        arrowPath.lineTo(width / 2, height - parallelepipedHeight);
        arrowPath.close();

        canvas.drawPath(arrowPath, paint);
    }

    private void startAnimating() {
        if (valueAnimator == null) {
            // The value runs from 0 to 100 over 1.5 s and repeats, so it acts as a percentage of
            // the cycle.
            valueAnimator = ValueAnimator.ofInt(0, 100);
            valueAnimator.setDuration(1500);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int animatedValue = (int) valueAnimator.getAnimatedValue();
                    applyArrowAlphas(animatedValue);
                }
            });
        }

        valueAnimator.start();
    }

    private void stopAnimation() {
        if (valueAnimator != null) {
            // end() jumps to the final value 100. Every arrow's window closes by 88, so all arrows
            // end at alpha 0.
            valueAnimator.end();
        }
    }

    private void applyArrowAlphas(int animatedValue) {
        for (int i = 0; i < arrowsAlpha.length; i++) {
            // every arrow fades out over 40% of the cycle, each one starting 12% later than the previous
            float start = i * 12;
            float end = start + 40;
            // For example, at value 30 arrow 1 has the window 12 to 52, giving 18/40 = 0.45 and
            // alpha (int)(255 - 114.75) = 140. Values 88 to 100 leave every arrow dark.
            float normalizedAnimatedValue = (float)(animatedValue-start)/(end-start);
            if (normalizedAnimatedValue >= 0 && normalizedAnimatedValue <= 1) { // if animated value is in interval
                final int maxAlpha = 255;
                int alpha = (int)(255 - maxAlpha*normalizedAnimatedValue);
                arrowsAlpha[i] = alpha;
            } else {
                arrowsAlpha[i] = 0;
            }
        }
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startAnimating();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        if (valueAnimator != null) {
            // The animator is dropped along with its listener, so the next VISIBLE change builds a
            // fresh one.
            valueAnimator.removeAllUpdateListeners();
            valueAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
