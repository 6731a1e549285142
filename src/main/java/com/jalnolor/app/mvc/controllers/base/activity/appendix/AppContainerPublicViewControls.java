/*
 * Lists the view controls that the container view and linked fragments share: closing and locking
 * the drawer, the top-left button type, custom action buttons, and sort and search state.
 */
package com.jalnolor.app.mvc.controllers.base.activity.appendix;

import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;

public interface AppContainerPublicViewControls {
    void closeNavigationDrawer();

    void setTopLeftMenuActionType(AppContainerActivity.MenuTopLeftButtonType type);

    void lockDrawer(boolean locked);

    void AddCustomActionButton(LinkedToActivity.CustomActionButtonType type);

    void RemoveCustomActionButton(LinkedToActivity.CustomActionButtonType type);

    void RemoveSortingCapabilities();

    void RemoveSearchCapabilities();

    void SetSortingApplied(int currentlySelectedAttr);

    void CancelSearch();
}
