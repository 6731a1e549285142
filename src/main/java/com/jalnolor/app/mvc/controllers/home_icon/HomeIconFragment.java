/*
 * Controls the home page. It creates its HomeIconView and HomeIconModel once, loads the top movies
 * for the selected tab into a sectioned recycler with one film cell per movie, and requests
 * banners whose result arrives later in receivedBanners and fills the hero slider. A TimerThread
 * started in onStart and stopped in onStop sends a message every cycle to a main-thread handler
 * that advances the slider, wrapping to the first banner; manual hero scrolling restarts that
 * count. The selected tab index is written into the fragment arguments so a rebuilt view reopens
 * on it, and search text filters the loaded movies by title.
 */
package com.jalnolor.app.mvc.controllers.home_icon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.films_icon.FilmsIconFragment;
import com.jalnolor.app.mvc.controllers.films_icon.cells.FilmCellFixedState;
import com.jalnolor.app.mvc.controllers.films_icon.cells.FilmCellSection;
import com.jalnolor.app.mvc.controllers.films_icon.cells.FilmCellSectionListener;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.home_icon.heroslider.HeroSliderViewAdapter;
import com.jalnolor.app.mvc.model.global.data_types.Banner;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.pages.home_icon.HomeIconModel;
import com.jalnolor.app.mvc.model.pages.home_icon.HomeIconModelListener;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.jalnolor.app.mvc.views.home_icon.HomeIconView;
import com.jalnolor.app.mvc.views.home_icon.HomeIconViewInputListener;
import com.jalnolor.app.mvc.views.home_icon.heroslider.HeroImageFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused","UnusedParameters"})
/*
Controller
 */
public class HomeIconFragment extends BaseFragment implements View.OnClickListener, HomeContainerFragment.ViewPagerUpdateRequest, HomeIconViewInputListener, HeroImageFragment.HeroClickListener, HomeIconModelListener, FilmCellSectionListener {
    // Tab positions as reported by the view; logHomeTabClick compares against them.
    private static final int NOW_BOOKING = 0;
    private static final int COMING_SOON = 1;
    // Length of one auto-swipe cycle in seconds, since TimerThread sleeps one second per count.
    private final int AUTO_SWIPE_TIME = 10;
    // Current tab filter, restored from the arguments in onCreateView and changed in
    // onTabSelected.
    private MovieSQLHandler.MenuType menuState = MovieSQLHandler.MenuType.now_booking;
    private SectionedRecyclerViewAdapter moviesAdapter;
    // Movies for the current tab, kept so that search can filter them and
    // updateFragmentData(false) can redraw without asking the model again.
    private List<Movie> featuredMovies;
    // Last banner list received; the swipe handler uses its size to wrap the slider.
    private List<Banner> featuredBanners;
    // Replaced by a new thread on every onStart, since a Java thread cannot be started twice.
    private TimerThread autoHeroSwipeTimer;
    HomeIconModelMethods model;
    private HomepageViewReceiveActions mvcView;
    // Static but rebuilt in each onCreateView; it reaches the fragment only through a weak
    // reference.
    private static Handler heroAutoSwipeActivatedHandler;

    /**
     * @param embeddedInContainer indicates if the fragment will be embedded on another or not
     * @return compiled {@link HomeIconFragment} instance
     */
    public static HomeIconFragment newInstance(boolean embeddedInContainer) {
        HomeIconFragment fragment = new HomeIconFragment();
        Bundle args = new Bundle();
        args.putBoolean("isEmbeddedInContainer", embeddedInContainer);
        fragment.setArguments(args);
        return fragment;
    }

