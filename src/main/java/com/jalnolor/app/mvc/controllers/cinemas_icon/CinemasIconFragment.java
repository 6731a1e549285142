/*
 * Lists cinemas in a sectioned recycler in one of four modes given by PageType, and sends a tapped
 * cinema to the next screen for that mode. onCreateView creates the model, reads the arguments
 * bundle through createInitialData, and builds the view and adapter. It then shows a saved error
 * message, asks the model for the cinemas showing a film (MOV), or fills the list from the model's
 * cache. Asynchronous answers come back through ReceivedValues or FailedToFetchValues. Page type,
 * tab, movie, error and reminder flags are written back into the arguments bundle, so a recreated
 * view restores the same state. Location permission and last-known location decide whether cinema
 * distances are computed or removed.
 */
package com.jalnolor.app.mvc.controllers.cinemas_icon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.FilmInformationDialogFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSection;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSectionListener;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.LoadingCellSection;
import com.jalnolor.app.mvc.controllers.base.addons_interfaces.UserStatusChangeListener;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.AttributePickerDialogFragment;
import com.jalnolor.app.mvc.controllers.base.tab_shared.SectionedViewReceiveActions;
import com.jalnolor.app.mvc.controllers.base.webview_activity.WebViewActivity;
import com.jalnolor.app.mvc.controllers.book_by_time.BookByTimeFragment;
import com.jalnolor.app.mvc.controllers.cinemas_icon.cells.CinemaCellSection;
import com.jalnolor.app.mvc.controllers.films_icon.FilmsIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.screens.book_by_date.BookByDateFragment;
import com.jalnolor.app.mvc.controllers.screens.screenings_icon.ScreeningsIconFragment;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Full;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.global.prefs.LocationAppendix;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.global.tealium.TealiumData;
import com.jalnolor.app.mvc.model.pages.info_type_model.CinemasIconModel;
import com.jalnolor.app.mvc.model.pages.info_type_model.InfoTypeModelListener;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;
import com.jalnolor.app.mvc.views.base.tab_shared.SectionedControllerInputListener;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.ConfirmationDialog;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.ConfirmationDialogListener;
import com.jalnolor.app.mvc.views.cinemas_icon.CinemasIconView;
import com.common.AttrsType;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * The fragment is the callback target for its view, its model, and the picker, film-info and
 * confirmation dialogs. featuredCinemas holds the list currently shown, and search and filtering
 * start from it.
 */
public class CinemasIconFragment extends BaseFragment implements HomeContainerFragment.ViewPagerUpdateRequest, CinemaCellSection.EventsListener, AttributePickerDialogFragment.AttributeSelectionInterface, SectionedControllerInputListener, UserStatusChangeListener, InfoTypeModelListener, FilmInformationDialogFragment.Listener, CustomMessageCellSectionListener, ConfirmationDialogListener {

    /**
     * Created in onCreateView only when null, so it outlives view recreation for as long as this
     * fragment instance lives. createInitialData needs it to be set already.
     */
    private CinemasIconModel model;
    public static boolean shouldUpdateCinemaOnAppear = false;
    /**
     * Overwritten from the "pageTypeId" argument in createInitialData. REG is also the value used
     * when that argument is missing.
     */
    public PageType pageType = PageType.REG;
    /**
     * Ids are stored in the bundle under "pageTypeId" and mapped back by buildFromTag. An unknown
     * id such as 7 falls back to REG.
     */
    public enum PageType {
        REG(0),
        MOV(1),
        BYDATE(2),
        BYTIME(3);

        private final int id;
        PageType(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        public static PageType buildFromTag(int id) {
            switch (id) {
                case 0:
                    return REG;
                case 1:
                    return MOV;
                case 2:
                    return BYDATE;
                case 3:
                    return BYTIME;
                default:
                    return REG;
            }
        }
    }

