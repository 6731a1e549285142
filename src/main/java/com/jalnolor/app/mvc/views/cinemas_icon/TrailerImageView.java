/*
 * Image view that darkens its drawable while pressed. Touch-down applies a fixed colour filter
 * over the drawable's drawn pixels, and touch-up or cancel clears it, redrawing each time.
 */
package com.jalnolor.app.mvc.views.cinemas_icon;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class TrailerImageView extends AppCompatImageView {

    public TrailerImageView(Context context) {
        super(context);
    }

    public TrailerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrailerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                this.getDrawable().clearColorFilter();
                invalidate();
                break;
            }
        }
        // Handling falls through to the superclass so normal click and press behaviour still runs
        // after the tint changes.
        return super.onTouchEvent(event);
    }
}
