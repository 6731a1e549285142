/*
 * Builds the screenings list for one cinema, grouped by day, then movie, then attribute.
 * buildAndRequestScreeningsDataIfNeeded asks the model for data, the model answers through the
 * listener callbacks, and the chosen day's movies are drawn as adapter sections. Two copies of the
 * data are held: the unfiltered list as first received, used for re-filtering and for restoring
 * after an empty filter result, and the current view, indexed in step with availableDays. Date and
 * attribute choices come back from child dialogs and re-run day selection and drawing. Tapping a
 * screening fetches a booking URL and shows a booking fragment, sometimes after a login prompt
 * whose answer decides when booking goes ahead.
 */
package com.jalnolor.app.mvc.controllers.screens;

import android.os.Bundle;
import android.util.Log;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.FilmInformationDialogFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSection;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.LoadingCellSection;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.MovieHeaderCellSection;
import com.jalnolor.app.mvc.controllers.base.addons_interfaces.LoginConfirmationDialogListener;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.AttributePickerDialogFragment;
import com.jalnolor.app.mvc.controllers.base.date_picker_dialog.DatePickerDialogFragment;
import com.jalnolor.app.mvc.controllers.base.webview_activity.WebViewActivity;
import com.jalnolor.app.mvc.controllers.book_by_time.cells.CustomLabelCellSection;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorBaseFragment;
import com.jalnolor.app.mvc.controllers.my_yesplanet.MyYesplanetBaseFragment;
import com.jalnolor.app.mvc.controllers.screens.cells.ScreensByAttributesCellSection;
import com.jalnolor.app.mvc.controllers.screens.cells.SelectorButtonsCellSection;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.Full;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.AttributeHolderScreensGrouped;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.MovieHolderAttributeGrouped;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.book_by_date.BookByDateModelListener;
import com.jalnolor.app.mvc.model.pages.book_by_date.ScreensModelContract;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;
import com.jalnolor.app.mvc.views.base.adapter.cells.FilmDetailsCellViewListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.Calendar;
import java.util.List;

import org.parceler.Parcels;

public abstract class ScreensTypeFragment extends BaseFragment implements BookByDateModelListener, AttributePickerDialogFragment.AttributeSelectionInterface, ScreensTypeAdapterEventsListener, DatePickerDialogFragment.DatesSelectionInterface, MovieHeaderCellSection.MovieHeaderCellSectionListener, FilmInformationDialogFragment.Listener, LoginConfirmationDialogListener{
    /**
     * Key under which the selected day is written into the arguments, so createInitialData can
     * read it back.
     */
    private static final String CURRENT_TIMESTAMP_SELECTED_BUNDLE_KEY = "controller_current_timestamp_selected";
    /**
     * Seconds since the epoch, not milliseconds; receiveAttributeApplyingModelResults multiplies
     * it by 1000 before building a Calendar. It stays 0 when the arguments never stored a date.
     */
    protected long currentDateSelectedTimestamp;
    private long currentServerTime;
    /**
     * Movies of the currently selected day, taken from fullMoviesInDays by
     * setDatesDataBasedOnInput.
     */
    protected List<MovieHolderAttributeGrouped> featuredScreens;
    protected ScreensModelContract model;
    protected SectionedRecyclerViewAdapter mainAdapter;
    protected ScreensViewReceiveActions mvcView;
    protected List<DayHolder> availableDays;
    private String optionalFilmCode;
    /**
     * Unfiltered data as delivered to ReceivedScreenings. Being non-null means data has loaded,
     * which skips reloading and enables sorting.
     */
    private List<DayHolderMoviesGrouped> savedCopyOfMoviesInDays;
    private List<DayHolder> savedCopyOfAvailableDays;
    /**
     * One flag shared by every movie header, used only when isSupportingGlobalExpandState returns
     * true.
     */
    private boolean globalExpandState = false;
    protected Cinema selectedCinema;
    /**
     * Current, possibly filtered view. Entry i must describe the same day as availableDays entry
     * i, because setDatesDataBasedOnInput reads both with one index.
     */
    protected List<DayHolderMoviesGrouped> fullMoviesInDays;
    protected Boolean isCurrentDateContainingCutoffScreens;
    /**
     * A screening held back while the login prompt is open; loginConfirmationDialogDenied consumes
     * it.
     */
    private Screen pendingBookingScreen = null;
    private String pendingBookingTitle = null;

