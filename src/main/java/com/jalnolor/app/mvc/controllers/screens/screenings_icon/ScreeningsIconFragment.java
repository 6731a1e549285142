/*
 * Shows a cinema's screenings with a day switcher. Screenings arrive through ReceivedScreenings or
 * receiveAttributeApplyingModelResults. Each time, if the fragment is still added, a new
 * DaySwitcherAdapter is built on the child fragment manager and connected to the view. Day changes
 * from the switcher or the date dialog go through setNewDayByPosition and
 * receiveDateSelectionFromDialog, which update the inherited day state and store the selected
 * timestamp in the arguments. Global expand state is supported and the date selection button is
 * not.
 */
package com.jalnolor.app.mvc.controllers.screens.screenings_icon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.mvc.controllers.screens.ScreensTypeFragment;
import com.jalnolor.app.mvc.controllers.screens.screenings_icon.switcher.DaySwitcherAdapter;
import com.jalnolor.app.mvc.controllers.screens.screenings_icon.switcher.DaySwitcherFragment;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;
import com.jalnolor.app.mvc.model.pages.book_by_date.ScreensTypeModel;
import com.jalnolor.app.mvc.views.book_by_date.ScreensInputListener;
import com.jalnolor.app.mvc.views.screens_icon.ScreeningsIconView;

import java.util.List;

public class ScreeningsIconFragment extends ScreensTypeFragment implements
        DaySwitcherFragment.DatesSwitcherReceiveActions,
        ScreensInputListener {
    //region Constructor
    public static ScreeningsIconFragment newInstance(Cinema cinema, String optionalFilmCode, String preselectedFilter) {
        ScreeningsIconFragment fragment = new ScreeningsIconFragment();
        Bundle args = new Bundle();

        // Packs the cinema, optional film code and preset filter into the arguments so the
        // inherited code can read them back.
        ScreensTypeFragment.injectScreensTypeFragmentPropertiesToBundle(args, cinema, optionalFilmCode, preselectedFilter);
        fragment.setArguments(args);

        return fragment;
    }
    //endregion


    //region Fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the MVCView:
        mvcView = new ScreeningsIconView(inflater, container, this);

        //Getting the passed bundle
        Bundle bundle = this.getArguments();
        // Without arguments the view is returned empty and no data is requested.
        if (bundle != null) {
            //Requesting data needed for this page
            createInitialData(bundle);

            //Setting model
            model = new ScreensTypeModel(getArguments(), this);
            //Requesting screenings data
            buildAndRequestScreeningsDataIfNeeded();

            //Setting adapter
            if (dateSwitcherAdapter != null) {
                // A switcher adapter from an earlier view is reconnected to the newly created one,
                // since data may have arrived before this view existed.
                mvcView.ConnectAdapterToDateSwitcher(dateSwitcherAdapter);
            }
        }

        return mvcView.getRootView();
    }
    //endregion

    @Override
    public void ReceivedScreenings(
            List<DayHolderMoviesGrouped> moviesInDaysCopy,
            long currentServerTimestamp,
            List<DayHolder> allAvailableDatesCopy,
            List<String> attributeNames) {
        super.ReceivedScreenings(moviesInDaysCopy, currentServerTimestamp, allAvailableDatesCopy, attributeNames);

        // Data can arrive after the fragment is detached, when the child fragment manager has no
        // host, so the switcher is only rebuilt while the fragment is added.
        if (isAdded()) {
            //Creating and attaching adapter
            dateSwitcherAdapter = new DaySwitcherAdapter(getChildFragmentManager(), moviesInDaysCopy, this);
            mvcView.ConnectAdapterToDateSwitcher(dateSwitcherAdapter);
        }
    }

    @Override
    protected boolean isSupportingGlobalExpandState() {
        return true;
    }

    @Override
    protected boolean shouldAllowDateSelectionButton() {
        return false;
    }

    @Override
    public void screenSelected(Screen screening, String filmTitle) {
        super.screenSelected(screening, filmTitle);
    }

    //region Screening switcher
    private DaySwitcherAdapter dateSwitcherAdapter;

    @Override
    public void MovePage(int pageIndex) {
        // Page moves are delegated to the view.
        mvcView.MovePage(pageIndex);
    }

    @Override
    public void openDateSelectionDialog() {
        // With zero or one day there is nothing to choose, so the dialog stays closed.
        if (fullMoviesInDays.size() > 1) {
            super.openDateSelectionDialog();
        }
    }

    /**
     * position must be a valid index into fullMoviesInDays; with days A and B, position 1 makes
     * B's movies the featured screens and its timestamp and cutoff flag current, then the list is
     * repopulated and the timestamp is written to the bundle.
     */
    @Override
    public void setNewDayByPosition(int position) {

        //Receiving a new items for new date
        DayHolderMoviesGrouped day = fullMoviesInDays.get(position);

        //Receiving a new items for new date
        featuredScreens = day.moviesForDay;
        currentDateSelectedTimestamp = day.dt;
        isCurrentDateContainingCutoffScreens = day.isContainingCutoffScreens;

        //populating data with a new day
        populateAdapterWithData(featuredScreens, day.isContainingCutoffScreens);

        //Storing currentDateSelectedTimestamp in the bundle
        addCurrentDateSelectedTimestampToBundle();
    }

    @Override
    public void receiveDateSelectionFromDialog(int newPosition, long dateTimestamp) {
        // The inherited handling runs first, then the view moves its switcher to the chosen page.
        super.receiveDateSelectionFromDialog(newPosition, dateTimestamp);

        mvcView.receiveDateSelectionFromDialog(newPosition, dateTimestamp);
    }

    @Override
    public String GetToolbarTitle() {
        // The title is the selected cinema's name, not a string resource.
        return selectedCinema.name;
    }

    @Override
    public boolean isSortingAvailable() {
        // Sorting is offered only once the list of available days is set.
        return (availableDays != null);
    }

    @Override
    public void receiveAttributeApplyingModelResults(List<DayHolderMoviesGrouped> screeningsInDaysCopy,
                                                     List<DayHolder> allAvailableDatesCopy,
                                                     boolean screeningsHaveCutoff) {
        // The new switcher is built from fullMoviesInDays as it stands after the inherited call,
        // not from the passed copy.
        super.receiveAttributeApplyingModelResults(screeningsInDaysCopy, allAvailableDatesCopy, screeningsHaveCutoff);

        // As in ReceivedScreenings, the results can arrive after the fragment is detached, when
        // getChildFragmentManager has no host.
        if (isAdded()) {
            //Creating and attaching adapter
            dateSwitcherAdapter = new DaySwitcherAdapter(getChildFragmentManager(), fullMoviesInDays, this);
            mvcView.ConnectAdapterToDateSwitcher(dateSwitcherAdapter);
        }
    }
    //endregion
}
