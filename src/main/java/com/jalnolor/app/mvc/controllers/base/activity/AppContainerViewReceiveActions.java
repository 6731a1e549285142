/*
 * Declares what the activity's container view must do on top of the shared public controls. These
 * duties are opening the drawer, setting the toolbar, building the options menu, handling back
 * presses, attaching search or sort controls to a callback object, and showing the current user.
 */
package com.jalnolor.app.mvc.controllers.base.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnolor.app.mvc.controllers.base.activity.appendix.AppContainerPublicViewControls;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;

public interface AppContainerViewReceiveActions extends AppContainerPublicViewControls {
    void OpenDrawer();

    void SetToolbar(AppCompatActivity parent, String title);

    void onCreateOptionsMenu(AppCompatActivity parent, Menu menu, LinkedToActivity.SearchAndSortControlsInterface searchAndSortControlsInterface);

    /**
     * Same signature as in the parent interface, so one implementation serves both.
     */
    @Override
    void setTopLeftMenuActionType(AppContainerActivity.MenuTopLeftButtonType type);

    boolean CallBackPress();

    void AddSearchCapabilities(LinkedToActivity.searchType searchType, LinkedToActivity.SearchAndSortControlsInterface searchAndSortControlsInterface);

    void AddSortingCapabilities(int currentlySelectedAttr, LinkedToActivity.SearchAndSortControlsInterface searchAndSortControlsInterface);

    void ConfigureAppCurrentUserStatus(boolean loggedIn, String userName, String userEmail);
}
