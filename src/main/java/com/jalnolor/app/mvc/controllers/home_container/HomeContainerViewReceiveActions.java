package com.jalnolor.app.mvc.controllers.home_container;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

/**
 *  {@link MVCViewBaseDelegate} that handles the functionality of any view that will be used in conjunction with {@link HomeContainerFragment}
 */
public interface HomeContainerViewReceiveActions extends MVCViewBaseDelegate {
    /**
     * Switches the pager to the given page index.
     */
    void setPage(int position);
    /**
     * Gives the view the adapter to attach to its ViewPager.
     */
    void ConnectAdapterToViewPager(HomeContainerPagerAdapter appMenuBarHomeContainerAdapter);

}