    //region creating
    public static void injectScreensTypeFragmentPropertiesToBundle(Bundle args, Cinema cinemaToPass, String optionalFilmCode, String preselectedFilter){
        // A null bundle is ignored. The keys written here must match those read in
        // createInitialData.
        if(args != null) {
            injectBaseFragmentPropertiesToBundle(args, false, preselectedFilter);
            args.putParcelable("selectedCinema", Parcels.wrap(cinemaToPass));
            args.putString("filmCode", optionalFilmCode);
        }
    }

    /**
     * Reverses injectScreensTypeFragmentPropertiesToBundle and also restores the day saved by
     * addCurrentDateSelectedTimestampToBundle. A missing key gives a timestamp of 0.
     */
    protected void createInitialData(Bundle args) {
        populateBaseFragmentProperties(args);
        selectedCinema = Parcels.unwrap(args.getParcelable("selectedCinema"));
        optionalFilmCode = args.getString("filmCode");
        currentDateSelectedTimestamp = args.getLong(CURRENT_TIMESTAMP_SELECTED_BUNDLE_KEY);
    }

    /**
     * Writes into the fragment's own arguments, which Android keeps across recreation, so the
     * chosen day survives.
     */
    protected void addCurrentDateSelectedTimestampToBundle(){
        Bundle args = getArguments();
        if(args != null) {
            args.putLong(CURRENT_TIMESTAMP_SELECTED_BUNDLE_KEY, currentDateSelectedTimestamp);
        }
    }

    //region data management
    /**
     * @return       The {@code boolean} value that tells whether the model
     *               should load new screenings data while starting or re-using
     *               current dataset (if available).
     **/
    protected boolean buildAndRequestScreeningsDataIfNeeded() {
        //check if we already have data that we can re-use
        boolean shouldReloadData = savedCopyOfMoviesInDays == null ;

        // Only a missing saved copy triggers a new request, so a failed request, which never sets
        // the copy, is retried on the next call.
        if (shouldReloadData) {
            mainAdapter = new SectionedRecyclerViewAdapter();
            populateAdapterForLoading();
            model.requestScreenings(selectedCinema, optionalFilmCode);

        }
        // Runs in both cases; when data is reused, the adapter built on the earlier load is
        // reattached as is.
        mvcView.ConnectAdapterToRecycler(mainAdapter);

        return shouldReloadData;
    }

    @Override
    public void ReceivedScreenings(List<DayHolderMoviesGrouped> listInput, long serverTime, List<DayHolder> availableDays, List<String> attributeNamesMainAdapter) {
        // Lets the model store its state in the arguments before the fields are updated.
        model.saveDataToBundle(getArguments());
        fullMoviesInDays = listInput;
        // Kept apart from fullMoviesInDays so that later filters always start again from the full
        // list instead of stacking.
        savedCopyOfMoviesInDays = listInput;
        savedCopyOfAvailableDays = availableDays;
        currentServerTime = serverTime;
        this.availableDays = availableDays;
        this.availableAttributes = attributeNamesMainAdapter;
        addAvailableAttributesToBundle(availableAttributes);
        retainActivityInterface().AddSortingCapabilities();
        //check selected attribute found
        selectedFilterPosition = availableAttributes.indexOf(selectedFilter);
        if(selectedFilterPosition > 0) {
            receiveAttributeSelectionFromDialog(selectedFilterPosition, selectedFilter);
        }else {
            setDatesDataBasedOnInput(currentDateSelectedTimestamp);
            populateAdapterWithData(featuredScreens, isCurrentDateContainingCutoffScreens);
        }
    }

    @Override
    public void FailedToReceiveScreenings(int failureMode) {
        if(isAdded()) {
            String message = getString(failureMode);
            populateAdapterForCustomMessage(message);
        }
    }

