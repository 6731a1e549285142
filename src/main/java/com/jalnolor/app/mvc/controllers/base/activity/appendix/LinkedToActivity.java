/*
 * Declares what a fragment can ask of its host activity: toolbar and navigation controls, fragment
 * transactions, search and sort setup, user login state, shared preferences, web pages, intents
 * and the keyboard. A fragment registers a SearchAndSortControlsInterface that the activity can
 * hand back later. That object is given a weak reference to the activity, so each side can call
 * the other.
 */
package com.jalnolor.app.mvc.controllers.base.activity.appendix;

import android.content.SharedPreferences;

import androidx.appcompat.widget.SearchView;

import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;

import java.lang.ref.WeakReference;

public interface LinkedToActivity extends AppContainerPublicViewControls {

    void SetToolbar(String title);

    void CommitMainTransaction(BaseFragment nextFragment, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim);

    void CommitMainTransactionDefault(BaseFragment nextFragment);

    void onBackPressed();

    void AddFiltersCallbackInterface(SearchAndSortControlsInterface interfaceLink);

    /**
     * Declared to throw NullPointerException, which callers may need to catch.
     */
    SearchAndSortControlsInterface GetFiltersCallbackInterface() throws NullPointerException;

    void AddSortingCapabilities(int currentlySelectedAttr);

    void AddSortingCapabilities();

    void AddSearchCapabilities(searchType searchType);

    void UserHasLoggedOut();

    void ConfigureAppCurrentUserStatus(boolean currentUserStatus, String token, boolean reload);

    void ConfigureAppCurrentUserStatus(boolean currentUserStatus, UserAppendix userAppendix, boolean reload);

    SharedPreferences GetAppSharedPreferences();

    void OpenWebPageWithBundle(String url, String title);

    void OpenIntent(String uri);

    void HideKeyboard();

    void ClearActionButtons();

    enum CustomActionButtonType {
        SEE_ALL
    }

    enum searchType {
        MOVIES,
        CINEMAS,
        NONE
    }

    /**
     * As a SearchView.OnQueryTextListener, an implementation also receives the search box's submit
     * and text-change events alongside its sort, back-press and toolbar answers.
     */
    interface SearchAndSortControlsInterface extends SearchView.OnQueryTextListener {
        /**
         * A weak reference, so holding it does not keep the activity from being collected.
         */
        void SetParentInterface(WeakReference<LinkedToActivity> caller);

        boolean isSearchAvailable();

        searchType GetSearchType();

        boolean isSortingAvailable();

        int GetCurrentAttrSelected();

        boolean CallBackPress(boolean isBackPress);

        AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType();

        void receiveAttributeSelectionFromDialog(int currentlySelectedAttr, String description);

        void CustomActionButtonClick();

        String GetToolbarTitle();

        void onActivityResumedFragments();

        void SortButtonClicked();

        CustomActionButtonType isCustomButtonAvailable();

        boolean isDrawerLocked();
    }


}
