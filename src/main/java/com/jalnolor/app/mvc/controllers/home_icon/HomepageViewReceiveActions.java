/*
 * Adds hero slider calls to the sectioned view contract: attaching its adapter and reading or
 * setting its page. It also exposes the recycler view for measuring.
 */
package com.jalnolor.app.mvc.controllers.home_icon;

import android.view.View;

import com.jalnolor.app.mvc.controllers.base.tab_shared.SectionedViewReceiveActions;
import com.jalnolor.app.mvc.controllers.home_icon.heroslider.HeroSliderViewAdapter;

/**
 * View interface of the view associated with the HomeIconFragment controller
 *
 */
public interface HomepageViewReceiveActions extends SectionedViewReceiveActions {
    void setHeroRecyclerAdapter(HeroSliderViewAdapter adapter);

    int getHeroCurrentItem();

    void setHeroCurrentItem(int i);

    View getRecyclerView();

}
