/*
 * Replaces its text with the same glyphs drawn twice: a stroke in the outline colour, then the
 * normal fill on top. The shared paint is altered for each pass and put back afterwards, since the
 * rest of the line draws with it.
 */
package com.vallenex.android.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/** Draws its text with an outline of another colour (readable over any picture). */
public class OutlineSpan extends ReplacementSpan {
    private int outlineColor;
    private float outlineStrokeWidth;

    public void setOutlineColor(int color) {
        outlineColor = color;
    }

    public void setOutlineStrokeWidth(float width) {
        outlineStrokeWidth = width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The stroke spreads half its width past each side, so the whole stroke width is added.
        return Math.round(paint.measureText(text, start, end) + outlineStrokeWidth);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        // Shifted by half a stroke so the left edge of the outline stays inside the measured
        // width.
        float textX = x + outlineStrokeWidth / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineStrokeWidth);
        paint.setColor(outlineColor);
        // Stroke drawn first so the fill covers its inner half and only the outer half shows
        // around the glyphs.
        canvas.drawText(text, start, end, textX, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawText(text, start, end, textX, y, paint);
        // Style, width and colour end as they were before this draw.
        paint.setStyle(style);
    }
}
