/*
 * Adds to leanback's SeekBar what the player needs: colours for its private paints, a progress
 * colour that follows focus, and two pad marks drawn in the bar's overlay. Every call is static
 * and keyed by the bar. marksOf creates one PadMarks drawable per bar on first use, adds it to the
 * bar's overlay, and keeps its bounds equal to the bar's size. The colour and pad setters only
 * update state and invalidate the bar, and the marks are drawn during the bar's own draw pass.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.leanback.widget.SeekBar;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the player's bars need from leanback's (final) SeekBar beyond its own setters: the
 * background and knob colours (leanback keeps their paints private, so they are set through
 * reflection, as the player already does for other leanback internals), a progress colour for
 * the unfocused bar, and the pad-in and pad-out marks, drawn in the bar's overlay. Pads are in the
 * bar's units (0..getMax()): the marks stand at padin and at max - padout.
 */
public final class SeekBarDecorator {
    private static final String TAG = "SeekBarDecorator";
    /**
     * A WeakHashMap, so a bar's entry goes away once the bar itself can be collected.
     */
    private static final Map<SeekBar, PadMarks> sMarks = new WeakHashMap<>();

    private SeekBarDecorator() {
    }

    public static void setColors(SeekBar bar, int backgroundColor, int progressColor, int progressColorNoFocus,
                                 int secondaryProgressColor, int dividerColor) {
        setPaintColor(bar, "mBackgroundPaint", backgroundColor);
        bar.setSecondaryProgressColor(secondaryProgressColor);
        // The colour is set now to match the current focus, because the listener below only runs
        // on the next change of focus.
        bar.setProgressColor(bar.hasFocus() ? progressColor : progressColorNoFocus);
        // This replaces any focus listener set on the bar before.
        bar.setOnFocusChangeListener((v, hasFocus) -> bar.setProgressColor(hasFocus ? progressColor : progressColorNoFocus));
        marksOf(bar).mPaint.setColor(dividerColor);
        bar.invalidate();
    }

    public static void turnOffDrawKnob(SeekBar bar) {
        // Colour 0 is fully transparent, so the knob is drawn but cannot be seen.
        setPaintColor(bar, "mKnobPaint", 0);
        bar.invalidate();
    }

    public static void setPadinPadout(SeekBar bar, int padin, int padout) {
        PadMarks marks = marksOf(bar);
        marks.mPadin = padin;
        marks.mPadout = padout;
        bar.invalidate();
    }

    private static void setPaintColor(SeekBar bar, String paintField, int color) {
        try {
            Field field = SeekBar.class.getDeclaredField(paintField);
            field.setAccessible(true);
            ((Paint) field.get(bar)).setColor(color);
        } catch (ReflectiveOperationException e) { //NOSONAR
            // If leanback's private field is missing or cannot be read, only a log is written and
            // that colour keeps its default.
            ItvLog.e(TAG, "Can't set " + paintField, e);
        }
    }

    private static PadMarks marksOf(SeekBar bar) {
        PadMarks marks = sMarks.get(bar);
        if (marks == null) {
            marks = new PadMarks(bar);
            sMarks.put(bar, marks);
            // The overlay draws the marks on top of the bar without changing the bar's own
            // drawing.
            bar.getOverlay().add(marks);
            PadMarks added = marks;
            // Layout changes keep the drawable's bounds at the bar's size. The size is also copied
            // at once below, which is zero before the first layout.
            bar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> added.setBounds(0, 0, r - l, b - t));
            marks.setBounds(0, 0, bar.getWidth(), bar.getHeight());
        }
        return marks;
    }

    /** Two marks across the bar, at pad-in and at the start of pad-out. */
    private static final class PadMarks extends Drawable {
        /**
         * Held weakly because WeakHashMap holds its values strongly, and a strong reference back
         * to the key would keep the entry alive.
         */
        private final WeakReference<SeekBar> mBar;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mBarHeight;
        private int mPadin;
        private int mPadout;

        PadMarks(SeekBar bar) {
            mBar = new WeakReference<>(bar);
            mBarHeight = bar.getResources().getDimensionPixelSize(R.dimen.lb_playback_transport_progressbar_bar_height);
        }

        @Override
        public void draw(Canvas canvas) {
            SeekBar bar = mBar.get();
            int max = bar == null ? 0 : bar.getMax();
            // Nothing is drawn without a positive max or a positive pad. Once either pad is
            // positive, both marks are drawn, and a zero pad puts its mark at one end of the bar.
            if (max <= 0 || (mPadin <= 0 && mPadout <= 0)) {
                return;
            }
            // Leanback draws the bar from half its height to the width less half its height.
            float half = mBarHeight / 2f;
            float width = getBounds().width() - mBarHeight;
            // The mark is twice the bar's height and centred on the bar vertically, from
            // half-height minus barHeight to half-height plus barHeight.
            float top = getBounds().height() / 2f - mBarHeight;
            float bottom = top + 2 * mBarHeight;
            for (long pos : new long[]{mPadin, (long) max - mPadout}) {
                // With bounds width 1000, bar height 4, max 100 and padin 10: half is 2 and width
                // is 996, so x is 2 + 996 × 0.1 = 101.6. The fraction is clamped to 0..1, so a pad
                // above max still lands on the bar.
                float x = half + width * Math.max(0f, Math.min(1f, (float) pos / max));
                // Each mark is half the bar height wide, centred on x. In the example it runs from
                // 100.6 to 102.6.
                canvas.drawRect(x - half / 2, top, x + half / 2, bottom, mPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
