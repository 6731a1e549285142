/*
 * Screenings-by-day view that hosts a ViewPager of days on top of the layout from ScreensTypeView.
 * A controller first connects a DaySwitcherAdapter, which also caches the page count. After that,
 * MovePage steps through days and dialog selections jump straight to a day. Each page selection,
 * whether from a swipe or from these calls, is reported to the ScreensInputListener as a position.
 */
package com.jalnolor.app.mvc.views.screens_icon;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.screens.screenings_icon.switcher.DaySwitcherAdapter;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.book_by_date.ScreensInputListener;
import com.jalnolor.app.mvc.views.book_by_date.ScreensTypeView;

public class ScreeningsIconView extends ScreensTypeView implements ViewPager.OnPageChangeListener {
    private int daysPagerSize = 0;
    private final ScreensInputListener inputEventsCallback;
    private ViewPager dateSwitcher;

    public ScreeningsIconView(LayoutInflater inflater, ViewGroup container, ScreensInputListener inputEventsCallback) {
        super(inflater, container);
        this.inputEventsCallback = inputEventsCallback;
        this.setDaysSwitcher();
    }

    private void setDaysSwitcher() {
        dateSwitcher = frag.findViewById(R.id.day_date_switcher);

        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he"))
            dateSwitcher.setRotation(180f);

        dateSwitcher.addOnPageChangeListener(this);
    }

    @Override
    public void ConnectAdapterToDateSwitcher(DaySwitcherAdapter adapter) {
        dateSwitcher.setAdapter(adapter);
        // The count is read only once, here. Until this runs daysPagerSize stays 0, so MovePage
        // returns without moving.
        daysPagerSize = adapter.getCount();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void MovePage(int step) {
        int currentIndex = dateSwitcher.getCurrentItem();
        // The guard checks only the current index. With 7 pages at index 6, a step of +1 asks for
        // 7, which ViewPager clamps to the last page.
        if (currentIndex < 0 || currentIndex >= daysPagerSize) return;

        dateSwitcher.setCurrentItem(dateSwitcher.getCurrentItem() + step);
    }

    @Override
    public void receiveDateSelectionFromDialog(int position, long selectedTime) {
        // If the position differs from the current one, ViewPager fires onPageSelected, which
        // passes the day to the callback.
        dateSwitcher.setCurrentItem(position);
    }

    @Override
    public void onPageSelected(int position) {
        inputEventsCallback.setNewDayByPosition(position);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.screens_icon;
    }

}
