/*
 * Declares the calls a controller makes on a tabbed sectioned-list view: attach an adapter, show
 * or hide tabs, select a tab, scroll to top.
 */
package com.jalnolor.app.mvc.controllers.base.tab_shared;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public interface SectionedViewReceiveActions extends MVCViewBaseDelegate {

	void ConnectAdapterToRecycler(RecyclerView.Adapter adapter);

	void ToggleTabLayout(boolean shouldShow);

	void setSelectedTabIndex(int index);

	void scrollRecyclerToTop();

}