    /**
     * The arguments bundle is the only input onCreateView reads, so everything the page needs is
     * put there. The movie is only dereferenced for MOV pages.
     */
    public static CinemasIconFragment newInstance(PageType p, boolean isEmbeddedFragment, String preselectedFilter, Movie movie) {
        CinemasIconFragment f = new CinemasIconFragment();
        Bundle bundle = new Bundle();

        BaseFragment.injectBaseFragmentPropertiesToBundle(bundle, isEmbeddedFragment, preselectedFilter);
        bundle.putInt("pageTypeId", p.getId());
        bundle.putParcelable("selectedMovie", Parcels.wrap(movie));

        f.setArguments(bundle);
        return f;
    }

    /**
     * These keys keep a failed fetch in the arguments, so a recreated view shows the same message
     * without requesting again.
     */
    private final static String ERROR_MESSAGE_RESOURCE_BUNDLE_KEY = "error_message_resource";
    private final static String IS_EMPTY_ARRAY_FOR_FILM_ERROR_BUNDLE_KEY = "is_empty_array_for_film_error";
    private final static String IS_FILM_REMAINDER_EXISTS_BUNDLE_KEY = "is_film_remainder_exists";
    public Movie selectedMovie;
    private SectionedRecyclerViewAdapter cinemasAdapter;
    private List<Cinema> featuredCinemas;
    private List<String> showingInAttributesArray;
    /**
     * -1 means no error. onCreateView shows the message only for values >= 0.
     */
    private int errorMessageResource = -1;
    /**
     * Stays null until createInitialData resolves the tab from the arguments or from the favorite
     * count.
     */
    private CinemasIconModel.SubMenuState menuState = null;
    /**
     * Keeps the first onTabSelected call, made when the tabs are set up, out of the action log. It
     * is reset on every createInitialData and cleared after the first tab callback.
     */
    private boolean firstTabAutoSelectionShouldIgnoreTealium = true;
    private boolean isEmptyArrayForFilmError = false;
    private boolean isSelectedFilmHasRemainder = false;

    /**
     * Must run after the model exists, because it reads the favorite count. When no tab was saved,
     * the code picks FAVORITE if any favorite exists and NEAR otherwise. It writes that choice
     * back, so later recreations keep the same tab.
     */
    private void createInitialData(Bundle bundle) {
        int pageIntId = bundle.getInt("pageTypeId", -1);
        pageType = pageIntId >= 0 ? PageType.buildFromTag(pageIntId) : PageType.REG;

        int menuIntId = bundle.getInt("selectedMenuId", -1);
        if (menuIntId >= 0) {
            menuState = CinemasIconModel.SubMenuState.BuildFromTag(menuIntId);
        } else {
            boolean hasFavorites = model.getFavoriteCount() > 0;
            if (hasFavorites) {
                menuState = CinemasIconModel.SubMenuState.FAVORITE;
            } else {
                menuState = CinemasIconModel.SubMenuState.NEAR;
            }
            bundle.putInt("selectedMenuId", menuState.position);
        }

        selectedMovie = Parcels.unwrap(bundle.getParcelable("selectedMovie"));

        errorMessageResource = bundle.getInt(ERROR_MESSAGE_RESOURCE_BUNDLE_KEY, -1);
        isEmptyArrayForFilmError = bundle.getBoolean(IS_EMPTY_ARRAY_FOR_FILM_ERROR_BUNDLE_KEY, false);
        isSelectedFilmHasRemainder = bundle.getBoolean(IS_FILM_REMAINDER_EXISTS_BUNDLE_KEY, false);

        // MOV pages dereference selectedMovie, so they require a movie in the arguments. The
        // attribute list is built only once per fragment instance.
        if (pageType == PageType.MOV) {
            if (showingInAttributesArray == null) {
                showingInAttributesArray = model.organizeAndCutAttributesToShowingInList(selectedMovie.initialAttrs);
            }

            // Replace DUB with 2D when there is no 2D entry or DUB is the only attribute
            int dubIndex = showingInAttributesArray.indexOf("DUB");
            // For example, [DUB, 3D] becomes [2D, 3D], keeping the position. [2D, DUB] has both
            // entries and more than one item, so it stays unchanged. && binds tighter than ||.
            int twoDIndex = showingInAttributesArray.indexOf("2D");
            if (dubIndex != -1 && twoDIndex == -1 || dubIndex != -1 && showingInAttributesArray.size() == 1) {
                showingInAttributesArray.remove(dubIndex);
                showingInAttributesArray.add(dubIndex, "2D");
            }

            // The full details are fetched once and stored back into the bundle, so a later
            // recreation unwraps a movie that already carries them.
            if (selectedMovie.getFullInstance() == null) {
                selectedMovie.setFullInstance(model.getSelectedMovieFullInstance(selectedMovie));
                bundle.putParcelable("selectedMovie", Parcels.wrap(selectedMovie));
            }
        }

        firstTabAutoSelectionShouldIgnoreTealium = true;
    }

