/*
 * Shows a list of films in a sectioned recycler, either from the model straight away or, when a
 * cinema is passed in, from an asynchronous fetch that shows a loading cell until ReceivedValues
 * or FailedToFetchValues is called. newInstance packs the launch options into the arguments
 * Bundle, and createInitialData reads them back in both onCreateView and setPreTitleText. Tab
 * changes, the attribute dialog, search text and pager updates all rebuild featuredMovies through
 * buildFilmsDataBasedOnSubMenu and redraw through populateAdapterWithFilms. That redraw waits
 * until the root view has a measured size. Tapping a film opens the cinemas for that film, or its
 * screenings at the selected cinema.
 */
package com.jalnolor.app.mvc.controllers.films_icon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSection;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.LoadingCellSection;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.AttributePickerDialogFragment;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.films_icon.cells.FilmCellFixedState;
import com.jalnolor.app.mvc.controllers.films_icon.cells.FilmCellSection;
import com.jalnolor.app.mvc.controllers.films_icon.cells.FilmCellSectionListener;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.screens.screenings_icon.ScreeningsIconFragment;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.global.tealium.TealiumData;
import com.jalnolor.app.mvc.model.pages.info_type_model.FilmsIconModel;
import com.jalnolor.app.mvc.model.pages.info_type_model.InfoTypeModelListener;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;
import com.jalnolor.app.mvc.views.base.tab_shared.SectionedControllerInputListener;
import com.jalnolor.app.mvc.views.films_icon.FilmsIconView;
import com.common.AttrsType;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class FilmsIconFragment extends BaseFragment implements AttributePickerDialogFragment.AttributeSelectionInterface, SectionedControllerInputListener, InfoTypeModelListener, FilmCellSectionListener, HomeContainerFragment.ViewPagerUpdateRequest {

    /**
     * Created only once in onCreateView, so a rebuilt view keeps the same model and its data.
     */
    private FilmsIconModel model;
    private SectionedRecyclerViewAdapter moviesAdapter;
    private FilmsIconViewMethods mvcView;
    private Cinema selectedCinema;
    /**
     * The sorted and attribute-filtered list currently backing the adapter. Search results are
     * built from it but never stored in it, so clearing the search restores it. Null or empty
     * means it must be loaded again.
     */
    private List<Movie> featuredMovies;
    private String moreInformationLabel, moreInformationUrl;
    private boolean isInformationLabelAvailable;
    private boolean isStaticFilter;
    /**
     * When true and a cinema is selected, buildFilmsDataBasedOnSubMenu keeps the current list, and
     * search and sorting are reported as unavailable.
     */
    private boolean dataIsNotAvailable = false;
    private MovieSQLHandler.MenuType filmsTypeOption = MovieSQLHandler.MenuType.now_booking;
    private FilmsIconModel.SubMenuState menuState = FilmsIconModel.SubMenuState.TOP;

    /**
     * Everything is stored in the arguments rather than in fields, so the same values are read
     * back when the view is recreated.
     */
    public static FilmsIconFragment newInstance(MovieSQLHandler.MenuType type, String preselectedFilter,
                                                String title, String moreInformationLabel, String moreInformationUrl,
                                                boolean isStaticFilter, boolean shouldEmbedInContainer,
                                                Cinema selectedCinema) {
        FilmsIconFragment fragment = new FilmsIconFragment();
        Bundle parms = createBundle(type, preselectedFilter, title, moreInformationLabel, moreInformationUrl,
                isStaticFilter, shouldEmbedInContainer, selectedCinema);
        fragment.setArguments(parms);
        return fragment;
    }

    private static Bundle createBundle(MovieSQLHandler.MenuType type, String preselectedFilter, String title,
                                      String moreInformationLabel, String moreInformationUrl,
                                      boolean isStaticFilter, boolean shouldEmbedInContainer,
                                       Cinema selectedCinema) {
        Bundle parms = new Bundle();
        injectBaseFragmentPropertiesToBundle(parms, shouldEmbedInContainer, preselectedFilter);
        // Stored as an id; createInitialData falls back to -1 when the key is missing and turns
        // any id of 0 or more back into a MenuType with BuildFromTag.
        parms.putInt("filmsTypeOption", type.getId() );
        parms.putString("title", title );
        parms.putString("moreInformationLabel", moreInformationLabel );
        parms.putString("moreInformationUrl", moreInformationUrl );
        // Derived from the label alone, so a URL without a label never makes the view show the
        // information row.
        parms.putBoolean("isInformationLabelAvailable", moreInformationLabel != null );
        parms.putBoolean("isStaticFilter", isStaticFilter );
        parms.putParcelable("selectedCinema", Parcels.wrap(selectedCinema) );
        return parms;
    }

    private void createInitialData(Bundle parms) {
        int intTypeValue = parms.getInt("filmsTypeOption", -1);
        filmsTypeOption = intTypeValue > -1 ? MovieSQLHandler.MenuType.BuildFromTag(intTypeValue) : MovieSQLHandler.MenuType.now_booking;
        // createBundle never writes "menuState"; only onTabSelected does. A first launch therefore
        // reads -1 and starts at TOP, while a recreated view returns to the last tab.
        int subMenuState = parms.getInt("menuState", -1);
        menuState = subMenuState > -1 ? FilmsIconModel.SubMenuState.BuildFromTag(subMenuState) : FilmsIconModel.SubMenuState.TOP;
        toolbarTitle = parms.getString("title", "");
        moreInformationLabel = parms.getString("moreInformationLabel");
        moreInformationUrl = parms.getString("moreInformationUrl");
        isInformationLabelAvailable = parms.getBoolean("isInformationLabelAvailable");
        isStaticFilter = parms.getBoolean("isStaticFilter");
        selectedCinema = Parcels.unwrap(parms.getParcelable("selectedCinema") );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments nothing is built and null is returned as the view.
        Bundle parms = getArguments();
        if ( parms != null ) {
            if ( model == null )
                model = new FilmsIconModel(parms, this);

            // Fills the inherited properties from the same arguments before the view is built and
            // before selectedFilter is looked up below.
            populateBaseFragmentProperties(parms);

            createInitialData(parms);

            mvcView = new FilmsIconView(inflater, container, isInformationLabelAvailable, menuState, this, isEmbeddedInContainer);

            if ( moreInformationLabel != null )
                mvcView.setMoreInformationLabel(moreInformationLabel);

            moviesAdapter = new SectionedRecyclerViewAdapter();
            mvcView.ConnectAdapterToRecycler(moviesAdapter);

            // Cinema path. If films were already loaded before the view was recreated, they are
            // drawn again. Otherwise the tabs are hidden, a single loading cell is shown and a
            // fetch is requested, which ends in ReceivedValues or FailedToFetchValues.
            if ( selectedCinema != null ) {
                if (featuredMovies != null && featuredMovies.size() != 0)
                    populateAdapterWithFilms( featuredMovies );
                else {
                    mvcView.ToggleTabLayout(false);
                    mvcView.ChangeRecyclerLayoutManager(1);
                    populateAdapterWithLoadingAnimation();
                    model.requestFilmsForCinema(selectedCinema.id, menuState, filmsTypeOption);
                }
            }
            else {
                // No-cinema path. Films and their attributes are loaded synchronously. indexOf
                // returns -1 when selectedFilter is not among the attributes, so the list is
                // dropped and the message branch below is taken. If availableAttributes is null,
                // the inherited position is left unchanged.
                if ( featuredMovies == null || featuredMovies.size() == 0 ) {
                    featuredMovies = model.getFilmsWithSorting(menuState, filmsTypeOption);
                    availableAttributes = model.buildAvailableAttributes(featuredMovies);
                    if ( availableAttributes != null )
                        selectedFilterPosition = availableAttributes.indexOf(selectedFilter);

                    if (selectedFilterPosition >= 0)
                        applyFilterOnDataIfNeeded();
                    else
                        featuredMovies = null;

                    addAvailableAttributesToBundle(availableAttributes);
                }

                // Also used when featuredMovies was kept from an earlier view. A position of -1
                // hides the tabs, removes search and sort, and shows the "no movies found" cell.
                if (selectedFilterPosition >= 0)
                    populateAdapterWithFilms( featuredMovies );
                else {
                    mvcView.ToggleTabLayout( false );
                    retainActivityInterface().RemoveSearchCapabilities();
                    retainActivityInterface().RemoveSortingCapabilities();
                    populateAdapterWithCustomMessage( getString(R.string.movie_no_movies_found) );
                }
            }
        }
        return mvcView != null ? mvcView.getRootView() : null;
    }

    @Override
    public void setPreTitleText() {
        Bundle parms = getArguments();
        if ( parms != null )
            createInitialData( parms );
    }

    /* Waits for the root view to be measured before building the film cells */
    private void populateAdapterWithFilms( final List<Movie> films ) {
        // If the root has no width yet, a one-shot layout listener retries after layout. If the
        // width is still 0 at that point, it shows an error cell instead of waiting again.
        // Otherwise each film gets its own section sized from the root's measured height and
        // width. An empty list leaves the adapter with no sections.
        final View rootView = mvcView.getRootView();

        ViewTreeObserver.OnGlobalLayoutListener menuLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            View root; List<Movie>films;

            // An anonymous class cannot take constructor arguments, so bind stores the root and
            // the list and returns the listener itself.
            public ViewTreeObserver.OnGlobalLayoutListener bind (View v, List<Movie> f) {
                root = v; films = f; return this;
            }

            @Override
            public void onGlobalLayout() {
                // Removed first so that later layout passes do not call the listener again.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if ( root.getMeasuredWidth() > 0 )
                    populateAdapterWithFilms( films );
                else {
                    String message;
                    // getString throws IllegalStateException once the fragment is detached, so a
                    // plain fallback text is used instead.
                    try { message = getString(R.string.films_layout_error); } catch ( IllegalStateException e) { message = "Error"; }
                    populateAdapterWithCustomMessage( message );
                }
            }
        }.bind (rootView, films);

        if (rootView.getMeasuredWidth() == 0) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(menuLayoutListener);
        }
        else {
            // Skipped when detached, since the view and resources may no longer be usable.
            if ( isAdded() ) {
                mvcView.ChangeRecyclerLayoutManager(0);

                moviesAdapter.removeAllSections();
                for (Movie movie : films) {
                    moviesAdapter.addSection(new FilmCellSection(movie, FilmCellFixedState.WIDTH,
                            rootView.getMeasuredHeight(), rootView.getMeasuredWidth(), this));
                }
                moviesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Layout type 1 is used whenever a single loading or message cell replaces the film cells, and
     * type 0 for the film cells themselves.
     */
    private void populateAdapterWithLoadingAnimation() {
        if ( isAdded() ) {
            mvcView.ChangeRecyclerLayoutManager(1);
            moviesAdapter.removeAllSections();
            moviesAdapter.addSection(new LoadingCellSection());
            moviesAdapter.notifyDataSetChanged();
        }
    }

    private void populateAdapterWithCustomMessage( String message ) {
        if ( isAdded() ) {
            mvcView.ChangeRecyclerLayoutManager(1);
            moviesAdapter.removeAllSections();
            moviesAdapter.addSection(new CustomMessageCellSection(message));
            moviesAdapter.notifyDataSetChanged();
        }
    }

    /* Replace all '--' with '-' and any space with a single '-' */
    private String encodeCinemaUrl(String url) {
        // Repeats the "--" pass until a pass changes nothing, because one replaceAll over a run of
        // three dashes leaves two. Example: "a - b" becomes "a---b", then "a--b", then "a-b", and
        // the next pass returns "a-b" unchanged, which ends the loop.
        String encodedText = url.replaceAll(" ", "-");
        String lastText = url;
        while (!lastText.equals(encodedText)) {
            lastText = encodedText;
            encodedText = encodedText.replaceAll("--", "-");
        }
        return encodedText;
    }


    // region INTERFACE METHODS

    @Override
    public void onFilmTapped(Movie movie) {
        // Without a cinema the film leads to a cinema list for that film; with a cinema it leads
        // straight to that cinema's screenings, after an analytics event is logged. The current
        // selectedFilter is passed on in both cases.
        if ( selectedCinema == null ) {
            CinemasIconFragment fragment = CinemasIconFragment.newInstance(
                    CinemasIconFragment.PageType.MOV, false, selectedFilter, movie);
            retainActivityInterface().CommitMainTransactionDefault( fragment );
        } else {
            ScreeningsIconFragment fragment = ScreeningsIconFragment.newInstance(
                    selectedCinema, movie.code, selectedFilter);

            // Create a new Firebase analytics event
            Bundle params = new Bundle();
            params.putString(getString(R.string.film_title_text), movie.movieTitle);
            params.putString(getString(R.string.location_text), "Cinemas - Film Results");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.logEvent(getString(R.string.film_title_clicked_text), params);

            retainActivityInterface().CommitMainTransactionDefault( fragment );
        }
    }

    @Override
    public void onRecyclerViewScroll() {
        // Hides the soft keyboard while the list scrolls, but only when some view holds focus.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab index maps straight to a SubMenuState. It is written into the arguments so that
        // createInitialData restores this tab after the view is recreated.
        menuState = FilmsIconModel.SubMenuState.BuildFromTag(tab.getPosition());
        if ( getArguments() != null )
            getArguments().putInt("menuState", menuState.position);

        // The adapter is null before onCreateView, so early tab callbacks only record the state.
        // Otherwise the search is cancelled, so the new tab shows its full filtered list from the
        // top.
        if ( moviesAdapter != null ) {
            TealiumData.AppendAction("Films icon > " + menuState.toString());
            buildFilmsDataBasedOnSubMenu();
            retainActivityInterface().CancelSearch();
            populateAdapterWithFilms( featuredMovies );
            mvcView.scrollRecyclerToTop();
        }
    }

    @Override
    public void onNestedSubViewClick(View sender) {
        // An explicit URL from the arguments wins. Otherwise the cinema name, with spaces turned
        // into dashes, is placed in a formatted path appended to BASE_URL.
        if ( moreInformationUrl != null )
            retainActivityInterface().OpenIntent(moreInformationUrl);
        else if ( selectedCinema != null ) {
            String cinemaInfoUrl = ValuesAppendix.BASE_URL +
                    String.format(getString(R.string.cinema_info_base_url), encodeCinemaUrl(selectedCinema.name));
            retainActivityInterface().OpenIntent(cinemaInfoUrl);
        }
    }
    // endregion

    // region MENU METHODS

    private void buildFilmsDataBasedOnSubMenu() {
        // Always starts again from the model rather than from the current list, so filters never
        // stack. For a cinema, the cached attributes are merged in before filtering.
        if ( !(selectedCinema != null && dataIsNotAvailable) ) {
            featuredMovies = model.getFilmsWithSorting(menuState, filmsTypeOption);
            if ( selectedCinema != null )
                featuredMovies = model.injectCachedAttributesIntoList(featuredMovies);

            applyFilterOnDataIfNeeded();
        }
    }

    private void applyFilterOnDataIfNeeded() {
        // Position 0 leaves the list unfiltered; only a position above 0 filters it. The selection
        // is also pushed back into the base class so that its state matches the filter applied
        // here.
        if ( selectedFilterPosition > 0 ) {
            super.receiveAttributeSelectionFromDialog(selectedFilterPosition, selectedFilter);
            featuredMovies = model.filterValuesBasedOnSelectedAttribute(featuredMovies, selectedFilter);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Does nothing while there are no films. Empty text redraws the full list; other text
        // keeps the films whose title contains it, ignoring case. Example: "bat" keeps a film
        // titled "The Batman".
        if ( featuredMovies != null && featuredMovies.size() > 0 ) {
            if ( newText.equals("") ) {
                populateAdapterWithFilms( featuredMovies );
                mvcView.scrollRecyclerToTop();
            } else {
                List<Movie> filterByString = new ArrayList<>();

                // Create a new Firebase analytics event
                if ( newText.length() >= 3 ) {
                    Bundle params = new Bundle();
                    params.putString("search_term", newText);
                    if (selectedCinema != null)
                        params.putString(getString(R.string.cinema_text), selectedCinema.name);
                    FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.search_for_films_text), params);
                }
                for (int i = 0; i < featuredMovies.size(); i++) {
                    if (i > -1) {
                        Movie movie = featuredMovies.get(i);
                        if (movie.movieTitle.toLowerCase().contains(newText.toLowerCase()))
                            filterByString.add(movie);
                    }
                }

                populateAdapterWithFilms(filterByString);
                mvcView.scrollRecyclerToTop();
            }
        }
        // Returning false tells the search widget that the change was not consumed.
        return false;
    }
    // endregion

    // region ATTRIBUTE PICKER DIALOG FRAGMENT METHODS

    @Override
    public void SortButtonClicked() {
        // The dialog gets the current attributes and selection, and its choice comes back through
        // receiveAttributeSelectionFromDialog.
        AttributePickerDialogFragment dialog = AttributePickerDialogFragment.newInstance(availableAttributes, selectedFilter);
        dialog.show(getChildFragmentManager(), "12Attr");
    }

    @Override
    public void receiveAttributeSelectionFromDialog(int position, String value) {
        // The base class stores the new position and value first, because
        // buildFilmsDataBasedOnSubMenu below filters with them. The analytics value uses the
        // AttrsType display value when the value is recognised, and the raw value otherwise.
        super.receiveAttributeSelectionFromDialog(position, value);

        // Create a new Firebase analytics event
        Bundle params = new Bundle();
        AttrsType type = AttrsType.BuildFromShared(value);
        if (type != null)
            params.putString(getString(R.string.filter_value_text), type.value);
        else
            params.putString(getString(R.string.filter_value_text), value);
        if ( selectedCinema != null )
            params.putString(getString(R.string.filter_location_text), "Cinemas - Film Results");
        else
            params.putString(getString(R.string.filter_location_text), getString(R.string.location_home_grid));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.logEvent(getString(R.string.filter_selected_text), params);

        buildFilmsDataBasedOnSubMenu();
        populateAdapterWithFilms( featuredMovies );
    }
    // endregion

    // region ACTIVITY INTERFACE METHODS

    @Override
    public boolean CallBackPress(boolean fromButton) {
        // Returning false leaves back handling to the caller.
        return false;
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BACK;
    }

    @Override
    public String GetToolbarTitle() {
        return toolbarTitle;
    }

    @Override
    public boolean isSearchAvailable() {
        return isFilterActionsAvailable();
    }

    @Override
    public boolean isSortingAvailable() {
        // Sorting is also withheld when the filter was fixed at launch.
        return isFilterActionsAvailable() && !isStaticFilter;
    }

    private boolean isFilterActionsAvailable() {
        // Without a cinema, any non-null list counts, even an empty one. With a cinema, the list
        // must also be non-empty and dataIsNotAvailable must be false.
        return featuredMovies != null && (selectedCinema == null || ( !dataIsNotAvailable && featuredMovies.size() > 0 ) );
    }

    @Override
    public LinkedToActivity.searchType GetSearchType() {
        return LinkedToActivity.searchType.MOVIES;
    }

    @Override
    public <T extends InfoTypeMethods> void ReceivedValues(List<T> values, List<String> attrs) {
        // Called when the cinema fetch succeeds. The model writes its data into the arguments, the
        // attributes and filter position are refreshed, and the films are drawn. Search, sorting
        // (unless static) and the tabs hidden during loading are then turned back on.
        model.saveDataToBundle( getArguments() );

        if ( attrs != null ) {
            availableAttributes = attrs;
            addAvailableAttributesToBundle( attrs );
        }
        if ( availableAttributes != null )
            selectedFilterPosition = availableAttributes.indexOf(selectedFilter);

        mvcView.ChangeRecyclerLayoutManager(0);
        buildFilmsDataBasedOnSubMenu();
        populateAdapterWithFilms( featuredMovies );
        retainActivityInterface().AddSearchCapabilities(LinkedToActivity.searchType.MOVIES);
        if (!isStaticFilter)
            retainActivityInterface().AddSortingCapabilities();
        mvcView.ToggleTabLayout(true);
    }

    @Override
    public void FailedToFetchValues(int errorText, boolean error) {
        // errorText is a string resource id. The isAdded check keeps getString from running while
        // the fragment is detached.
        if ( isAdded() ) populateAdapterWithCustomMessage(getString(errorText));
    }
    // endregion

    @Override
    public void updateFragmentData(boolean dataChanged) {
        // Rebuilds only when the pager reports changed data. It redraws only once the adapter
        // exists and a list is present.
        if ( dataChanged )
            buildFilmsDataBasedOnSubMenu();

        if ( moviesAdapter != null && featuredMovies != null )
            populateAdapterWithFilms( featuredMovies );
    }

}
