/*
 * Draws a strip of evenly spaced round dots along the bottom edge of its bounds. The constructor
 * paints a single dot into a small tile bitmap and wraps it in a shader that repeats horizontally.
 * draw shifts that shader so the dot row lines up with the bottom edge, then fills a strip one dot
 * tall.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

public class DotedDividerDrawable extends Drawable{

    private Paint paintTile;
    private Paint paintDot;
    private int dotDiameter;
    private Matrix matrix = new Matrix();

    public DotedDividerDrawable(Context context){
        paintDot = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDot.setColor(ContextCompat.getColor(context, R.color.action_btn_background_not_selected));

        paintTile = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The dot is 1dp in pixels, truncated and clamped to at least 1: at density 0.75 the value
        // 0.75 becomes 0, so it is raised to 1.
        dotDiameter = Math.max(1, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
        Bitmap tile = loadBitmap();
        // The tile repeats along x to make the dot row and clamps along y.
        Shader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        paintTile.setShader(shader);
    }

    private Bitmap loadBitmap() {
        // The tile is three diameters wide, so each dot is followed by a gap two diameters wide.
        // With diameter 2 the tile is 6x3 and a dot starts every 6 px.
        Bitmap bitmap = Bitmap.createBitmap(dotDiameter*3, dotDiameter+1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float dotRadius = dotDiameter/2f;
        canvas.drawCircle(dotRadius, dotRadius, dotRadius, paintDot);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Shifts the shader so the dot row sits at the bottom of the bounds; only that row is drawn.
        matrix.setTranslate(0, bounds.bottom-dotDiameter);
        canvas.save();
        paintTile.getShader().setLocalMatrix(matrix);
        // The top is clamped to bounds.top, so bounds shorter than one dot never paint above the
        // drawable.
        canvas.drawRect(bounds.left, Math.max(bounds.top, bounds.bottom - dotDiameter), bounds.right,
                bounds.bottom, paintTile);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Translucent because the gaps between the dots are transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