    private SectionedViewReceiveActions mvcView;

    /**
     * Without arguments nothing is built, and whatever mvcView already holds is returned, which is
     * null on a first creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (model == null) {
                model = new CinemasIconModel(bundle, this);
            }
            populateBaseFragmentProperties(bundle);

            createInitialData(bundle);

            mvcView = new CinemasIconView(inflater, container, this, pageType, selectedMovie, showingInAttributesArray, menuState, isEmbeddedInContainer);
            cinemasAdapter = new SectionedRecyclerViewAdapter();
            mvcView.ConnectAdapterToRecycler(cinemasAdapter);

            // Distances are computed here only when a location is already known and the global
            // flag says they are not up to date yet.
            if (LocationAppendix.isLocationAvailable && !LocationAppendix.updatedDistances) {
                model.updateCinemasDistances();
            }

            // A saved error takes precedence over any data, so the message survives recreation
            // until ReceivedValues clears it.
            if (errorMessageResource >= 0) {
                populateAdapterWithMessage(errorMessageResource, isEmptyArrayForFilmError);
            } else {
                switch (pageType) {
                    case MOV:
                        // A null list means this instance has not received cinemas yet. The tabs
                        // stay hidden and search is removed until ReceivedValues turns them back
                        // on.
                        if (featuredCinemas == null) {
                            mvcView.ToggleTabLayout(false);
                            model.requestCinemasForMovie(selectedMovie.code, menuState, selectedMovie.apiSource);
                            populateAdapterWithLoadingAnimation();
                            retainActivityInterface().RemoveSearchCapabilities();
                            mvcView.ToggleTabLayout(false);
                        } else {
                            // A non-null list means this instance already received data before its
                            // view was recreated. The list is read again from the model's cache
                            // with the current tab and filter.
                            fetchCinemasFromCacheAndPopulateAdapter();
                        }
                        break;
                    default:
                        fetchCinemasFromCacheAndPopulateAdapter();
                        mvcView.ToggleTabLayout(true);
                        // The filter choices are built once from the AZ-sorted cache and stored in
                        // the bundle, so they are not rebuilt after recreation.
                        if (availableAttributes == null) {
                            availableAttributes = model.buildAvailableAttributes(model.getCinemasWithSorting(CinemasIconModel.SubMenuState.AZ));
                            addAvailableAttributesToBundle(availableAttributes);
                        }
                        break;
                }
            }

            // The location setup runs only while the global first-time flag is set, and never on
            // the home (REG) page.
            if (LocationAppendix.firstTime) {
                if (pageType != PageType.REG) {
                    setUpLocation();
                }
            }
        }

        return mvcView != null  ? mvcView.getRootView() : null;
    }


    /**
     * Works out the type from the arguments directly instead of the pageType field. Only a MOV
     * page with a movie sets a title; every other case leaves it empty.
     */
    @Override
    public void setPreTitleText() {
        toolbarTitle = "";

        Bundle bundle = getArguments();
        if (bundle != null) {
            int pageId = bundle.getInt("pageTypeId", -1);
            PageType type = pageId >= 0 ? PageType.buildFromTag(pageId) : PageType.REG;

            switch (type) {
                case MOV:
                    Movie movie = Parcels.unwrap(getArguments().getParcelable("selectedMovie"));
                    if (movie != null) {
                        toolbarTitle =  movie.movieTitle;
                    }
                    break;
            }
        }
    }


