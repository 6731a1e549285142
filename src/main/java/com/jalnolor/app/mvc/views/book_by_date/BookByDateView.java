/*
 * Screens view that uses the whats_now_main_layout layout. It inherits the main list, root view
 * and snackbar from ScreensTypeView, and its date switcher, dialog-selection and paging methods do
 * nothing.
 */
package com.jalnolor.app.mvc.views.book_by_date;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.screens.screenings_icon.switcher.DaySwitcherAdapter;

public class BookByDateView extends ScreensTypeView {
    public BookByDateView(LayoutInflater inflater, ViewGroup container) {
        super(inflater, container);
    }

    @Override
    public void ConnectAdapterToDateSwitcher(DaySwitcherAdapter dayPickerAdapter) {

    }

    @Override
    public void receiveDateSelectionFromDialog(int dialogPosition, long sourceTimestamp) {

    }

    /**
     * Called from the superclass constructor before this class's own fields are set, so it should
     * only return a constant.
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.whats_now_main_layout;
    }

    @Override
    public void MovePage(int tappedPosition) {

    }

}
