package com.jalnolor.app.mvc.controllers.home_container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.application.AppModelResponsesListener;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.base.addons_interfaces.UserStatusChangeListener;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.AttributePickerDialogFragment;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.experience_icon.ExperienceIconFragment;
import com.jalnolor.app.mvc.controllers.home_icon.HomeIconFragment;
import com.jalnolor.app.mvc.model.global.prefs.LocationAppendix;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.tealium.TealiumData;
import com.jalnolor.app.mvc.views.home_container.HomeContainerInputListener;
import com.jalnolor.app.mvc.views.home_container.HomeContainerView;
import com.jalnolor.app.mvc.views.my_jalnolor.dialogs.MessageDialog;

public class HomeContainerFragment extends BaseFragment
        implements HomeContainerPagerAdapter.ViewPagerAdapterStateChangedInterface,
        AttributePickerDialogFragment.AttributeSelectionInterface,
        HomeContainerInputListener, UserStatusChangeListener, AppModelResponsesListener {

    /**
     * Implemented by pager pages that can reload; forceDownload is true from model updates and the
     * cinema refresh.
     */
    public interface ViewPagerUpdateRequest {

        void updateFragmentData(boolean forceDownload);

    }

    /**
     * The page shown by this container's pager; a new container starts on page 0, as its pager
     * does, and a restored pager reports its page through onPageSelected.
     */
    private int currentPosition;
    private HomeContainerViewReceiveActions mvcView;
    private HomeContainerPagerAdapter adapter;

    //Use this to check if we need to show the dialog
    private boolean isPendingNoConnectionIsAvailableDialog = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        mvcView = new HomeContainerView(layoutInflater, viewGroup, this);

        //Set up this fragment as the delegate
        setModelListener(this);

        adapter = new HomeContainerPagerAdapter(getChildFragmentManager(), this,
                linkedToActivity);

        //Set up the adapter
        mvcView.ConnectAdapterToViewPager(adapter);

        return mvcView.getRootView();

    }

    @Override
    public void onActivityResumedFragments() {
        super.onActivityResumedFragments();

        // Shows the dialog that was deferred while the fragment could not display it.
        if (isPendingNoConnectionIsAvailableDialog) {
            notifyNoConnectionAvailable();
            isPendingNoConnectionIsAvailableDialog = false;
        }

    }

    //Switches the pager to the given page
    public void setPage(int page) {
        mvcView.setPage(page);
    }

    //Overriding the interface functions in order for communication between the container view and fragment
    @Override
    public void onPageSelected(int position) {

        //Just before setting position we need to make sure we call query change with and empty string
        BaseFragment fragment = (BaseFragment) adapter.getRegFragmentAtPos(currentPosition);

        //If fragment not null then call to it
        if (fragment != null) {
            fragment.onQueryTextChange("");
        }

        currentPosition = position;

        //Refresh the cinemas fragment if it was flagged for an update on appearance,
        //or let the experience fragment run its action
        Fragment selectedFragment = adapter.getRegFragmentAtPos(currentPosition);

        if (selectedFragment != null) {

            if (selectedFragment instanceof CinemasIconFragment) {

                CinemasIconFragment castFragment = (CinemasIconFragment) selectedFragment;

                //We update here if should update is true
                if (CinemasIconFragment.shouldUpdateCinemaOnAppear) {

                    castFragment.updateFragmentData(true);

                    //Reset should update immediately after and don't update any further
                    CinemasIconFragment.shouldUpdateCinemaOnAppear = false;

                }

                //Set up the location, but only if the distances haven't been updated before
                if (!LocationAppendix.updatedDistances && LocationAppendix.firstTime) {

                    castFragment.setUpLocation();

                }

            } else if (selectedFragment instanceof ExperienceIconFragment) {

                ExperienceIconFragment castFragment = (ExperienceIconFragment) selectedFragment;

                //Action straight away
                castFragment.executeAction();

            }

        }

        //Check if the page can be searched or sorted and update the toolbar accordingly
        retainActivityInterface().CancelSearch();

        //Get the controls if possible of the fragment at the argument position
        LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);

        //Make sure controls isn't null
        if (controls != null) {

            //If it's searchable send appropriate searchable update
            if (controls.isSearchAvailable()) {
                retainActivityInterface().AddSearchCapabilities(controls.GetSearchType());
            } else {
                retainActivityInterface().RemoveSearchCapabilities();
            }

            //If it's sortable send appropriate updates
            if (controls.isSortingAvailable()) {
                retainActivityInterface().AddSortingCapabilities(controls.GetCurrentAttrSelected());
            } else {
                retainActivityInterface().RemoveSortingCapabilities();
            }

            //The first page gets the See All button
            if (currentPosition == 0) {

                retainActivityInterface().AddCustomActionButton(LinkedToActivity.CustomActionButtonType.SEE_ALL);

            } else {

                retainActivityInterface().RemoveCustomActionButton(LinkedToActivity.CustomActionButtonType.SEE_ALL);

            }

        }

        //Use the controls as an updated page, append this page to tealium
        if (controls != null) {
            TealiumData.AppendPage((BaseFragment) controls);
        }

    }

    //Used to sort out what to do on callback press in the activity
    @Override
    public boolean CallBackPress(boolean isPressed) {

        //If not on the first page we return to the first page otherwise we return false
        if (currentPosition > 0) {

            setPage(0);

            return true;

        }

        return false;

    }

    //The home container shows the burger button
    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BURGER;
    }

    //Another thing to sort out is adding actions to the search bar when one of these fragments is loaded
    @Override
    public void loadedFragmentIntoMemory(int position) {

        // Only the visible page configures the toolbar; pages loaded off screen are ignored here.
        if (position == currentPosition) {

            //Get the controls if possible of the fragment at the argument position
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(position);

            //Make sure to set the interface for the controls
            controls.SetParentInterface(linkedToActivity);

            //First try to add search here
            if (controls.isSearchAvailable()) {

                retainActivityInterface().AddSearchCapabilities(controls.GetSearchType());

            }

            //Now try to sort out sorting
            if (controls.isSortingAvailable()) {

                retainActivityInterface().AddSortingCapabilities(controls.GetCurrentAttrSelected());

            }

            //The first page gets the See All button
            if (position == 0) {

                retainActivityInterface().AddCustomActionButton(LinkedToActivity.CustomActionButtonType.SEE_ALL);

            }

            //Use the controls as an updated page, append this page to tealium
            TealiumData.AppendPage((BaseFragment) controls);

        }

    }

    @Override
    public boolean onQueryTextChange(String query) {

        //A fragment could be any possible fragment in this case
        BaseFragment fragment = (BaseFragment) adapter.getRegFragmentAtPos(currentPosition);

        //If fragment not null then call to it
        if (fragment != null) {

            fragment.onQueryTextChange(query);

            //Log search analytics
            if (query.length() >= 3) {

                //This is only for the HomeIconFragment
                if (fragment instanceof HomeIconFragment) {

                    Bundle bundle = new Bundle();
                    bundle.putString("search_term", query);
                    ((AppContainerActivity) getActivity()).mFirebaseAnalytics.logEvent(getString(R.string.search_for_films_text), bundle);

                }

            }

        }

        //Return false because the fragment can't possible have handled the response
        return false;

    }

    //Override the delegate methods for sorting pages as this is what the parent might want to do
    @Override
    public void SortButtonClicked() {

        super.SortButtonClicked();

        //Send the action to the controls

        try {
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);
            controls.SortButtonClicked();
        } catch (NullPointerException e) {

        }

    }

    @Override
    public void receiveAttributeSelectionFromDialog(int selection, String description) {
        super.receiveAttributeSelectionFromDialog(selection, description);

        //Send the action to the controls
        try {
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);
            controls.receiveAttributeSelectionFromDialog(selection, description);

        } catch (NullPointerException e) {

        }


    }

    @Override
    public int GetCurrentAttrSelected() {

        //Send the action to the controls

        try {
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);
            return controls.GetCurrentAttrSelected();

        } catch (NullPointerException e) {
            // Defaults to 0 when no page is registered at the current position.
            return 0;
        }

    }

    @Override
    public void CustomActionButtonClick() {

        // Always page 0, the only page given the See All button.
        LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(0);

        //Send the action to the controls
        if (controls != null) {
            controls.CustomActionButtonClick();
        }

    }

    @Override
    public boolean isSearchAvailable() {

        //Send the action to the controls
        try {
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);
            return controls.isSearchAvailable();
        } catch (NullPointerException e) {

            // No registered page means no search.
            return false;
        }

    }

    @Override
    public boolean isSortingAvailable() {

        //Send the action to the controls
        try {
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);
            return controls.isSortingAvailable();
        } catch (NullPointerException e) {

            return false;
        }

    }

    @Override
    public LinkedToActivity.CustomActionButtonType isCustomButtonAvailable() {

        //Send the action to the controls
        try {
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);
            return controls.isCustomButtonAvailable();
        } catch (NullPointerException e) {

            // Null means no custom button when the page is missing.
            return null;

        }

    }

    @Override
    public LinkedToActivity.searchType GetSearchType() {

        //Send the action to the controls
        try {
            LinkedToActivity.SearchAndSortControlsInterface controls = (LinkedToActivity.SearchAndSortControlsInterface) adapter.getRegFragmentAtPos(currentPosition);
            return controls.GetSearchType();
        } catch (NullPointerException e) {

            // Falls back to movie search when the page is missing.
            return LinkedToActivity.searchType.MOVIES;

        }

    }

    @Override
    public void UserHasLoggedOut() {

        //Send the signal out to all the child fragments that are being stored in the adapter
        if (adapter.regFragments != null) {
            // Pages that are null or do not implement the listener are skipped without stopping
            // the loop.
            for (int i = 0; i < adapter.regFragments.size(); i++) {

                //Try to cast to an interface
                try {

                    ((UserStatusChangeListener) adapter.getRegFragmentAtPos(i)).UserHasLoggedOut();

                } catch (ClassCastException e) {

                } catch (NullPointerException e) {

                }


            }
        }

    }

    @Override
    public void notifySuccessToUpdateByModel(NetworkAppendix.APIObjectTypes mType) {

        //Update the movie or cinema data in the fragments when requested
        int updateIndex = -1;

        switch (mType) {

            case MOVIES:
            case BANNERS:

                //Movies are being updated
                updateIndex = 0;

                break;

            case CINEMAS:

                //Cinemas are being updated
                updateIndex = 1;

                break;

        }

        if (updateIndex > -1) {

            //Get the fragment at the position
            Fragment pageFragment = adapter.getRegFragmentAtPos(updateIndex);

            // instanceof is false for null, so an unloaded page is skipped.
            if (pageFragment instanceof ViewPagerUpdateRequest) {

                //Cast the fragment to the required interface and download the updated content
                ((ViewPagerUpdateRequest) pageFragment).updateFragmentData(true);

            }

        }

    }

    @Override
    public void notifyFailedToUpdateByModel(NetworkAppendix.APIObjectTypes mType) {

    }

    @Override
    public void notifyFinalResponseReceivedByModel(NetworkAppendix.APIObjectTypes mType) {

    }

    @Override
    public void notifyNoConnectionAvailable() {

        // The dialog is shown only while attached and before state is saved; otherwise the flag
        // defers it.
        if (isAdded() && !isSavedInstanceStateDone()) {

            try{

                MessageDialog newFragment = MessageDialog.newInstance(
                        getString(R.string.no_internet_error_title),
                        getString(R.string.no_internet_error_message));

                // Shown through the child fragment manager under the tag "error_dialog".
                newFragment.show(getChildFragmentManager(), "error_dialog");

            }
            catch (Exception e){
                e.printStackTrace();
            }

            //Otherwise remember to show the dialog once the fragments are resumed
        } else {
            isPendingNoConnectionIsAvailableDialog = true;
        }

    }

}