    /**
     * On a first load, the first available day is chosen, and the snack bar explains the change
     * when the restored day differs from it. For example, a saved timestamp of Tuesday with data
     * starting on Wednesday shows it; a timestamp of 0 never does. On later loads, the current day
     * is looked up again among the new days.
     */
    @Override
    public void receiveAttributeApplyingModelResults(List<DayHolderMoviesGrouped> newData, List<DayHolder> newDays, boolean isFirstLoad) {
        fullMoviesInDays = newData;
        availableDays = newDays;
        //check for empty results
        if(fullMoviesInDays.size() > 0){
            if(isFirstLoad){
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.setTimeInMillis(1000L*currentDateSelectedTimestamp);
                //check if available dates have different day than the cached one
                boolean shouldHaveShownSnack = !DateSharedMethods.SameDay(selectedDate, fullMoviesInDays.get(0).dt);
                // A timestamp of 0 means no day was ever chosen, so nothing changed that needs
                // explaining.
                shouldHaveShownSnack = shouldHaveShownSnack && currentDateSelectedTimestamp > 0;

                setDatesDataBasedOnInput(fullMoviesInDays.get(0).dt);
                populateAdapterWithData(featuredScreens, isCurrentDateContainingCutoffScreens);
                // The results can arrive after the fragment is detached, when getString has no host.
                if(shouldHaveShownSnack && isAdded()) {
                    mvcView.showSnackBarWithMessage(getString(R.string.presenter_filter_snack_message));
                }
            }else {
                // FindDay supplies the position argument, but receiveDateSelectionFromDialog
                // resolves the day from the timestamp alone.
                receiveDateSelectionFromDialog(DateSharedMethods.FindDay(availableDays, currentDateSelectedTimestamp), currentDateSelectedTimestamp);
            }
        } else { //reset data to avoid attributing the cache with no-results match
            // The days are reset with the movies, so both lists stay indexed together.
            fullMoviesInDays = savedCopyOfMoviesInDays;
            availableDays = savedCopyOfAvailableDays;
        }
    }

    protected abstract boolean shouldAllowDateSelectionButton();

