/*
 * Callbacks from the container view: the top-left toolbar button with its current mode, drawer
 * logout, and inherited menu item clicks.
 */
package com.jalnolor.app.mvc.views.base.activity;

import android.view.MenuItem;

import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;

public interface AppContainerInputListener extends MenuItem.OnMenuItemClickListener
{
    void TopLeftButtonClick(AppContainerActivity.MenuTopLeftButtonType mode);
    void NavigationDrawerLogoutClick();

}
