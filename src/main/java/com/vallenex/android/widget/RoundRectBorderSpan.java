/*
 * Replaces its text with the text plus a rounded frame stroked in the paint's current colour, with
 * horizontal padding inside. The frame spans the line from top to bottom and is inset by half a
 * stroke so the stroke stays within the size reported to layout.
 */
package com.vallenex.android.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/** Draws its text inside a rounded frame of the text's colour (a price tag). */
public class RoundRectBorderSpan extends ReplacementSpan {
    private float outlineStrokeWidth = 1f;
    private float horizontalPadding;

    public void setOutlineStrokeWidth(float width) {
        outlineStrokeWidth = width;
    }

    public void setHorizontalPadding(float padding) {
        horizontalPadding = padding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Text width plus padding on both sides plus one stroke width, half a stroke on each edge.
        return Math.round(paint.measureText(text, start, end) + 2 * horizontalPadding + outlineStrokeWidth);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end) + 2 * horizontalPadding;
        float half = outlineStrokeWidth / 2;
        // Example: top 0, bottom 40, stroke 2 gives a frame from 1 to 39, height 38.
        RectF frame = new RectF(x + half, top + half, x + width + half, bottom - half);
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineStrokeWidth);
        // Corner radius a quarter of the frame height: 9.5 for a height of 38.
        float radius = frame.height() / 4;
        canvas.drawRoundRect(frame, radius, radius, paint);
        // Only style and stroke width change, so restoring them lets the text draw with the
        // original fill.
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawText(text, start, end, x + horizontalPadding + half, y, paint);
    }
}