    /**
     * Each page type opens a different next screen for the tapped cinema, and each one passes the
     * current selectedFilter along.
     */
    @Override
    public void cinemaItemClicked(Cinema cinema) {
        switch (pageType) {
            case REG:
                FilmsIconFragment filmsScreen = FilmsIconFragment.newInstance(MovieSQLHandler.MenuType.now_booking, selectedFilter, cinema.name, getString(R.string.cinema_info_show), cinema.url, false, false, cinema);
                retainActivityInterface().CommitMainTransactionDefault(filmsScreen);
                break;
            case MOV:
                ScreeningsIconFragment screeningScreen = ScreeningsIconFragment.newInstance(cinema, selectedMovie.code, selectedFilter);
                retainActivityInterface().CommitMainTransactionDefault(screeningScreen);
                break;
            case BYDATE:
                BookByDateFragment bookByDateScreen = BookByDateFragment.newInstance(cinema, "", selectedFilter);
                retainActivityInterface().CommitMainTransactionDefault(bookByDateScreen);
                break;
            case BYTIME:
                BookByTimeFragment bookByTimeScreen = BookByTimeFragment.newInstance(cinema, selectedFilter);
                retainActivityInterface().CommitMainTransactionDefault(bookByTimeScreen);
                break;
        }
    }

