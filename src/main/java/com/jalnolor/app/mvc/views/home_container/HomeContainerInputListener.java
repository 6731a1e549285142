/*
 * Receives the index of the page newly selected in the home pager.
 */
package com.jalnolor.app.mvc.views.home_container;

public interface HomeContainerInputListener {

    void onPageSelected(int position);
}
