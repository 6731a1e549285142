/*
 * Extends the shared section input listener with the hero-slider scroll callback that HomeIconView
 * fires.
 */
package com.jalnolor.app.mvc.views.home_icon;

import com.jalnolor.app.mvc.views.base.tab_shared.SectionedControllerInputListener;

public interface HomeIconViewInputListener extends SectionedControllerInputListener {
    void HeroIsScrolling();
}
