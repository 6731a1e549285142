/*
 * Single activity hosting every screen. It chooses the first fragment, performs all main fragment
 * transactions, and passes toolbar, menu, drawer, back and resume events between AppContainerView
 * and the screen that last registered its SearchAndSortControlsInterface. That link,
 * currentControls, is shared state: screens set it through AddFiltersCallbackInterface, and the
 * options menu, menu taps, back presses and sorting calls all read it, so a screen must register
 * before those are used. The activity also keeps the drawer's user status in step with login and
 * logout, stores the push prompt choice in the app's shared preferences, and opens external links
 * or WebViewActivity.
 */
package com.jalnolor.app.mvc.controllers.base.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.common.NavigationDrawerEventsListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.application.CinYPApplication;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.base.addons_interfaces.UserStatusChangeListener;
import com.jalnolor.app.mvc.controllers.base.webview_activity.WebViewActivity;
import com.jalnolor.app.mvc.controllers.first_stage.CountrySelectionFragment;
import com.jalnolor.app.mvc.controllers.first_stage.InitialLoadingIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.jalnolor.app.mvc.views.base.activity.AppContainerInputListener;
import com.jalnolor.app.mvc.views.base.activity.AppContainerView;
import com.jalnolor.app.mvc.views.my_jalnolor.dialogs.PushNotificationsFragment;

/**
 * The app's only screen host. Fragments are swapped in main_container; the toolbar, menu and
 * drawer belong to AppContainerView, and the fragment that registered last through
 * AddFiltersCallbackInterface receives back presses, menu taps and resume calls.
 */