    //ctor
    public HomeIconFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            isEmbeddedInContainer = arguments.getBoolean("isEmbeddedInContainer");
            // restore the last selected tab, if any
            int selectedMenuId = arguments.getInt("selectedMenuId", -1);
            // A missing index reads as -1 and falls back to now booking.
            menuState = selectedMenuId >= 0 ? MovieSQLHandler.MenuType.BuildFromTag(selectedMenuId) : MovieSQLHandler.MenuType.now_booking;
        }
        //create this mvcView instance taking app's context and root ViewGroup...
        if (mvcView == null) {
            // View and model are built only once per fragment instance, so a later onCreateView
            // call reuses them and the state they hold.
            mvcView = new HomeIconView(inflater, container, this, menuState);
        }

        // The model needs the view's context, so it is created after the view.
        if(model == null) {
            model = new HomeIconModel(this, mvcView.getRootView().getContext());
        }

        // Must exist before onStart runs, which hands this handler to the new TimerThread.
        heroAutoSwipeActivatedHandler = new FetchFragHeroSwipingHandler(this);

        // Loads movies and banners for the restored tab before the view is returned.
        updateFragmentData(true);
        handleMovieCodeFromPush();

        return mvcView.getRootView();
    }

    private void handleMovieCodeFromPush() {
        String movieCode = PreferencesManager.getInstance().getMovieCode();

        if(movieCode != null){
            // Cleared before the lookup, so a pushed movie code opens the cinema page at most
            // once, even when no movie matches it.
            PreferencesManager.getInstance().setMovieCode(null);

            Movie targetMovie = model.getMovieByID(movieCode);

            if(targetMovie != null){
                navigateToCinemaPage(CinemasIconFragment.PageType.MOV, targetMovie);
            }
        }
    }

    @Override
    public void updateFragmentData(boolean shouldUpdateModelData) {
        // reload the movies from the model if requested
        if(shouldUpdateModelData) {
            featuredMovies = model.getTopMoviesBasedOnFiltering(menuState);
        }

        // A fresh adapter replaces the old one on every call, so the view shows only what this
        // call adds.
        moviesAdapter = new SectionedRecyclerViewAdapter();
        mvcView.ConnectAdapterToRecycler(moviesAdapter);

        // With no movies the newly attached adapter stays empty.
        if(featuredMovies != null && featuredMovies.size() > 0) {
            populateAdapterWithFilms(featuredMovies);
        }

        // Banners are refetched on every update; the result comes back through receivedBanners.
        model.getBanners();
    }

    @Override
    public boolean IsPartOfHomePage() {
        return true;
    }

    @Override
    public boolean CallBackPress(boolean isBackPressed) {
        return false;
    }

    @Override
    public void onClick(View view) {
    }


    @Override
    public void onFilmTapped(Movie tappedMovieData) {
        // navigateToCinemaPage logs the film-clicked analytics event
        navigateToCinemaPage(CinemasIconFragment.PageType.MOV, tappedMovieData);
    }

    private void navigateToCinemaPage(CinemasIconFragment.PageType pageType, @Nullable Movie tappedMovieData) {

        // Analytics are logged only for film taps; the by-date and by-time buttons pass no movie.
        if(tappedMovieData != null) {
            //user click analytics event
            Bundle params = new Bundle();
            params.putString(getString(R.string.film_title_text), tappedMovieData.movieTitle);
            params.putString(getString(R.string.location_text), "Home");
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.film_title_clicked_text), params);
        }

        CinemasIconFragment cinemasIconFragment = CinemasIconFragment.newInstance(pageType, false, null, tappedMovieData);

        retainActivityInterface().CommitMainTransactionDefault(cinemasIconFragment);
    }

    @Override
    public void onRecyclerViewScroll() {

        // Hides the soft keyboard as soon as the list scrolls; with no focused view there is
        // nothing to hide.
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab selectedTab) {
        // The view's delayed first report can arrive after this fragment has left its activity
        if(!isAdded()) {
            return;
        }

        int position = selectedTab.getPosition();
        logHomeTabClick(position);

        // store the current state of the tab selection
        if(getArguments() != null) {
            // Saved into the arguments so onCreateView restores this tab when the view is rebuilt.
            getArguments().putInt("selectedMenuId", position);
        }

        // cancel the previous search, if there is
        retainActivityInterface().CancelSearch();

        // update the data on the fragment
        menuState = MovieSQLHandler.MenuType.BuildFromTag(position);

        // The list is reloaded from the model and redrawn into the existing adapter, then scrolled
        // to the top so the new tab starts at its first film.
        featuredMovies = model.getTopMoviesBasedOnFiltering(menuState);

        populateAdapterWithFilms(featuredMovies);

        mvcView.scrollRecyclerToTop();
    }

    private void logHomeTabClick(int position) {
        //user click analytics event
        switch(position) {

            case COMING_SOON:
                FirebaseAnalytics.getInstance(requireContext()).logEvent(getString(R.string.Coming_Soon_click_text), null);
                break;

            // Any position other than COMING_SOON, including unknown ones, is logged as a
            // now-booking click.
            case NOW_BOOKING:
            default:
                FirebaseAnalytics.getInstance(requireContext()).logEvent(getString(R.string.Now_Booking_click_text), null);
                break;
        }
    }

    @Override
    public void onNestedSubViewClick(View clickedSubview) {

        // Only the two booking buttons are handled; other sub-view ids are ignored.
        switch(clickedSubview.getId()){

            case  R.id.daily_button:
                navigateToCinemaPage(CinemasIconFragment.PageType.BYDATE, null);
                FirebaseAnalytics.getInstance(requireContext()).logEvent(getString(R.string.Book_by_date_click_text), null);

                break;
            case R.id.whats_now_button:
                navigateToCinemaPage(CinemasIconFragment.PageType.BYTIME, null);
                FirebaseAnalytics.getInstance(requireContext()).logEvent(getString(R.string.Book_by_time_click_text), null);
                break;
        }
    }

    @Override
    public void HeroIsScrolling() {
        if(autoHeroSwipeTimer != null){
            // Restarts the count of the running cycle, so the next automatic swipe comes a full
            // AUTO_SWIPE_TIME (10 s) after the last manual scroll report.
            autoHeroSwipeTimer.timeCounted = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //Init the Timer Counter
        autoHeroSwipeTimer = new TimerThread(AUTO_SWIPE_TIME, heroAutoSwipeActivatedHandler);

        autoHeroSwipeTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Setting both flags ends the thread after its current one-second sleep without sending a
        // final swipe message.
        autoHeroSwipeTimer.skipCurrentThreadLoop = true;
        autoHeroSwipeTimer.shouldStopThread = true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(featuredMovies != null && featuredMovies.size() > 0) {
            // An empty query restores the full list for the current tab.
            if (newText.equals("")) {
                populateAdapterWithFilms(featuredMovies);
                mvcView.scrollRecyclerToTop();
                return false;
            }

            // go through all the movies and filter out from their title
            List<Movie> matchingMovies = new ArrayList<>();

            for (int i = 0; i < featuredMovies.size(); i++) {

                if (i <= -1) {
                    break;
                }

                Movie movie = featuredMovies.get(i);

                // add all the movies that match the search parameter
                if (movie.movieTitle.toLowerCase().contains(newText.toLowerCase())) {
                    matchingMovies.add(movie);
                }
            }

            // Matching is a case-insensitive substring test, so "sea" matches both "Deep Sea" and
            // "Seashore".
            populateAdapterWithFilms(matchingMovies);
            mvcView.scrollRecyclerToTop();
        }

        return false;
    }

    @Override
    public boolean isSearchAvailable() {
        return true;
    }

    @Override
    public boolean isSortingAvailable() {
        return false;
    }

    @Override
    public void CustomActionButtonClick() {
        // Opens the full film list for the current tab, passing the inherited selectedFilter
        // along.
        FilmsIconFragment filmFrag = FilmsIconFragment.newInstance(menuState, selectedFilter, menuState.toString(), null, null, false, false, null);

        retainActivityInterface().CommitMainTransaction(
                filmFrag
                , R.animator.slide_in_top
                , R.animator.fade_out
                , R.animator.fade_in
                , R.animator.slide_out_top);

        FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.Change_view_click_text), null);
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BURGER;
    }

    @Override
    public LinkedToActivity.CustomActionButtonType isCustomButtonAvailable() {
        return LinkedToActivity.CustomActionButtonType.SEE_ALL;
    }

    @Override
    public LinkedToActivity.searchType GetSearchType() {
        return LinkedToActivity.searchType.MOVIES;
    }

    @Override
    public void onHeroClick(Banner clickedBannerData) {
        retainActivityInterface().OpenIntent(clickedBannerData.navigationUrl);
    }

    @Override
    public void receivedBanners(List<Banner> banners) {


        // Stored even when the fragment is detached, so the swipe handler still knows the banner
        // count.
        featuredBanners = banners;
        //If fragment is currently loaded
        if(isAdded()) {
            // getChildFragmentManager needs an attached fragment, so the adapter is built only
            // then; a null or empty list leaves the current slider unchanged.
            if (featuredBanners != null && featuredBanners.size() > 0) {
                HeroSliderViewAdapter adapter = new HeroSliderViewAdapter(getChildFragmentManager(), featuredBanners, this);

                mvcView.setHeroRecyclerAdapter(adapter);
            }
        }
    }

    private void populateAdapterWithFilms(List<Movie> movies) {
        // Film cells are sized from the recycler's measured height and width, so filling waits
        // until the recycler has been laid out.
        View recyclerView = mvcView.getRecyclerView();

        // adds a listener for when the view is available
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Copies of the arguments, since the anonymous listener needs them when layout
            // finishes.
            View root;
            List<Movie> films;
            // binds in data to this listener's callback
            ViewTreeObserver.OnGlobalLayoutListener bind (View root, List<Movie> films){
                this.root = root;
                this.films = films;
                return this;
            }

            @Override
            public void onGlobalLayout() {
                // sanity check, if this function is called too early, the size of the root view might still be 0,
                // and the listener stays for the next layout
                if(root.getMeasuredHeight() > 0){
                    // when made, remove this listener
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Calls this method again, which now takes the measured branch and fills the
                    // adapter.
                    populateAdapterWithFilms(films);
                }
            }
        }.bind(recyclerView, movies); // call the bind function to fill the callback with temporary information

        // if the recycler view has not been measured yet
        if(recyclerView.getMeasuredHeight() == 0){
            // attach a listener to the recyclerview to know when it is ready
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }else {

            // Sections are cleared first, so each call replaces the list instead of appending: two
            // films after a three-film list leave exactly two cells.
            moviesAdapter.removeAllSections();

            for (Movie movie : movies) {
                moviesAdapter.addSection(new FilmCellSection(movie,
                        FilmCellFixedState.HEIGHT, recyclerView.getMeasuredHeight(), recyclerView.getMeasuredWidth(),
                        this));
            }

            moviesAdapter.notifyDataSetChanged();
        }
    }

    // Runs on the main thread it was created on and turns the timer's cycle messages into slider
    // moves; the weak reference lets the fragment be collected while messages are pending.
    private static class FetchFragHeroSwipingHandler extends Handler {
        private final WeakReference<HomeIconFragment> mParentReference;

        // ctor
        private FetchFragHeroSwipingHandler(HomeIconFragment homeIconFragment){

            mParentReference = new WeakReference<>(homeIconFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            HomeIconFragment frag = mParentReference.get();

            if(frag == null){
                return;
            }

            switch(msg.what){
                // Code 1 is the message TimerThread sends at the end of each cycle.
                case 1:

                    if(frag.featuredBanners != null) {

                        // Wraps to the first banner after the last one: with three banners, item 2
                        // goes to 0 and item 1 goes to 2; an empty list also yields 0.
                        if (frag.mvcView.getHeroCurrentItem() >= frag.featuredBanners.size() - 1) {
                            frag.mvcView.setHeroCurrentItem(0);
                        } else {
                            frag.mvcView.setHeroCurrentItem(frag.mvcView.getHeroCurrentItem() + 1);
                        }
                    }
                    break;
            }
        }
    }
}
