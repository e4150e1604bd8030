/*
 * Drawable that draws one string of the icon typeface centred in its bounds, in a colour, over an
 * optional filled circle. The typeface loads once and is shared by all instances and by
 * isSupported. When the typeface has no glyph for the string, draw shows a small dot in the text
 * colour instead.
 */
package com.vallenex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.R;

/** A glyph of the app's icon font as a drawable, in a colour, on an optional round background. */
public class TextDrawable extends Drawable {
    /**
     * Loaded lazily under the class lock and kept for the process, including the fallback.
     */
    private static Typeface icoFont;

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint;

    public TextDrawable(Context context, String text, int textColorRes) {
        this(context, text, textColorRes, 0);
    }

    /** @param backgroundColorRes colour resource of the round background, 0 for none */
    public TextDrawable(Context context, String text, int textColorRes, int backgroundColorRes) {
        this.text = text;
        textPaint.setTypeface(getIcoFont(context));
        textPaint.setColor(ContextCompat.getColor(context, textColorRes));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // No circle when the background resource is 0 or equals the text colour resource, since
        // the glyph would vanish into it.
        if (backgroundColorRes != 0 && backgroundColorRes != textColorRes) {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(ContextCompat.getColor(context, backgroundColorRes));
        } else {
            backgroundPaint = null;
        }
    }

    /** the icon font (the app's font resource) */
    public static synchronized Typeface getIcoFont(Context context) {
        // A failed or null load falls back to the default typeface, which is then cached, so the
        // load is not tried again.
        if (icoFont == null) {
            Typeface font = null;
            try {
                font = ResourcesCompat.getFont(context, R.font.roboto_regular);
            } catch (Exception ignored) {
                // no font resource: the system's
            }
            icoFont = font != null ? font : Typeface.DEFAULT;
        }
        return icoFont;
    }

    /** whether the icon font draws the text */
    public static boolean isSupported(Context context, String text) {
        Paint paint = new Paint();
        paint.setTypeface(getIcoFont(context));
        // Null or empty text returns false before hasGlyph is reached.
        return text != null && !text.isEmpty() && paint.hasGlyph(text);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The shorter side sets the circle diameter and glyph size, so the icon stays round in
        // non-square bounds.
        float size = Math.min(bounds.width(), bounds.height());
        if (backgroundPaint != null) {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2, backgroundPaint);
        }
        if (!textPaint.hasGlyph(text)) {
            // the icon font doesn't ship: a solid dot in the glyph's colour stands for the icon
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 4, textPaint);
            return;
        }
        // Glyph text size is 70% of the shorter side, leaving a margin inside the circle.
        textPaint.setTextSize(size * 0.7f);
        // Ascent is negative, so this centres the glyph vertically: ascent -20, descent 5 puts the
        // baseline 7.5 below the centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        if (backgroundPaint != null) {
            backgroundPaint.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Antialiased glyph and circle leave partly transparent pixels, so the drawable is never
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
