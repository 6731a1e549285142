/*
 * Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (the library is not served here),
 * written from the app's caller (the toolbar's navigation icon): a 24dp line icon in one colour
 * that draws the state it was last set to (burger, arrow, X or check), the arrow mirrored when
 * RTL is enabled. animateIconState switches the state without animation.
 */
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        BURGER, ARROW, X, CHECK
    }

    public enum Stroke {
        THIN(2);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState iconState = IconState.BURGER;
    private boolean rtlEnabled;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(24 * density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.dp * density);
    }

    public void setRTLEnabled(boolean rtlEnabled) {
        this.rtlEnabled = rtlEnabled;
        invalidateSelf();
    }

    /**
     * The library's animateIconState runs an animated transition from the current state to the new
     * one. Here it only stores the state and asks for a redraw.
     */
    public void animateIconState(IconState state) {
        iconState = state;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float u = Math.min(b.width(), b.height()) / 24f;
        float l = b.exactCenterX() - 12 * u;
        float t = b.exactCenterY() - 12 * u;
        canvas.save();
        if (rtlEnabled && iconState == IconState.ARROW) {
            canvas.scale(-1, 1, b.exactCenterX(), b.exactCenterY());
        }
        switch (iconState) {
            case BURGER:
                for (int y = 6; y <= 18; y += 6) {
                    canvas.drawLine(l + 3 * u, t + y * u, l + 21 * u, t + y * u, paint);
                }
                break;
            case ARROW:
                canvas.drawLine(l + 4 * u, t + 12 * u, l + 20 * u, t + 12 * u, paint);
                canvas.drawLine(l + 4 * u, t + 12 * u, l + 11 * u, t + 5 * u, paint);
                canvas.drawLine(l + 4 * u, t + 12 * u, l + 11 * u, t + 19 * u, paint);
                break;
            case X:
                canvas.drawLine(l + 5 * u, t + 5 * u, l + 19 * u, t + 19 * u, paint);
                canvas.drawLine(l + 19 * u, t + 5 * u, l + 5 * u, t + 19 * u, paint);
                break;
            case CHECK:
                canvas.drawLine(l + 4 * u, t + 13 * u, l + 9 * u, t + 18 * u, paint);
                canvas.drawLine(l + 9 * u, t + 18 * u, l + 20 * u, t + 6 * u, paint);
                break;
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
