/*
 * Receives a tabbed screen's input: tab selection, clicks on nested sub-views and list scrolling.
 */
package com.jalnolor.app.mvc.views.base.tab_shared;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

public interface SectionedControllerInputListener {

    public void onTabSelected(TabLayout.Tab tab);
    public void onNestedSubViewClick(View view);
    public void onRecyclerViewScroll();

}
