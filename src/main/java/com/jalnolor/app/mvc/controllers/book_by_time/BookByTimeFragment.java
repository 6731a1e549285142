/*
 * Shows one cinema's screenings for today as a sectioned list and starts bookings from it.
 * onCreateView builds the view and model from the fragment arguments. It then either re-applies
 * the saved filter to screenings the model restored, or shows a loading cell and asks the model to
 * fetch them. The model answers through ReceivedScreenings or FailedToReceiveScreenings, which
 * rebuild the adapter with movie sections or with a retry message. The chosen filter, sorting
 * availability and a booking held while the login prompt is open live in fields shared by these
 * callbacks, so a declined login can still open the booking.
 */
package com.jalnolor.app.mvc.controllers.book_by_time;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.FilmInformationDialogFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSection;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSectionListener;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.LoadingCellSection;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.MovieHeaderCellSection;
import com.jalnolor.app.mvc.controllers.base.addons_interfaces.LoginConfirmationDialogListener;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.AttributePickerDialogFragment;
import com.jalnolor.app.mvc.controllers.base.webview_activity.WebViewActivity;
import com.jalnolor.app.mvc.controllers.book_by_time.cells.CinemaButtonCellSection;
import com.jalnolor.app.mvc.controllers.book_by_time.cells.CustomLabelCellSection;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorBaseFragment;
import com.jalnolor.app.mvc.controllers.my_yesplanet.MyYesplanetBaseFragment;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Full;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.book_by_time.BookByTimeModel;
import com.jalnolor.app.mvc.model.pages.book_by_time.BookByTimeModelListener;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;
import com.jalnolor.app.mvc.views.base.adapter.cells.FilmDetailsCellViewListener;
import com.jalnolor.app.mvc.views.book_by_time.BookByTimeView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