    /**
     * Sections are added in a fixed order: the optional selector buttons, the optional cut-off
     * warning, then for each movie its header followed by one section per attribute group. Nothing
     * is drawn while the fragment is detached, because resources need a host.
     */
    protected void populateAdapterWithData(List<MovieHolderAttributeGrouped> movies, boolean shouldShowCutoffMessage) {
        if (isAdded()) {
            mainAdapter.removeAllSections();
            if(shouldAllowDateSelectionButton()) {
                mainAdapter.addSection(new SelectorButtonsCellSection(selectedCinema.name, generateDateValueBasedOnClassProperties(), true, true, this));
            }

            // The warning text is built for the selected day's timestamp.
            if(shouldShowCutoffMessage){
                mainAdapter.addSection(new CustomLabelCellSection(DateSharedMethods.getCutoffWarningMessageForScreen(getResources(), currentDateSelectedTimestamp),
                        true));
            }

            // Movies and their attribute groups appear in the order the model supplied them.
            for (MovieHolderAttributeGrouped movie : movies) {
                if(isSupportingGlobalExpandState()){
                    mainAdapter.addSection(new MovieHeaderCellSection(movie.movie, globalExpandState, this));
                }else {
                    mainAdapter.addSection(new MovieHeaderCellSection(movie.movie, this));
                }

                for (AttributeHolderScreensGrouped attributeGroup : movie.nestedAttributes) {

                    mainAdapter.addSection(new ScreensByAttributesCellSection(attributeGroup, currentServerTime, movie.movie.movieTitle, this));
                }
            }

            mainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Placeholder shown while screenings load. The date button shows generic picker text because
     * no day is known yet.
     */
    private void populateAdapterForLoading(){
        if (isAdded()) {
            mainAdapter.removeAllSections();
            if(shouldAllowDateSelectionButton()) {
                mainAdapter.addSection(new SelectorButtonsCellSection(selectedCinema.name, getString(R.string.daily_date_picker), true, false, this));
            }
            mainAdapter.addSection(new LoadingCellSection());
            mainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same layout as the loading state, with a message in place of the spinner;
     * FailedToReceiveScreenings uses it.
     */
    private void populateAdapterForCustomMessage(String message){
        if (isAdded()) {
            mainAdapter.removeAllSections();
            if(shouldAllowDateSelectionButton()) {
                mainAdapter.addSection(new SelectorButtonsCellSection(selectedCinema.name, getString(R.string.daily_date_picker), true, false, this));
            }
            mainAdapter.addSection(new CustomMessageCellSection(message));
            mainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Formats the selected day against the server time, not the device clock, and gives the today
     * and tomorrow strings to use for those two days.
     */
    private String generateDateValueBasedOnClassProperties() {
        return DateSharedMethods.formatWorkDayForGivenTimestampRelativeToCurrentTime(currentServerTime, currentDateSelectedTimestamp, "EE, dd MMMM yyyy", getString(R.string.date_format_today), getString(R.string.date_format_tomorrow));
    }

    /**
     * Does nothing until days have arrived. Otherwise it makes the matched day the current
     * selection and saves it to the arguments.
     */
    private void setDatesDataBasedOnInput(long selectedDate){
        if(availableDays == null){
            return;
        }
        int selectedDayLoc = model.findInputDayInSectionedMoviesInputList(fullMoviesInDays, selectedDate);
        // An unmatched date falls back to the first day; a date no longer offered after filtering
        // resolves to index 0.
        if(selectedDayLoc < 0) {
            selectedDayLoc = 0;
        }
        featuredScreens = fullMoviesInDays.get(selectedDayLoc).moviesForDay;
        // The timestamp is taken from availableDays, not from the input, so it is normalised to
        // the stored value for that day.
        currentDateSelectedTimestamp = availableDays.get(selectedDayLoc).dt;
        isCurrentDateContainingCutoffScreens = fullMoviesInDays.get(selectedDayLoc).isContainingCutoffScreens;
        addCurrentDateSelectedTimestampToBundle();
    }

    @Override
    public void receiveDateSelectionFromDialog(int positionInList, long timestampSelected) {
        setDatesDataBasedOnInput(timestampSelected);
        populateAdapterWithData(featuredScreens, isCurrentDateContainingCutoffScreens);
    }

    @Override
    public void receiveAttributeSelectionFromDialog(int newSelectedFilterPosition, String newSelectedFilterValue){
        // Stores the new filter through the superclass. Filtering then always starts from the
        // unfiltered saved copy, with the last argument set to true.
        super.receiveAttributeSelectionFromDialog(newSelectedFilterPosition, newSelectedFilterValue);
        selectedFilter = newSelectedFilterValue;
        model.filterOnlyToSelectedAttribute(savedCopyOfMoviesInDays, selectedFilter, true);
    }

    @Override
    public void SortButtonClicked() {
        // The picker opens only when there is at least one attribute; otherwise the tap does
        // nothing.
        boolean shouldReOpenDialog = availableAttributes != null && availableAttributes.size() > 0;
        if(shouldReOpenDialog) {
            AttributePickerDialogFragment dialog = AttributePickerDialogFragment.newInstance(availableAttributes, selectedFilter);
            dialog.show(getChildFragmentManager(), "filters");
        }
    }
    //endregion

    @Override
    public void cinemaSelectionButtonTapped() {
        // CallBackPress here handles nothing and returns false. Leaving is done by popping the
        // back stack to the previous screen.
        CallBackPress(false);
        getFragmentManager().popBackStack();
    }

    /**
     * The picker gets the current selection, the server time and the list of days it may offer.
     */
    @Override
    public void openDateSelectionDialog() {
        //open popup dialog
        DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(currentDateSelectedTimestamp, currentServerTime, availableDays);
        dialog.show(getChildFragmentManager(), "ee");
    }

    @Override
    public boolean isSortingAvailable() {
        return (savedCopyOfMoviesInDays != null && savedCopyOfMoviesInDays.size() > 0);
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BACK;
    }

    @Override
    public void cellExpandStateHasChanged(Screen screen) {
        // One toggle flips the shared flag whichever screening raised the event, then redraws the
        // whole list.
        globalExpandState = !globalExpandState;
        mainAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean CallBackPress(boolean isHandle) {
        return false;
    }

    @Override
    public void screenSelected(Screen screen, String title) {
        // When login is needed, the screening is stored so that a later denial can still book it.
        if(isLoginConfirmationDialogNeeded()) {
            pendingBookingScreen = screen;
            pendingBookingTitle = title;
            presentLoginConfirmationDialog(this);
        } else {
            spawnBookingIcon(screen, title);
        }
    }

    private void spawnBookingIcon(Screen screen, String title) {
        // Fetches the booking URL asynchronously. On success a BookingIconFragment for this
        // screening is pushed with slide and fade animations; on failure only a debug log is
        // written and nothing is shown.
        NetworkAppendix.getBookingUrl(getActivity().getApplicationContext(), screen.siteId, screen.screeningId, selectedCinema.apiSource, screen.eventCode).subscribe(
                url -> {
                    BookingIconFragment bookingIcon = BookingIconFragment.newInstance(
                            url, title, screen.siteId, screen.dt, screen);

                    retainActivityInterface().CommitMainTransaction(bookingIcon, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
                },
                error -> {
                    Log.d("ERROR", "Error");
                }
        );
    }
    @Override
    public void trailerButtonTapped(Movie movie) {
        String trailerUrl = movie.getFullInstance().trailerUrl;
        startActivity(WebViewActivity.createIntent(mvcView.getRootView().getContext(), trailerUrl, movie.movieTitle));
    }

    @Override
    public void timeButtonWasTapped(Screen screen, String title) {
    }

    @Override
    public void moreInfoButtonTapped(Movie movie, FilmDetailsCellViewListener listener) {
        Full f = movie.getFullInstance();
        boolean hasTrailer = false;
        if (f != null) {
            // A trailer counts only when the URL is non-null, non-empty and not the literal text
            // "null".
            hasTrailer = f.trailerUrl != null && !f.trailerUrl.equals("") && !f.trailerUrl.equals("null");
        } else {
            // No details dialog is shown when the movie has no full record.
            return;
        }
        FilmInformationDialogFragment dialog = FilmInformationDialogFragment
                .newInstance(movie,
                        movie.movieTitle,
                        NetworkAppendix.getImageUrl(movie.code),
                        ValuesAppendix.GetClassificationRating(f.certificationCode),
                        getResources().getString(R.string.movie_running_time_format, "" + f.duration),
                        movie.releaseDateInFormat,
                        f.synopsisStr,
                        f.castStr,
                        f.director,
                        hasTrailer, false, null);
        dialog.show(getChildFragmentManager(), "awpofkaw");
    }

    @Override
    public void loginConfirmationDialogApproved() {
        boolean myJalnolor = getResources().getBoolean(R.bool.my_jalnolor_is_available);
        boolean myYesplanet = getResources().getBoolean(R.bool.local_details_is_available);
        boolean shouldSendEvent = false;
        // The Jalnolor account page wins when both flags are set. In either case the pending
        // screening is left in place.
        if (myJalnolor) {
            shouldSendEvent = true;
            MyJalnolorBaseFragment landPage = MyJalnolorBaseFragment.newInstance(false);
            retainActivityInterface().CommitMainTransactionDefault(landPage);
        }
        else if (myYesplanet) {
            shouldSendEvent = true;
            MyYesplanetBaseFragment landPage = MyYesplanetBaseFragment.newInstance(false);
            retainActivityInterface().CommitMainTransactionDefault(landPage);
        }
        else {
            loginConfirmationDialogDenied();
        }
        // The approved event is logged only when an account page was opened. The fallback path
        // goes through loginConfirmationDialogDenied, which logs a denial instead.
        if (shouldSendEvent) {
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.login_prompt_action_text), getString(R.string.approved_text));
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.login_prompt_text), bundle);
        }
    }

    @Override
    public void loginConfirmationDialogDenied() {
        Screen screen = pendingBookingScreen;
        String title = pendingBookingTitle;
        // Without a stored screening, nothing is booked and no event is logged.
        if(screen != null && title != null) {
            // The pending fields are cleared before booking, so a second denial does not book the
            // same screening twice.
            pendingBookingScreen = null;
            pendingBookingTitle = null;
            spawnBookingIcon(screen, title);
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.login_prompt_action_text), getString(R.string.denied_text));
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.login_prompt_text), bundle);
        }
    }


    //region configure abstract
    protected abstract boolean isSupportingGlobalExpandState();
    //endregion
}