public class AppContainerActivity extends AppCompatActivity
        implements LinkedToActivity, AppContainerInputListener, PushNotificationsFragment.PushNotificationListener {

    /**
     * The toolbar's top-left button and the icon it shows.
     */
    public enum MenuTopLeftButtonType {
        BURGER(MaterialMenuDrawable.IconState.BURGER),
        BACK(MaterialMenuDrawable.IconState.ARROW),
        X(MaterialMenuDrawable.IconState.X),
        /**
         * TopLeftButtonClick ignores V; it only changes the icon.
         */
        V(MaterialMenuDrawable.IconState.CHECK);

        private final MaterialMenuDrawable.IconState value;

        MenuTopLeftButtonType(MaterialMenuDrawable.IconState value) {
            this.value = value;
        }

        public MaterialMenuDrawable.IconState getValue() {
            return value;
        }
    }

    /**
     * Assigned in onCreate, so reads before onCreate see null.
     */
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Every toolbar, menu and drawer change passes through this view.
     */
    private AppContainerViewReceiveActions mvcView;
    /**
     * Null until a screen registers, and replaced rather than stacked by each later registration,
     * so a screen shown again after back must register again to receive events.
     */
    private SearchAndSortControlsInterface currentControls;
    /**
     * Set once the menu has been built and never reset.
     */
    private boolean optionsMenuCreated = false;

    //region Activity LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_container);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mvcView = new AppContainerView(this, new NavigationDrawerEventsListener(this), this);
        // Fills the drawer header from whatever user UserAppendix already holds, with reload false
        // so nothing is stored again.
        ConfigureAppCurrentUserStatus(UserAppendix.isLoggedIn, UserAppendix.getInstance(), false);

        // Only on a fresh start: after recreation the FragmentManager restores the earlier
        // fragments itself, and replacing here would discard that restored screen.
        if (savedInstanceState == null) {
            // The UK/Ireland brand asks for the country until one is stored; otherwise the app
            // starts loading its data.
            boolean countryMissing = ValuesAppendix.COUNTRY_SELECTION_AVAILABLE
                    && GetAppSharedPreferences().getString("country_selection", "").equals("");
            // An empty stored country counts as missing, e.g. on the first launch of the
            // country-selection brand.
            BaseFragment firstFragment = countryMissing ? new CountrySelectionFragment() : new InitialLoadingIconFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, firstFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from the current screen's controls, so it waits for the first one.
        if (currentControls == null) {
            // Returning false leaves no menu shown; the first AddFiltersCallbackInterface call
            // invalidates the menu, which brings the system back here.
            return false;
        }
        mvcView.onCreateOptionsMenu(this, menu, currentControls);
        optionsMenuCreated = true;
        return true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (currentControls != null) {
            // Lets the registered screen react each time the activity's fragments resume.
            currentControls.onActivityResumedFragments();
        }
    }

    /**
     * An open search or drawer closes first, then the current screen may keep the press for
     * itself (true), else the back stack pops or the app closes.
     */
    @Override
    public void onBackPressed() {
        if (mvcView.CallBackPress()) {
            return;
        }
        // The top-left BACK and X buttons also arrive here through TopLeftButtonClick, so they
        // follow the same order.
        if (currentControls != null && currentControls.CallBackPress(true)) {
            return;
        }
        // Pops the fragment back stack, or finishes the activity when it is empty.
        super.onBackPressed();
    }
    //endregion

    //region Fragment transactions
    /**
     * The loading screen and the home container replace the whole stack, so back never returns
     * to an earlier start stage; every other screen is pushed on the back stack.
     */
    @Override
    public void CommitMainTransaction(BaseFragment nextFragment, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Decided by class: only these two count as root screens, so a new start screen must be
        // added here to clear the stack.
        boolean isRootScreen = nextFragment instanceof InitialLoadingIconFragment || nextFragment instanceof HomeContainerFragment;
        if (isRootScreen) {
            // A null name with INCLUSIVE pops every back-stack entry before the replace, e.g.
            // list, then detail, then home leaves only home.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim)
                .replace(R.id.main_container, nextFragment);
        if (!isRootScreen) {
            // The entry is labelled with the fragment's class name; nothing in this class pops by
            // name.
            transaction.addToBackStack(nextFragment.getClass().getName());
        }
        // Loading results may arrive after the state was saved.
        transaction.commitAllowingStateLoss();

        // The prompt is only considered when the home container is shown.
        if (nextFragment instanceof HomeContainerFragment) {
            showPushNotificationsPromptIfDue();
        }
    }

    @Override
    public void CommitMainTransactionDefault(BaseFragment nextFragment) {
        // Slides the new screen up from the bottom and fades the old one out; on back the old
        // fades in and the new slides down.
        CommitMainTransaction(nextFragment, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
    }
    //endregion

    //region Push notifications prompt
    /**
     * Asked on the first start, and again once the check-again cycle has passed after "not now".
     */
    private void showPushNotificationsPromptIfDue() {
        // first_time defaults to true, so an install with nothing stored gets Type.FIRST.
        // Otherwise the prompt returns only if the user chose not now and the check-again cycle
        // recorded by onClickNotNow is due; after OK, user_press_not_now is false and the prompt
        // never returns.
        SharedPreferences sharedPreferences = GetAppSharedPreferences();
        PushNotificationsFragment.Type type = null;
        if (sharedPreferences.getBoolean("first_time", true)) {
            type = PushNotificationsFragment.Type.FIRST;
        } else if (sharedPreferences.getBoolean("user_press_not_now", false)
                && ValuesAppendix.TypesCycle.CHECK_AGAIN_NOTIFICATIONS.ShouldRefreshData(sharedPreferences)) {
            type = PushNotificationsFragment.Type.OTHER;
        }

        // Showing a dialog after the state is saved throws IllegalStateException, so the prompt is
        // skipped then and considered again on the next switch to the home container.
        if (type != null && !getSupportFragmentManager().isStateSaved()) {
            PushNotificationsFragment.newInstance(type).show(getSupportFragmentManager(), "push_notifications");
        }
    }

    @Override
    public void onClickOk() {
        // OK stores both flags as false, so neither prompt branch applies again.
        storePushNotificationsChoice(false);
    }

    @Override
    public void onClickNotNow() {
        // Records the time of this tap, so the check-again cycle counts from it.
        storePushNotificationsChoice(true);
        ValuesAppendix.TypesCycle.CHECK_AGAIN_NOTIFICATIONS.InsertNewDataCycle(GetAppSharedPreferences());
    }

    private void storePushNotificationsChoice(boolean notNow) {
        // Updates the static copies as well as the preferences, so code reading ValuesAppendix
        // sees the choice at once; apply() writes to disk asynchronously.
        ValuesAppendix.FIRST_TIME = false;
        ValuesAppendix.USER_PRESS_NOT_NOW = notNow;
        GetAppSharedPreferences().edit()
                .putBoolean("first_time", false)
                .putBoolean("user_press_not_now", notNow)
                .apply();
    }
    //endregion

    //region LinkedToActivity
    @Override
    public void SetToolbar(String title) {
        mvcView.SetToolbar(this, title);
    }

    @Override
    public void AddFiltersCallbackInterface(SearchAndSortControlsInterface interfaceLink) {
        // Replaces the previous screen's link. The first registration invalidates the menu so
        // onCreateOptionsMenu can build it; later ones leave the existing menu as it is.
        currentControls = interfaceLink;
        if (!optionsMenuCreated) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public SearchAndSortControlsInterface GetFiltersCallbackInterface() throws NullPointerException {
        // Throws instead of returning null, so a caller that assumes a registered screen fails
        // here with a clear message.
        if (currentControls == null) {
            throw new NullPointerException("No screen has registered its search and sort controls");
        }
        return currentControls;
    }

    @Override
    public void AddSortingCapabilities(int currentlySelectedAttr) {
        mvcView.AddSortingCapabilities(currentlySelectedAttr, currentControls);
    }

    @Override
    public void AddSortingCapabilities() {
        // Reads the registered screen's current attribute, so a screen must have registered before
        // this is called.
        AddSortingCapabilities(currentControls.GetCurrentAttrSelected());
    }

    @Override
    public void AddSearchCapabilities(searchType searchType) {
        mvcView.AddSearchCapabilities(searchType, currentControls);
    }

    @Override
    public void UserHasLoggedOut() {
        // Clears the login state and the stored user, blanks the drawer header, then tells the
        // screen if it listens for user changes.
        SharedPreferences sharedPreferences = GetAppSharedPreferences();
        UserAppendix.Logout(sharedPreferences);
        UserAppendix.RemoveUserFromShared(sharedPreferences);
        mvcView.ConfigureAppCurrentUserStatus(false, "", "");

        if (currentControls instanceof UserStatusChangeListener) {
            ((UserStatusChangeListener) currentControls).UserHasLoggedOut();
        }
    }

    /**
     * The login that called this has already set the global user, which carries the token.
     */
    @Override
    public void ConfigureAppCurrentUserStatus(boolean currentUserStatus, String token, boolean reload) {
        // The token and reload arguments are not read: the global user is shown with reload true,
        // which stores the login and a new expiry.
        ConfigureAppCurrentUserStatus(currentUserStatus, UserAppendix.getInstance(), true);
    }

    /**
     * Shows the user in the drawer header. With reload the user also becomes the global one and
     * the login is stored.
     */
    @Override
    public void ConfigureAppCurrentUserStatus(boolean currentUserStatus, UserAppendix userAppendix, boolean reload) {
        // Both a true status and a user are needed; otherwise the header is cleared.
        if (currentUserStatus && userAppendix != null) {
            if (reload) {
                UserAppendix.setGlobalInstance(userAppendix);
                PreferencesManager.getInstance().setIsLogin(true);
                // The login answers carry no expiry: the new token is taken to last an hour.
                GetAppSharedPreferences().edit().putLong("token_expiration", System.currentTimeMillis() / 1000 + 3600).apply();
                userAppendix.setLongTokenExpirationTimestamp(GetAppSharedPreferences());
            }
            // A null last name shows the first name alone instead of ending in "null".
            String fullName = userAppendix.last_name != null ? userAppendix.name + " " + userAppendix.last_name : userAppendix.name;
            mvcView.ConfigureAppCurrentUserStatus(true, fullName, userAppendix.email);
        } else {
            mvcView.ConfigureAppCurrentUserStatus(false, "", "");
        }
    }

    @Override
    public SharedPreferences GetAppSharedPreferences() {
        // Requires the manifest's application class to be CinYPApplication; the cast throws
        // ClassCastException otherwise.
        return ((CinYPApplication) getApplication()).GetAppSharedPreferences();
    }

    @Override
    public void OpenWebPageWithBundle(String url, String title) {
        startActivity(WebViewActivity.createIntent(this, url, title));
    }

    @Override
    public void OpenIntent(String uri) {
        try {
            // Any URI that Uri.parse accepts is tried; if no app can open it, the tap is only
            // logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // e.g. a waze:// link without the app installed
            Log.w("AppContainerActivity", "No app opens " + uri);
        }
    }

    @Override
    public void HideKeyboard() {
        // Without a focused view the decor view's window token is used, so the call still targets
        // this window.
        View focused = getCurrentFocus();
        if (focused == null) {
            focused = getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    @Override
    public void ClearActionButtons() {
        // Removes search, sorting and the SEE_ALL button; other custom buttons stay.
        mvcView.RemoveSearchCapabilities();
        mvcView.RemoveSortingCapabilities();
        mvcView.RemoveCustomActionButton(CustomActionButtonType.SEE_ALL);
    }
    //endregion

    //region AppContainerPublicViewControls
    @Override
    public void closeNavigationDrawer() {
        mvcView.closeNavigationDrawer();
    }

    /**
     * Embedded pages may return no type; the button then stays as it is.
     */
    @Override
    public void setTopLeftMenuActionType(MenuTopLeftButtonType type) {
        if (type != null) {
            mvcView.setTopLeftMenuActionType(type);
        }
    }

    @Override
    public void lockDrawer(boolean locked) {
        mvcView.lockDrawer(locked);
    }

    @Override
    public void AddCustomActionButton(CustomActionButtonType type) {
        mvcView.AddCustomActionButton(type);
    }

    @Override
    public void RemoveCustomActionButton(CustomActionButtonType type) {
        mvcView.RemoveCustomActionButton(type);
    }

    @Override
    public void RemoveSortingCapabilities() {
        mvcView.RemoveSortingCapabilities();
    }

    @Override
    public void RemoveSearchCapabilities() {
        mvcView.RemoveSearchCapabilities();
    }

    @Override
    public void SetSortingApplied(int currentlySelectedAttr) {
        mvcView.SetSortingApplied(currentlySelectedAttr);
    }

    @Override
    public void CancelSearch() {
        mvcView.CancelSearch();
    }
    //endregion

    //region AppContainerInputListener
    @Override
    public void TopLeftButtonClick(MenuTopLeftButtonType mode) {
        // BACK and X both go through onBackPressed, so they close an open search or drawer first,
        // exactly as the hardware key does.
        switch (mode) {
            case BURGER:
                mvcView.OpenDrawer();
                break;
            case BACK:
            case X:
                onBackPressed();
                break;
            case V:
                // The start stages have nothing to go back to.
                break;
        }
    }

    @Override
    public void NavigationDrawerLogoutClick() {
        UserHasLoggedOut();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Taps are ignored when no screen has registered, yet every item, known or not, is
        // reported as handled.
        if (currentControls != null) {
            int id = item.getItemId();
            if (id == R.id.action_sort) {
                currentControls.SortButtonClicked();
            } else if (id == R.id.action_see_all) {
                currentControls.CustomActionButtonClick();
            }
        }
        return true;
    }
    //endregion
}