public class BookByTimeFragment extends BaseFragment
        implements BookByTimeModelListener,
        AttributePickerDialogFragment.AttributeSelectionInterface,
        MovieHeaderCellSection.MovieHeaderCellSectionListener,
        CinemaButtonCellSection.EventListener,
        FilmInformationDialogFragment.Listener,
        CustomMessageCellSectionListener,
        LoginConfirmationDialogListener
{

    /**
     * View wrapper created in onCreateView; it supplies the recycler, scroll-to-top and the root
     * view returned to the framework.
     */
    private BookByTimeViewReceiveActions mvcView;

    /**
     * Built from the arguments bundle with this fragment as listener; holds today's screenings and
     * the movie-code map used when sections are built.
     */
    private BookByTimeModel model;
    /**
     * One adapter for the whole screen; each populate method clears all sections and rebuilds
     * them, starting with the cinema button.
     */
    private SectionedRecyclerViewAdapter screensAdapter;

    private Cinema selectedCinema;
    /**
     * Set on a failed fetch and cleared on success; isSortingAvailable reads it so sorting is not
     * offered over an error message.
     */
    private boolean fetchingScreensHasFailed = false;

    /**
     * Booking held while the login prompt is shown; it is set together with pendingBookingTitle,
     * and both are cleared before the booking is opened on decline.
     */
    private Screen pendingBookingScreen = null;
    private String pendingBookingTitle = null;

    /**
     * The "selectedCinema" key must match the reads in createInitialData and setPreTitleText; the
     * cinema is wrapped with Parceler so it can travel as a Parcelable.
     */
    public static BookByTimeFragment newInstance(Cinema selectedCinema, String preselectedFilter) {
        BookByTimeFragment fragment = new BookByTimeFragment();

        Bundle arguments = new Bundle();
        injectBaseFragmentPropertiesToBundle(arguments, false, preselectedFilter);
        arguments.putParcelable("selectedCinema", Parcels.wrap(selectedCinema));
        fragment.setArguments(arguments);
        return fragment;
    }

    private void createInitialData(Bundle bundle) {
        selectedCinema = Parcels.unwrap(bundle.getParcelable("selectedCinema"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is created even without arguments; in that case nothing else is set up and the
        // returned list stays empty.
        mvcView = new BookByTimeView(inflater, container);
        Bundle bundle = getArguments();
        if (bundle != null) {
            model = new BookByTimeModel(bundle, this);
            populateBaseFragmentProperties(bundle);
            createInitialData(bundle);

            // The adapter is attached before any branch fills it, so the loading cell and restored
            // data appear in the same recycler.
            screensAdapter = new SectionedRecyclerViewAdapter();
            mvcView.ConnectAdapterToRecycler(screensAdapter);

            // Screenings that ReceivedScreenings saved into the arguments come back through the
            // model when the fragment is recreated, and this branch skips the network request.
            if ((model.getAvailableScreensForToday() != null) && (model.getAvailableScreensForToday().size() > 0)) {
                // screenings restored from the bundle, apply the selected filter
                receiveAttributeSelectionFromDialog(selectedFilterPosition, selectedFilter);
            } else {
                // fetch the data from the server...
                populateAdapterForLoading();
                // The result arrives later through ReceivedScreenings or
                // FailedToReceiveScreenings.
                model.requestScreeningsForCinema(selectedCinema.id, selectedCinema.apiSource);
            }
        }
        return mvcView.getRootView();
    }

    /**
     * Rebuilds the list from the given screens; an empty list leaves only the cinema button, with
     * no label or warning.
     */
    private void populateAdapterWithData(List<Screen> screens) {
        // Guarded because it runs from model callbacks and uses getString and getResources, which
        // need an attached fragment.
        if (isAdded()) {
            screensAdapter.removeAllSections();
            screensAdapter.addSection(new CinemaButtonCellSection(selectedCinema.name, this));

            if (screens.size() > 0) {
                screensAdapter.addSection(new CustomLabelCellSection(getString(R.string.whats_now_open_text)));

                // At most one cutoff warning is added, for the screen the helper returns, placed
                // after the heading label.
                Screen cutoffTimeScreen = DateSharedMethods.findScreenWithCutoffTime(screens);
                if (cutoffTimeScreen != null) {
                    screensAdapter.addSection(new CustomLabelCellSection(DateSharedMethods.getCutoffWarningMessageForScreen(getResources(), cutoffTimeScreen.dt), true));
                }
            }

            // One header section per screen; the movie is looked up by the screen's emCode, and a
            // code missing from the map gives null.
            for (Screen screen : screens) {
                screensAdapter.addSection(new MovieHeaderCellSection(screen, model.getMoviesCodeToDetailsMap().get(screen.emCode), getResources().getStringArray(R.array.book_by_time_ordered_attributes), false, this));
            }
            // A full refresh is used because the whole section list has been replaced.
            screensAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown before each fetch, including retries; the cinema button stays so the user can leave
     * while loading.
     */
    private void populateAdapterForLoading() {
        screensAdapter.removeAllSections();
        screensAdapter.addSection(new CinemaButtonCellSection(selectedCinema.name, this));
        screensAdapter.addSection(new LoadingCellSection());
        screensAdapter.notifyDataSetChanged();
    }

    /**
     * The message cell gets a refresh icon and this fragment as listener, so its button reaches
     * onCustomMessageActionButtonTapped, which fetches again.
     */
    private void populateAdapterWithCustomMessage(String errorMessage) {
        screensAdapter.removeAllSections();
        screensAdapter.addSection(new CinemaButtonCellSection(selectedCinema.name, this));
        screensAdapter.addSection(new CustomMessageCellSection(errorMessage, R.drawable.ic_refresh_white,this));
        screensAdapter.notifyDataSetChanged();
    }

    @Override
    public void setPreTitleText() {
        // Reset first so the title is empty when the arguments or the wrapped cinema are absent;
        // otherwise it becomes the cinema name.
        toolbarTitle = "";

        Bundle bundle = getArguments();
        if (bundle != null) {
            Cinema cinemaFromBundle = Parcels.unwrap(bundle.getParcelable("selectedCinema"));
            if (cinemaFromBundle != null) {
                toolbarTitle = cinemaFromBundle.name;
            }
        }
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BACK;
    }

    @Override
    public boolean CallBackPress(boolean previousFragmentWillReplace) {
        return false;
    }

    @Override
    public String GetToolbarTitle() {
        return getString(R.string.homepage_book_tickets_by_time);
    }

    @Override
    public void SortButtonClicked() {
        super.SortButtonClicked();

        // The picker gets the current attribute list and selection; the user's choice comes back
        // through receiveAttributeSelectionFromDialog.
        AttributePickerDialogFragment fragment = AttributePickerDialogFragment.newInstance(availableAttributes, selectedFilter);
        fragment.show(getChildFragmentManager(), "12Attr");
    }

    /**
     * Applies a filter chosen in the picker, restored from the arguments, or carried over by
     * ReceivedScreenings. The base class records the selection first, then the list is rebuilt and
     * scrolled to the top so the new results start at their first item.
     */
    public void receiveAttributeSelectionFromDialog(int attributeIndex, String attributeString) {

        super.receiveAttributeSelectionFromDialog(attributeIndex, attributeString);
        // This attribute string means no filtering: all of today's screenings are shown.
        if (attributeString.equals("AST")) {
            populateAdapterWithData(model.getAvailableScreensForToday());
        } else {
            // Keeps the screens whose attrs contain the chosen attribute, in the model's order; no
            // match leaves only the cinema button.
            List<Screen> filteredScreeningsList = new ArrayList<>();
            for (Screen screen : model.getAvailableScreensForToday()) {
                if (screen.attrs.contains(attributeString)) {
                    filteredScreeningsList.add(screen);
                }
            }

            populateAdapterWithData(filteredScreeningsList);
        }

        mvcView.scrollRecyclerToTop();

    }

    @Override
    public boolean isSortingAvailable() {
        // Sorting is offered only when screenings are loaded and the last fetch did not fail, so a
        // failed retry hides it again.
        return (model.getAvailableScreensForToday() != null)
                && (model.getAvailableScreensForToday().size() > 0) && !fetchingScreensHasFailed;
    }

    /**
     * Success callback from the model. It saves the model state into the arguments so a recreated
     * fragment can skip the fetch, stores the attributes, then re-applies the selected filter.
     */
    public void ReceivedScreenings(final List<Screen> movieScreeningsList, final List<String> receivedAvailableAttributes, final Map<String, Movie> moviesMap) {
        // A load that succeeds, for example after a retry, makes sorting available again.
        fetchingScreensHasFailed = false;
        if (getArguments() != null) {
            model.saveDataToBundle(getArguments());
        }

        // A null attribute list keeps the previous one.
        if (receivedAvailableAttributes != null) {
            availableAttributes = receivedAvailableAttributes;
            addAvailableAttributesToBundle(availableAttributes);
        }

        if (availableAttributes != null) {
            // indexOf gives -1 when the selected filter is not in the new list; a selection
            // missing from the received attributes therefore lands in the unfiltered branch below
            // with position reset to 0.
            selectedFilterPosition = availableAttributes.indexOf(selectedFilter);
        }

        if (selectedFilterPosition > 0) {
            receiveAttributeSelectionFromDialog(selectedFilterPosition, selectedFilter);
        } else {
            // first or unknown filter: show the unfiltered list
            selectedFilterPosition = 0;
            populateAdapterWithData(model.getAvailableScreensForToday());
        }

        // The filter callback and sorting are registered again after every successful load, but
        // not by a detached fragment: it would take the toolbar's controls from the shown screen.
        if (isAdded()) {
            retainActivityInterface().AddFiltersCallbackInterface(this);
            retainActivityInterface().AddSortingCapabilities();
        }
    }

    public void FailedToReceiveScreenings(final int errorMessageStringId) {
        // Set before the message is shown. isSortingAvailable returns false until a load succeeds.
        fetchingScreensHasFailed = true;
        // The failure can arrive after the fragment is detached, when getString has no host.
        if (isAdded()) {
            populateAdapterWithCustomMessage(getString(errorMessageStringId));
        }
    }

    /**
     * Any expand or collapse refreshes the whole adapter so the changed section's rows are
     * redrawn.
     */
    public void cellExpandStateHasChanged(Screen screen) {
        screensAdapter.notifyDataSetChanged();
    }

    /**
     * Called from a time button in a movie section. When the login prompt is needed, the booking
     * waits in the pending fields; otherwise it opens at once.
     */
    public void timeButtonWasTapped(final Screen screen, final String movieTitle) {
        if (isLoginConfirmationDialogNeeded()) {
            // keep the booking so it can resume if the login is declined
            pendingBookingScreen = screen;
            pendingBookingTitle = movieTitle;
            presentLoginConfirmationDialog(this);
        } else {
            spawnBookingIcon(screen, movieTitle);
        }
    }

    /**
     * Fetches the booking URL asynchronously, then pushes a BookingIconFragment with slide and
     * fade animations. A failed fetch is only logged, so the user sees nothing.
     */
    private void spawnBookingIcon(final Screen screen, final String movieTitle) {
        // getActivity() is dereferenced here, so this must run while the fragment is attached to
        // an activity.
        NetworkAppendix.getBookingUrl(getActivity().getApplicationContext(), screen.siteId, screen.screeningId, selectedCinema.apiSource, screen.eventCode)
                .subscribe(
                bookingUrl -> {
                    BookingIconFragment bookingIconFragment = BookingIconFragment.newInstance(bookingUrl, movieTitle, screen.siteId, screen.dt, screen);
                    retainActivityInterface().CommitMainTransaction(bookingIconFragment, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
                },
                error -> Log.d("ERROR", "Error") );
    }

    /**
     * Opens the trailer in the in-app web view, titled with the movie title; the URL comes from
     * the movie's full details.
     */
    public void trailerButtonTapped(final Movie movie) {
        String trailerUrl = movie.getFullInstance().trailerUrl;
        startActivity(WebViewActivity.createIntent(mvcView.getRootView().getContext(), trailerUrl, movie.movieTitle));
    }

    public void moreInfoButtonTapped(final Movie movie, FilmDetailsCellViewListener filmDetailsCellViewListener) {
        // Nothing happens when the movie has no full details.
        Full fullMovie = movie.getFullInstance();
        if (fullMovie != null) {

            // The literal text "null" counts as no trailer, along with null and an empty string.
            boolean hasTrailerUrl = (fullMovie.trailerUrl != null) && !fullMovie.trailerUrl.equals("") && !fullMovie.trailerUrl.equals("null");

            // The image URL and classification label are derived from the movie code and
            // certification code, and the running time is formatted through a string resource.
            FilmInformationDialogFragment fragment = FilmInformationDialogFragment.newInstance(
                    movie,
                    movie.movieTitle,
                    NetworkAppendix.getImageUrl(movie.code),
                    ValuesAppendix.GetClassificationRating(fullMovie.certificationCode),
                    getResources().getString(R.string.movie_running_time_format, fullMovie.duration + ""),
                    movie.releaseDateInFormat,
                    fullMovie.synopsisStr,
                    fullMovie.castStr,
                    fullMovie.director,
                    hasTrailerUrl, false, null);
            fragment.show(getChildFragmentManager(), "awpofkaw");
        }
    }

    @Override
    public void onCinemaButtonTapped() {
        CallBackPress(false);
        // Leaves this screen by popping the back stack, returning to the previous entry.
        getFragmentManager().popBackStack();
    }

    public void onCustomMessageActionButtonTapped() {
        // Retry from the error message: shows the loading cell again and repeats the same request
        // as onCreateView.
        populateAdapterForLoading();
        model.requestScreeningsForCinema(selectedCinema.id, selectedCinema.apiSource);
    }

    @Override
    public void loginConfirmationDialogApproved() {
        // Jalnolor takes precedence when both flags are true. When neither is true, this is
        // handled as a decline, so a pending booking still goes ahead.
        boolean fragmentCommitted = false;

        // Opens whichever account screen the resources enable and logs an approved event only when
        // one was committed; the pending booking fields are left as they are on this path.
        if (getResources().getBoolean(R.bool.my_jalnolor_is_available)) {
            MyJalnolorBaseFragment myJalnolorBaseFragment = MyJalnolorBaseFragment.newInstance(false);
            retainActivityInterface().CommitMainTransactionDefault(myJalnolorBaseFragment);
            fragmentCommitted = true;
        } else if (getResources().getBoolean(R.bool.local_details_is_available)) {
            MyYesplanetBaseFragment myYesplanetBaseFragment = MyYesplanetBaseFragment.newInstance(false);
            retainActivityInterface().CommitMainTransactionDefault(myYesplanetBaseFragment);
            fragmentCommitted = true;
        } else {
            loginConfirmationDialogDenied();
        }

        if (fragmentCommitted) {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(getString(R.string.login_prompt_action_text), getString(R.string.approved_text));
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.login_prompt_text), analyticsBundle);
        }
    }

    @Override
    public void loginConfirmationDialogDenied() {
        // Opens the held booking, if any. The fields are copied and cleared before
        // spawnBookingIcon, so a second decline cannot open the same booking again. With nothing
        // held, nothing happens and no event is logged.
        if ((pendingBookingScreen != null) && (pendingBookingTitle != null)) {
            Screen screen = pendingBookingScreen;
            String movieTitle = pendingBookingTitle;

            pendingBookingScreen = null;
            pendingBookingTitle = null;
            spawnBookingIcon(screen, movieTitle);

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(getString(R.string.login_prompt_action_text), getString(R.string.denied_text));
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.login_prompt_text), analyticsBundle);
        }
    }

}
