/*
 * Contract the e-ticket list fragment uses to drive its screen: attach the list adapter, hook up
 * and toggle pull-to-refresh, show short messages and display the last-update text.
 */
package com.jalnolor.app.mvc.controllers.etickets_icon;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public interface MyEticketIconViewMethods extends MVCViewBaseDelegate {
    void setAdapter(RecyclerView.Adapter adapter);
    void bindRefreshListener(SwipeRefreshLayout.OnRefreshListener listener);
    void toggleRefreshStatus(boolean shouldDisplay);
    void showSnackBarWithMessage(String message);
    void setLastUpdateTime(String message);
}
