/*
 * Actions the screens controller calls on its view: attaching adapters to the list and the day
 * switcher, moving between pages, passing on a chosen date and showing a snack-bar message.
 */
package com.jalnolor.app.mvc.controllers.screens;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.mvc.controllers.screens.screenings_icon.switcher.DaySwitcherAdapter;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public interface ScreensViewReceiveActions extends MVCViewBaseDelegate{
    void ConnectAdapterToRecycler(RecyclerView.Adapter mainAdapter);
    void ConnectAdapterToDateSwitcher(DaySwitcherAdapter dateSwitcherAdapter);
    void MovePage(int tabPosition);
    void receiveDateSelectionFromDialog(int locationInList, long timestamp);
    void showSnackBarWithMessage(String message);
}
