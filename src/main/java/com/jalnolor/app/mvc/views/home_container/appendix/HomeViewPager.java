/*
 * A ViewPager subclass that adds no behaviour: both constructors pass their arguments straight to
 * ViewPager, and the second is the one layout inflation uses with XML attributes.
 */
package com.jalnolor.app.mvc.views.home_container.appendix;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The home container's pager (main_viewpager in home_container_main). Pages change by swipe, tab
 * or setCurrentItem, as in any ViewPager.
 */
public class HomeViewPager extends ViewPager {

    public HomeViewPager(Context context) {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
