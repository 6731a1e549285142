/*
 * Drives the host activity's toolbar, options menu and navigation drawer, forwarding user clicks
 * to an AppContainerInputListener. The constructor wires the toolbar, its animated navigation icon
 * and the drawer header. onCreateOptionsMenu then inflates the menu, caches its search, sort and
 * see-all items in ToolbarItems, and shows or hides each according to the
 * SearchAndSortControlsInterface. Calls that touch those items do nothing until the menu exists,
 * except that the sort tint flag is kept and applied once the menu is created. Toolbar navigation
 * clicks reach the listener only after setTopLeftMenuActionType has registered this object.
 */
package com.jalnolor.app.mvc.views.base.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerViewReceiveActions;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.common.NavigationDrawerEventsListener;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import mehdi.sakout.fancybuttons.FancyButton;

public class AppContainerView implements AppContainerViewReceiveActions, View.OnClickListener
{
    /**
     * State shared by the menu methods; the MenuItem and SearchView fields stay null until
     * onCreateOptionsMenu runs, and topLeftButtonType is the mode reported on navigation clicks.
     */
    private static class ToolbarItems{
        public  Toolbar toolbar;
        public View logo;

        boolean searchIsSet = false;
        boolean sortingIsSet = false;
        boolean seeAllIsSet = false;
        SearchView searchView;
        MenuItem searchButton;
        MenuItem sortingButton;
        MenuItem seeAllButton;
        LinkedToActivity.searchType currentSearchType;
        AppContainerActivity.MenuTopLeftButtonType topLeftButtonType = AppContainerActivity.MenuTopLeftButtonType.BURGER;
        MaterialMenuDrawable materialMenu;
        /**
         * Remembered so a tint requested before the menu is built, or before it is rebuilt, is
         * applied by onCreateOptionsMenu.
         */
        boolean sortingButtonShouldBeColored = false;
    }

    private final DrawerLayout drawerLayout;
    private final View navigationHeader;
    private final ToolbarItems menuItems = new ToolbarItems();
    private final AppContainerInputListener inputEventsListener;

    /**
     * The activity's layout must contain the toolbar, drawer layout and navigation view ids, since
     * each is looked up and used without a null check.
     */
    public AppContainerView(AppCompatActivity hostActivity,
                            NavigationDrawerEventsListener navigationDrawerOptions,
                            AppContainerInputListener inputEventsListener) {
        this.inputEventsListener = inputEventsListener;

        menuItems.toolbar = hostActivity.findViewById(R.id.toolbar);
        hostActivity.setSupportActionBar(menuItems.toolbar);

        // White, thin-stroke icon that setTopLeftMenuActionType animates between states.
        menuItems.materialMenu = new MaterialMenuDrawable(hostActivity, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        menuItems.toolbar.setNavigationIcon(menuItems.materialMenu);
        menuItems.toolbar.setTitle("");

        drawerLayout = hostActivity.findViewById(R.id.navigation_drawer_layout);

        NavigationView navigationView = hostActivity.findViewById(R.id.nav_view);
        // The navigation view's first child is taken as its menu list, so its scrollbar can be
        // hidden when present.
        NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
        if (navigationMenuView != null) {
            navigationMenuView.setVerticalScrollBarEnabled(false);
        }
        navigationView.setNavigationItemSelectedListener(navigationDrawerOptions);

        // The first header view holds the user fields and logout button used by
        // ConfigureAppCurrentUserStatus and onClick.
        navigationHeader = navigationView.getHeaderView(0);
        ((FancyButton) navigationHeader.findViewById(R.id.logout_button)).setOnClickListener(this);

        // The version item's title is built from fixed text and the item is disabled, so it shows
        // as a label.
        MenuItem versionMenuItem = navigationView.getMenu().findItem(R.id.version_name);
        versionMenuItem.setTitle("v.1.7.1" + "r" +
                ", bn." + 143)
                .setEnabled(false);
    }

    /**
     * Runs each time the options menu is built. It re-reads the items and reapplies the stored
     * sort tint, then asks searchAndSortControls which of search, sort and the custom button to
     * show; see-all is hidden when no custom button type is returned.
     */
    @Override
    public void onCreateOptionsMenu(AppCompatActivity activity,
                                    Menu menu,
                                    LinkedToActivity.SearchAndSortControlsInterface searchAndSortControls) {
        activity.getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItems.searchButton = menu.findItem(R.id.action_search);
        menuItems.sortingButton =  menu.findItem(R.id.action_sort);
        menuItems.seeAllButton = menu.findItem(R.id.action_see_all);
        menuItems.searchView = (SearchView)menuItems.searchButton.getActionView();
        // An unlimited max width lets the expanded search field use the full toolbar width.
        menuItems.searchView.setMaxWidth(Integer.MAX_VALUE);

        toggleSortingButtonColor(drawerLayout.getContext(), menuItems.sortingButtonShouldBeColored);

        if(searchAndSortControls.isSearchAvailable())
            AddSearchCapabilities(searchAndSortControls.GetSearchType(), searchAndSortControls);
        else
            RemoveSearchCapabilities();

        if(searchAndSortControls.isSortingAvailable()){
            AddSortingCapabilities(searchAndSortControls.GetCurrentAttrSelected(),
                    searchAndSortControls);
        }else
            RemoveSortingCapabilities();

        LinkedToActivity.CustomActionButtonType type = searchAndSortControls.isCustomButtonAvailable();
        if(type != null)
            AddCustomActionButton(type);
        else
            RemoveCustomActionButton(LinkedToActivity.CustomActionButtonType.SEE_ALL);

        // For the "he" language code the window is laid out right to left and the navigation icon
        // mirrored.
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            menuItems.materialMenu.setRTLEnabled(true);
        }
    }