    /**
     * The model returns the updated list. On the Favorites tab the list is rebuilt from the cache
     * so an unfavorited cinema drops out, and any search is cancelled because its results would be
     * stale.
     */
    @Override
    public void toggleFavoriteInAdapterList(Cinema cinema, int favorite) {
        featuredCinemas = model.toggleFavoriteInAdapterList(featuredCinemas, cinema, favorite);

        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.cinema_in_fav_text), cinema.name);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.favourite_clicked_text) , bundle);

        if (menuState == CinemasIconModel.SubMenuState.FAVORITE) {
            fetchCinemasFromCacheAndPopulateAdapter();
            retainActivityInterface().CancelSearch();
        }
    }

    /**
     * Always returns false. Filtering reads featuredCinemas without changing it, so clearing the
     * query restores the full list. Before the first data arrives (null list), queries are
     * ignored.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (featuredCinemas == null) {
            return false;
        }

        List<Cinema> filteredModelList = new ArrayList<Cinema>();

        if (query.equals("")) {
            filteredModelList.addAll(featuredCinemas);
            populateAdapterWithCinemas(filteredModelList);
            return false;
        }

        // Only queries of three or more characters are logged, so single keystrokes do not each
        // create an analytics event.
        if (query.length() >= 3) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
            if (selectedMovie != null) {
                bundle.putString(getString(R.string.film_title_text), selectedMovie.movieTitle);
            }
            ((AppContainerActivity) getActivity()).mFirebaseAnalytics.logEvent(getString(R.string.search_for_cinemas_text), bundle);
        }

        for (int i = 0; i < featuredCinemas.size() && i > -1; i++) {
            Cinema cinema = featuredCinemas.get(i);
            // The match is a case-insensitive substring test, so "park" matches "Central Park".
            // Null entries are skipped.
            if (cinema != null && cinema.name.toLowerCase().contains(query.toLowerCase())) {
                filteredModelList.add(cinema);
            }
        }

        populateAdapterWithCinemas(filteredModelList);
        mvcView.scrollRecyclerToTop();
        return false;
    }

    /**
     * The tab position is saved to the arguments and mapped to a SubMenuState. If the adapter does
     * not exist yet, only that state is updated and the list is not redrawn.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (getArguments() != null) {
            getArguments().putInt("selectedMenuId", tab.getPosition());
        }
        menuState = CinemasIconModel.SubMenuState.BuildFromTag(tab.getPosition());
        if (cinemasAdapter != null) {
            if (!firstTabAutoSelectionShouldIgnoreTealium) {
                TealiumData.AppendAction("Cinemas icon > " + menuState.toString());
            }
            fetchCinemasFromCacheAndPopulateAdapter();
            retainActivityInterface().CancelSearch();
            mvcView.scrollRecyclerToTop();
        }
        firstTabAutoSelectionShouldIgnoreTealium = false;
    }

    /**
     * The synopsis and read-more taps open the details dialog only when the movie carries full
     * details.
     */
    @Override
    public void onNestedSubViewClick(View view) {
        switch (view.getId()) {
            case R.id.movie_trailer_button:
                trailerButtonTapped(selectedMovie);
                break;
            case R.id.short_synopsis:
            case R.id.read_more_button:
                if (selectedMovie != null && selectedMovie.getFullInstance() != null) {
                    Full full = selectedMovie.getFullInstance();
                    // The trailer button is enabled only when trailerUrl is non-null, non-empty
                    // and not the literal text "null".
                    boolean shouldEnableTrailerButton = full.trailerUrl != null && !full.trailerUrl.equals("")
                            && !full.trailerUrl.equals("null");
                    FilmInformationDialogFragment dialogFragmentDetails = FilmInformationDialogFragment.newInstance(selectedMovie, selectedMovie.movieTitle, NetworkAppendix.getImageUrl(selectedMovie.code),
                            ValuesAppendix.GetClassificationRating(full.certificationCode), getResources().getString(R.string.movie_running_time_format, full.duration + ""),
                            selectedMovie.releaseDateInFormat, full.synopsisStr, full.castStr, full.director, shouldEnableTrailerButton, false, null);
                    dialogFragmentDetails.show(getChildFragmentManager(), "awpofkaw");
                }
                break;
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus as soon as the list scrolls.
     */
    @Override
    public void onRecyclerViewScroll() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The steps run in order: sort for the current tab, add cached attributes on MOV pages, then
     * filter when an attribute is selected. The result replaces featuredCinemas, which search then
     * uses as its source. A position of 0 or below, including -1 from a failed indexOf, applies no
     * filter.
     */
    private void fetchCinemasFromCacheAndPopulateAdapter() {
        featuredCinemas = model.getCinemasWithSorting(menuState);

        if (pageType == PageType.MOV) {
            featuredCinemas = model.injectCachedAttributesIntoList(featuredCinemas);
        }

        if (selectedFilterPosition > 0) {
            super.receiveAttributeSelectionFromDialog(selectedFilterPosition, this.selectedFilter);
            featuredCinemas = model.filterCinemasBasedOnSelectedAttribute(featuredCinemas, this.selectedFilter);
        }

        populateAdapterWithCinemas(featuredCinemas);
    }

    /**
     * Does nothing when the fragment is not attached, so late model callbacks do not touch
     * resources. Each cinema becomes its own section, with its distance formatted from resources.
     */
    private void populateAdapterWithCinemas(List<Cinema> cinemas) {
        if (isAdded()) {
            cinemasAdapter.removeAllSections();
            for (Cinema item : cinemas) {
                cinemasAdapter.addSection(new CinemaCellSection(item, LocationAppendix.isLocationAvailable, item.getDistanceInFormat(getResources()),this));
            }
            cinemasAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list with one message cell and hides the tabs. For the empty-for-film case, an
     * add or remove reminder hint is appended on a new line. getString throws
     * IllegalStateException when the fragment is detached, and the message is then skipped.
     */
    private void populateAdapterWithMessage(int messageRes, boolean shouldDisplayFilmRemainderButton) {
        try {
            mvcView.ToggleTabLayout(false);
            cinemasAdapter.removeAllSections();
            String reminderHint = !shouldDisplayFilmRemainderButton ? "" : "\n" + getString(isSelectedFilmHasRemainder ? R.string.film_reminder_remove_hint : R.string.film_reminder_add_hint);
            cinemasAdapter.addSection(new CustomMessageCellSection(getString(messageRes) + reminderHint, R.drawable.ic_refresh_white, this));
            cinemasAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {}
    }

    /**
     * Replaces all sections with a single loading cell. It is skipped when the fragment is not
     * attached.
     */
    private void populateAdapterWithLoadingAnimation() {
        if (isAdded()) {
            cinemasAdapter.removeAllSections();
            cinemasAdapter.addSection(new LoadingCellSection());
            cinemasAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With shouldFetch the list is rebuilt from the cache first. The adapter is then refilled with
     * the current featuredCinemas.
     */
    @Override
    public void updateFragmentData(boolean shouldFetch) {
        if (shouldFetch) {
            fetchCinemasFromCacheAndPopulateAdapter();
        }
        if (cinemasAdapter != null) {
            populateAdapterWithCinemas(featuredCinemas);
        }
    }

    @Override
    public void UserHasLoggedOut() {
        updateFragmentData(true);
    }

    @Override
    public void SortButtonClicked() {
        // Opens the picker with the current filter choices and the current selection.
        AttributePickerDialogFragment.newInstance(availableAttributes, selectedFilter).show(getChildFragmentManager(), "12Attr");
    }

    @Override
    public void receiveAttributeSelectionFromDialog(int position, String attribute) {
        // The base call runs before the refetch below, which reads selectedFilterPosition and
        // selectedFilter.
        super.receiveAttributeSelectionFromDialog(position, attribute);

        Bundle bundle = new Bundle();
        AttrsType attrsType = AttrsType.BuildFromShared(attribute);
        // Logged only when attached and when the attribute maps to an AttrsType. The location
        // label is "Film" whenever a movie is set.
        if (isAdded() && attrsType != null) {
            bundle.putString(getString(R.string.filter_value_text), attrsType.value);
            if (selectedMovie == null) {
                bundle.putString(getString(R.string.filter_location_text), "Cinemas");
            } else {
                bundle.putString(getString(R.string.filter_location_text), "Film");
            }
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.filter_selected_text), bundle);
        }

        fetchCinemasFromCacheAndPopulateAdapter();
    }

    @Override
    public boolean CallBackPress(boolean shouldOverrideBackPress) {
        // Never consumes the back press.
        return false;
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        // An embedded page shows the burger menu; a pushed page shows back.
        return isEmbeddedInContainer ? AppContainerActivity.MenuTopLeftButtonType.BURGER : AppContainerActivity.MenuTopLeftButtonType.BACK;
    }

    @Override
    public String GetToolbarTitle() {
        // REG shows no title, MOV shows the film title, and BYDATE and BYTIME share the
        // choose-cinema string.
        switch (pageType) {
            case REG:
                return "";
            case MOV:
                return selectedMovie.movieTitle;
            default:
                return getString(R.string.daily_choose_cinema);
        }
    }

    @Override
    public boolean isSearchAvailable() {
        return isFilterActionsAvailable();
    }

    @Override
    public boolean isSortingAvailable() {
        return isFilterActionsAvailable();
    }

    /**
     * With no list yet, search and sort are off. On MOV pages they need at least one cinema. Other
     * types return true even for an empty list, so REG with [] still allows them.
     */
    private boolean isFilterActionsAvailable() {
        if (featuredCinemas != null) {
            switch (pageType) {
                case MOV:
                    return featuredCinemas.size() > 0;
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public LinkedToActivity.searchType GetSearchType() {
        return LinkedToActivity.searchType.CINEMAS;
    }

    @Override
    public boolean IsPartOfHomePage() {
        // Only the REG mode counts as part of the home page.
        return pageType.equals(PageType.REG);
    }


    /**
     * Redraws only when the adapter exists and at least one cinema is listed. A null or empty list
     * is left as it is.
     */
    private void SetListWithLocation() {
        if (cinemasAdapter != null) {
            if (featuredCinemas != null) {
                if (featuredCinemas.size() > 0) {
                    fetchCinemasFromCacheAndPopulateAdapter();
                }
            }
        }
    }

    public void setUpLocation() {
        // The permission status is stored globally, so the shared location state reflects the
        // latest check.
        LocationAppendix.PERMISSION_TO_FINE_LOCATION_STATUS = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (LocationAppendix.PERMISSION_TO_FINE_LOCATION_STATUS == PackageManager.PERMISSION_DENIED) {
            {
                // The permission is requested only once, and only on API 23+ where runtime
                // permissions exist. firstTime is cleared either way, so later denials just drop
                // distances.
                if (LocationAppendix.firstTime) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        requestPermissions(
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                13);
                    }
                    LocationAppendix.firstTime = false;
                } else {
                    model.removeCinemasDistances();
                }
            }
        } else if (LocationAppendix.PERMISSION_TO_FINE_LOCATION_STATUS == PackageManager.PERMISSION_GRANTED) {
            {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // The network provider's last location is tried first, then GPS. If neither has
                // one, distances are removed and the list is redrawn without them.
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                LocationAppendix.firstTime = false;
                if (location != null) {
                    LocationAppendix.instantiateValidLocation(location.getLongitude(), location.getLatitude());
                    if (LocationAppendix.isLocationAvailable) {
                        if (!LocationAppendix.updatedDistances) {
                            model.updateCinemasDistances();
                        }
                        SetListWithLocation();
                    }
                } else {

                    Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        LocationAppendix.instantiateValidLocation(gpsLocation.getLongitude(), gpsLocation.getLatitude());
                        if (LocationAppendix.isLocationAvailable) {
                            if (!LocationAppendix.updatedDistances) {
                                model.updateCinemasDistances();
                            }
                            SetListWithLocation();
                        }
                    } else {
                        model.removeCinemasDistances();
                        SetListWithLocation();
                    }
                }
            }
        }
    }

    /**
     * requestCode and grantResults are not used; the permission is checked again directly. When
     * granted, setUpLocation runs again and now takes its granted branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationAppendix.firstTime = false;
        if  (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            LocationAppendix.isLocationAvailable = true;
            setUpLocation();
        } else if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            LocationAppendix.isLocationAvailable = false;
        }
    }



    @Override
    public <T extends InfoTypeMethods> void ReceivedValues(List<T> receivedValues, List<String> attributes) {
        // The model writes its received data into the arguments, so a recreated view can fill from
        // them.
        model.saveDataToBundle(getArguments());
        // The list has loaded, so a recreated view shows it instead of an earlier error.
        getArguments().remove(ERROR_MESSAGE_RESOURCE_BUNDLE_KEY);

        // New attributes replace the filter choices. The selected position is then recomputed: a
        // filter missing from the new list gives -1, which fetchCinemasFromCacheAndPopulateAdapter
        // treats as no filter.
        if (attributes != null) {
            availableAttributes = attributes;
            addAvailableAttributesToBundle(availableAttributes);
        }

        if (availableAttributes != null) {
            selectedFilterPosition = availableAttributes.indexOf(selectedFilter);
        }

        // If the Favorites tab would be empty after filtering, the page switches to NEAR in the
        // state, the arguments and the view. A selectedFilter of "AST" skips filtering in this
        // check.
        if (menuState == CinemasIconModel.SubMenuState.FAVORITE) {
            List<Cinema> favorites = model.getCinemasWithSorting(CinemasIconModel.SubMenuState.FAVORITE);
            List<Cinema> filteredFavorites = !selectedFilter.equals("AST") ? model.filterCinemasBasedOnSelectedAttribute(favorites, selectedFilter) : favorites;
            if (filteredFavorites.size() == 0) {
                menuState = CinemasIconModel.SubMenuState.NEAR;
                getArguments().putInt("selectedMenuId", menuState.position);
                mvcView.setSelectedTabIndex(menuState.position);
            }
        }

        // After the list is shown, search, sorting and tabs come back, reversing what onCreateView
        // turned off while loading.
        fetchCinemasFromCacheAndPopulateAdapter();
        retainActivityInterface().AddSearchCapabilities(LinkedToActivity.searchType.CINEMAS);
        retainActivityInterface().AddSortingCapabilities();
        mvcView.ToggleTabLayout(true);
    }

    @Override
    public void FailedToFetchValues(int errorMessage, boolean shouldDisplayFilmRemainderButton) {
        // The error is saved to the arguments. The reminder state is asked for only when the error
        // means no cinema shows the film. The message is shown even when there are no arguments.
        if (getArguments() != null) {
            getArguments().putInt(ERROR_MESSAGE_RESOURCE_BUNDLE_KEY, errorMessage);

            isEmptyArrayForFilmError = shouldDisplayFilmRemainderButton;
            getArguments().putBoolean(IS_EMPTY_ARRAY_FOR_FILM_ERROR_BUNDLE_KEY, isEmptyArrayForFilmError);

            if (isEmptyArrayForFilmError) {
                isSelectedFilmHasRemainder = model.isSelectedFilmHasRemainder(selectedMovie);
                getArguments().putBoolean(IS_FILM_REMAINDER_EXISTS_BUNDLE_KEY, isSelectedFilmHasRemainder);
            }
        }
        populateAdapterWithMessage(errorMessage, shouldDisplayFilmRemainderButton);
    }

    @Override
    public void trailerButtonTapped(Movie movie) {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.film_title_text), movie.movieTitle);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.trailer_clicked_text), bundle);

        TealiumData.AppendAction("trailer");
        String url = movie.getFullInstance().trailerUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        Intent webViewIntent = WebViewActivity.createIntent(mvcView.getRootView().getContext(), url, movie.movieTitle);
        startActivity(webViewIntent);
    }

    /**
     * Retry from the message cell: show the loading cell, then request again with the current tab.
     * When no cinema shows the film, the cell asks to add or remove its reminder instead.
     */
    @Override
    public void onCustomMessageActionButtonTapped() {
        // The dialog tag records which action was offered, so confirmationGranted can dispatch on
        // it.
        if (isEmptyArrayForFilmError) {
            ConfirmationDialog.newInstance(getString(R.string.film_reminder_title), getString(isSelectedFilmHasRemainder ? R.string.film_reminder_remove_message : R.string.film_reminder_add_message), getString(R.string.film_reminder_yes), getString(R.string.film_reminder_no))
                    .show(getChildFragmentManager(), isSelectedFilmHasRemainder ? "remove_dialog" : "add_dialog");
            return;
        }
        // Retries with the tab that is currently selected.
        populateAdapterWithLoadingAnimation();
        model.requestCinemasForMovie(selectedMovie.code, menuState, selectedMovie.apiSource);
    }

    @Override
    public void confirmationGranted(String tag) {
        switch (tag) {
            case "remove_dialog":
                model.removeFilmRemainder(selectedMovie);
                break;
            case "add_dialog":
                model.addFilmRemainder(selectedMovie);
                break;
        }

        // The reminder state is read back from the model rather than flipped locally. The message
        // is then redrawn with the no-cinemas text and the matching add or remove hint.
        isSelectedFilmHasRemainder = model.isSelectedFilmHasRemainder(selectedMovie);
        getArguments().putBoolean(IS_FILM_REMAINDER_EXISTS_BUNDLE_KEY, isSelectedFilmHasRemainder);
        populateAdapterWithMessage(R.string.cinema_error_no_cinemas_found, true);
    }

    /**
     * Declining leaves the message and the reminder unchanged.
     */
    @Override
    public void confirmationDenied(String tag) {

    }
}
