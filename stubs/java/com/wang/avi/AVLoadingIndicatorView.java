/*
 * Stand-in for com.wang.avi.AVLoadingIndicatorView (the library is not served here), written
 * from the app's caller: a loading indicator inflated from a layout whose visibility is switched,
 * drawn as the platform's indeterminate progress spinner.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The library's view extends View and draws its own indicators; this one inherits ProgressBar's
 * spinner and all of its methods.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