    /**
     * Returns true when the back press was used, first to collapse an expanded search field,
     * otherwise to close an open drawer; false leaves it to the caller.
     */
    @Override
    public boolean CallBackPress(){
        if(menuItems.searchView != null  && ! menuItems.searchView.isIconified())
            menuItems.searchView.onActionViewCollapsed();
        else if(drawerLayout!= null && drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            return false;

        return true;
    }

    @Override
    public void OpenDrawer(){
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Locked mode keeps the drawer closed and blocks opening it by swipe; unlocking restores
     * normal behaviour.
     */
    @Override
    public void lockDrawer(boolean lock) {
        if (lock)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }

    /**
     * Stores the mode for onClick, animates the icon to the state the mode maps to, and registers
     * this object as the navigation click listener.
     */
    @Override
    public void setTopLeftMenuActionType(AppContainerActivity.MenuTopLeftButtonType topLeftButtonType) {
        if(menuItems.materialMenu != null){
            menuItems.topLeftButtonType = topLeftButtonType;
            menuItems.materialMenu.animateIconState(topLeftButtonType.getValue());

            menuItems.toolbar.setNavigationOnClickListener(this);
        }
    }

    /**
     * When no user is set, both texts are cleared, the logout button is hidden and the header is
     * removed from layout with GONE.
     */
    @Override
    public void ConfigureAppCurrentUserStatus(boolean isSet, String username, String description) {
        TextView usernameTextView = navigationHeader.findViewById(R.id.username);
        TextView userInfoTextView = navigationHeader.findViewById(R.id.user_info);
        FancyButton logoutButton = navigationHeader.findViewById(R.id.logout_button);

        if (isSet) {
            usernameTextView.setText(username);
            userInfoTextView.setText(description);
            logoutButton.setVisibility(View.VISIBLE);
            navigationHeader.setVisibility(View.VISIBLE);
        }else{
            usernameTextView.setText("");
            userInfoTextView.setText("");
            logoutButton.setVisibility(View.INVISIBLE);
            navigationHeader.setVisibility(View.GONE);
        }

    }

    /**
     * Any positive count tints the sort icon with red_line_color; zero or less returns it to
     * white.
     */
    @Override
    public void SetSortingApplied(int count) {
        toggleSortingButtonColor(drawerLayout.getContext(), (count > 0));
    }

    /**
     * The flag is saved before the null check, so a tint set before the menu exists is applied
     * later by onCreateOptionsMenu. SRC_ATOP recolors the icon's opaque pixels while keeping its
     * shape.
     */
    private void toggleSortingButtonColor(Context context, boolean shouldBeColored) {
        menuItems.sortingButtonShouldBeColored = shouldBeColored;

        if(menuItems.sortingButton != null) {
            if(menuItems.sortingButtonShouldBeColored){
                menuItems.sortingButton.getIcon().setColorFilter(ContextCompat.getColor(context, R.color.red_line_color), PorterDuff.Mode.SRC_ATOP);
            }else{
                menuItems.sortingButton.getIcon().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }

    }

    /**
     * Records the search type even when the search view is missing. With a view, queries go to
     * searchAndSortControls and the hint follows the type; only MOVIES and CINEMAS map to hint
     * strings.
     */
    @Override
    public void AddSearchCapabilities(LinkedToActivity.searchType currentSearchType,
                                       LinkedToActivity.SearchAndSortControlsInterface searchAndSortControls){
        menuItems.currentSearchType = currentSearchType;
        if(menuItems.searchView != null) {
            menuItems.searchView.setOnQueryTextListener(searchAndSortControls);

            toggleSearch(true);

            int hint = 0;
            switch (currentSearchType){
                case MOVIES: hint = R.string.search_by_movies; break;
                case CINEMAS: hint = R.string.search_by_cinema; break;
            }
            menuItems.searchView.setQueryHint(drawerLayout.getResources().getString(hint));

            menuItems.searchIsSet = true;
        }
    }

    /**
     * currentAttr goes straight to SetSortingApplied as a count, so any positive value tints the
     * icon; clicks on the sort item reach inputEventsListener.
     */
    @Override
    public void AddSortingCapabilities(int currentAttr,
                                       LinkedToActivity.SearchAndSortControlsInterface searchAndSortControls){
        if(menuItems.sortingButton!= null) {
            menuItems.sortingButton.setOnMenuItemClickListener(inputEventsListener);

            toggleSort(true);
            SetSortingApplied(currentAttr);

            menuItems.sortingIsSet = true;
        }
    }

    /**
     * Only SEE_ALL is handled; its clicks go to inputEventsListener.
     */
    @Override
    public void AddCustomActionButton(LinkedToActivity.CustomActionButtonType type) {
        switch (type) {
            case SEE_ALL:
                if (menuItems.seeAllButton != null) {
                    menuItems.seeAllButton.setOnMenuItemClickListener(inputEventsListener);
                    toggleSeeAll(true);
                    menuItems.seeAllIsSet = true;
                }
        }
    }

    /**
     * An expanded search is collapsed before the query listener is removed and the item hidden.
     */
    @Override
    public void RemoveSearchCapabilities(){
        if(menuItems.searchView != null) {
            if (!menuItems.searchView.isIconified())
                menuItems.searchView.onActionViewCollapsed();

            menuItems.searchView.setOnQueryTextListener(null);

            toggleSearch(false);

            menuItems.searchIsSet = false;

        }
    }

    /**
     * Hides the item and drops its click listener; the flag is cleared even when the menu is not
     * yet created.
     */
    @Override
    public void RemoveSortingCapabilities() {
        toggleSort(false);
        if(menuItems.sortingButton != null)
            menuItems.sortingButton.setOnMenuItemClickListener(null);

        menuItems.sortingIsSet = false;
    }

    /**
     * Acts on the see-all item whatever type is passed.
     */
    @Override
    public void RemoveCustomActionButton(LinkedToActivity.CustomActionButtonType type){
        toggleSeeAll(false);
        if (menuItems.seeAllButton != null)
            menuItems.seeAllButton.setOnMenuItemClickListener(null);

        menuItems.seeAllIsSet = false;
    }

    @Override
    public void CancelSearch(){
        if(menuItems.searchView != null  && ! menuItems.searchView.isIconified())
            menuItems.searchView.onActionViewCollapsed();
    }

    @Override
    public void closeNavigationDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * An empty title shows the logo view, inflated once and reused; any other title removes the
     * logo and puts the text on the toolbar. title must not be null.
     */
    @Override
    public void SetToolbar(AppCompatActivity hostActivity, String title){
        if(title.equals("")){
          if(menuItems.logo == null)
              menuItems.logo = LayoutInflater.from(drawerLayout.getContext()).inflate(R.layout.logo_layout,null);

            hostActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);

            menuItems.toolbar.setTitle("");

            // The logo is detached from any current parent first, because addView fails for a view
            // that already has one.
            ViewGroup parentCheck = (ViewGroup)menuItems.logo.getParent();
            if(parentCheck != null)
                parentCheck.removeView(menuItems.logo);

            menuItems.toolbar.addView(menuItems.logo);
        }else{
            if(menuItems.logo != null) {
                ViewGroup parentCheck = (ViewGroup) menuItems.logo.getParent();
                if (parentCheck != null)
                    parentCheck.removeView(menuItems.logo);
                menuItems.toolbar.removeView(menuItems.logo);
            }

            hostActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            menuItems.toolbar.setTitle(title);

        }

    }

    /**
     * Handles clicks from the toolbar navigation button and the logout button; other views fall to
     * default and are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            // Apart from the logout button, the only view given this listener is
            // the toolbar navigation button, set in setTopLeftMenuActionType.
            case View.NO_ID:
                inputEventsListener.TopLeftButtonClick(menuItems.topLeftButtonType);
                break;
            case R.id.logout_button:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                }
                inputEventsListener.NavigationDrawerLogoutClick();
                break;
            default: break;
        }
    }

    /**
     * Visibility helpers for the three menu items; each does nothing before onCreateOptionsMenu
     * has cached its item.
     */
    private void toggleSearch(boolean setVisible) {
        if (menuItems.searchButton != null) {
            menuItems.searchButton.setVisible(setVisible);
        }
    }

    private void toggleSort(boolean setVisible) {
        if (menuItems.sortingButton != null) {
            menuItems.sortingButton.setVisible(setVisible);
        }
    }

    private void toggleSeeAll(boolean setVisible) {
        if (menuItems.seeAllButton != null) {
            menuItems.seeAllButton.setVisible(setVisible);
        }
    }
}
