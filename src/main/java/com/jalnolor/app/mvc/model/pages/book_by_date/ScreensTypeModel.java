/*
 * Loads a cinema's screenings and reshapes them into a day, movie and attribute-group hierarchy
 * for a book-by-date view, reporting back through a weakly held listener. requestScreenings either
 * reuses screens restored from a Bundle or fetches events from the API family matching the
 * cinema's source. Then convertScreensToByDateTypes runs on an IO thread: it splits screens by
 * day, drops days before the cinema's current working day, and groups each day's screens by movie,
 * ordered by the local database, and then by attributes. Results or error codes reach the listener
 * on the Android main thread, and any error disposes every subscription kept in disposableList.
 * filterOnlyToSelectedAttribute later prunes an already built hierarchy to one attribute code.
 */
package com.jalnolor.app.mvc.model.pages.book_by_date;

import android.os.Bundle;
import android.util.Pair;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.data_types.daily.MovieHolderScreensGrouped;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.AttributeHolderScreensGrouped;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.MovieHolderAttributeGrouped;
import com.jalnolor.app.mvc.model.global.prefs.AttributeManipulation;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.bp_events.BPeventsApiController;
import com.jalnolor.app.mvc.network.bp_events.EventsApiController;
import com.jalnolor.app.mvc.network.bp_events.MapieventsApiController;
import com.jalnolor.app.mvc.network.cw_screenings.BPScreeningApiController;
import com.jalnolor.app.mvc.network.cw_screenings.MapiScreeningApiController;
import com.jalnolor.app.mvc.network.cw_screenings.ScreeningsApiController;
import com.jalnolor.app.mvc.network.regal_showtimes.ShowtimesApiController;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

/*
* Model will request the list of Screens for a given cinema code.
 * Only parsing from Bundle for screens
*/

public class ScreensTypeModel extends MVCModelBaseDelegate implements ScreensModelContract {
    /*Bundles*/
    private static final String SCREENS_ARRAY_BUNDLE_KEY = "model_screens_array";
    private static final String SERVER_CURRENT_TIME_BUNDLE_KEY = "model_server_current_time";
    /**
     * Collects each subscription started by this model so handleError can dispose all pending work
     * at once.
     */
    private List<Disposable> disposableList;
    /*API Controllers*/
    private ShowtimesApiController showtimeController;
    private ScreeningsApiController screeningsApiController;
    /**
     * Assigned in requestScreenings according to cinema.apiSource and used for the events fetch.
     */
    private EventsApiController eventsApiController;

    /*Data*/
    private List<Screen> screens;
    /**
     * Held weakly so the model does not keep the listener alive; each callback first checks that
     * it still exists.
     */
    private final WeakReference<BookByDateModelListener> controllerListenerReference;
    /**
     * Server time in seconds, multiplied by 1000 before working-day calculations; it is taken from
     * the events response or restored from the Bundle.
     */
    private long currentServerTime;

    /**
     * populateDataFromBundle reads only the screens and time fields, so it can run before the
     * listener reference is set.
     */
    public ScreensTypeModel(Bundle savedInstanceState, BookByDateModelListener listener) {
        disposableList = new ArrayList<>();
        showtimeController = new ShowtimesApiController();
        populateDataFromBundle(savedInstanceState);
        controllerListenerReference = new WeakReference<>(listener);
    }

    @Override
    public void populateDataFromBundle(Bundle savedInstanceState) {
        // With no saved state, screens stays null, so the first requestScreenings goes to the
        // network.
        if (savedInstanceState != null) {
            this.screens = Parcels.unwrap(savedInstanceState.getParcelable(SCREENS_ARRAY_BUNDLE_KEY));
            this.currentServerTime = savedInstanceState.getLong(SERVER_CURRENT_TIME_BUNDLE_KEY);
        }
    }

    @Override
    public void saveDataToBundle(Bundle bundle) {
        if (bundle != null) {
            // Only the raw screens and server time are saved; the grouped hierarchy is rebuilt
            // from them by the next requestScreenings.
            bundle.putParcelable(SCREENS_ARRAY_BUNDLE_KEY, Parcels.wrap(List.class, this.screens));
            bundle.putLong(SERVER_CURRENT_TIME_BUNDLE_KEY, this.currentServerTime);
        }
    }

    @Override
    public int findInputDayInSectionedMoviesInputList(List<DayHolderMoviesGrouped> input, long day) {
        // Returns -1 for a null list or when no day matches.
        if (input == null) return -1;
        Calendar dayCalendar = Calendar.getInstance();
        // day is in seconds; for example 86400 becomes 86400000 ms before comparison.
        dayCalendar.setTimeInMillis(day * 1000);

        //Need to find this day in the list
        for (int i = 0; i < input.size(); i++) {
            // Matches by calendar day through DateSharedMethods.SameDay rather than by exact
            // timestamp, and returns the first match.
            if (DateSharedMethods.SameDay(dayCalendar, input.get(i).dt))
                return i;
        }
        return -1;
    }

    /*
    Request the Screenings for a cinema, optionally limited to one film
     */
    @Override
    public void requestScreenings(Cinema cinema, String filmId) {
        // Screens restored from a Bundle or kept from an earlier fetch are regrouped locally
        // without another network call.
        if (this.screens != null) {
            Disposable disposable = convertScreensToByDateTypes()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::handleConvertSuccess,
                            (e) -> handleError(e, -1)
                    );
            disposableList.add(disposable);
        } else {
            String territory;
            // The selected country's API parameter is used only when country selection is enabled
            // and a country is set; otherwise the default territory is used.
            if (ValuesAppendix.COUNTRY_SELECTION_AVAILABLE && ValuesAppendix.COUNTRY != null) {
                territory = ValuesAppendix.COUNTRY.ParameterAPI();
            } else {
                territory = ValuesAppendix.DEFAULT_TERRITORY;
            }
            // The events and screenings controllers are chosen to match the cinema's apiSource.
            if (cinema.apiSource.equals(ValuesAppendix.MAPI)) {
                eventsApiController = new MapieventsApiController();
                screeningsApiController = new MapiScreeningApiController();
            } else if (cinema.apiSource.equals(ValuesAppendix.BIGGER_PICTURE)) {
                eventsApiController = new BPeventsApiController();
                screeningsApiController = new BPScreeningApiController();
            }
            // A non-null, non-empty filmId narrows the fetch to that movie's events; otherwise all
            // events for the cinema are requested. The fetch runs on the IO scheduler and its
            // result is handled on the main thread.
            Disposable fetch = (filmId != null && !filmId.equals("")
                    ? eventsApiController.fetchEventsForMovieInCinema(cinema.id, territory, true, filmId)
                    : eventsApiController.fetchEventsForCinema(cinema.id, territory, true))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            r -> {
                                // Screens and server time are stored before conversion starts,
                                // because convertScreensToByDateTypes reads both fields.
                                this.screens = Screen.transform(r.events);
                                this.currentServerTime = Screen.EventsGetServerTime(r.dt, cinema.apiSource);
                                Disposable disposable = convertScreensToByDateTypes()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                this::handleConvertSuccess,
                                                (e) -> handleError(e, -1)
                                        );
                                disposableList.add(disposable);
                            },
                            (e) -> handleError(e, -1)
                    );
            disposableList.add(fetch);
        }
    }

    /**
     * Same follow-up as the fetch success handler in requestScreenings, but it passes a null
     * response time to EventsGetServerTime.
     */
    private void onScreeningsFetched(Cinema cinema, List events) throws Exception {
        this.screens = Screen.transform(events);
        this.currentServerTime = Screen.EventsGetServerTime(null, cinema.apiSource);
        Disposable disposable = convertScreensToByDateTypes()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::handleConvertSuccess,
                        (e) -> handleError(e, -1)
                );
        disposableList.add(disposable);
    }

    private void handleConvertSuccess(Pair<List<DayHolderMoviesGrouped>,
            Pair<List<DayHolder>, List<String>>> results) {
        // An empty hierarchy, such as when no screens came back, is reported as error tag -3
        // rather than as data.
        if (results.first.size() > 0) {
            BookByDateModelListener delegate = getControllerDelegate();
            if (delegate != null) {
                // Passes the grouped days, the server time, the day list after past days are
                // removed, and every attribute code found in the loaded screens.
                delegate.ReceivedScreenings(
                        results.first,
                        this.currentServerTime,
                        results.second.first,
                        results.second.second
                );
            }
        } else {
            handleError(new Throwable(), -3);
        }
    }

    private Single<Pair<List<DayHolderMoviesGrouped>,
            Pair<List<DayHolder>, List<String>>>> convertScreensToByDateTypes() {
        // The emitted value is ignored; it only starts the chain so the grouping runs on the IO
        // scheduler instead of the caller's thread.
        return Single.just("")
                .subscribeOn(Schedulers.io())
                .flatMap(t -> {
                    // The steps must run in this order: split by day, sort and trim past days,
                    // then build the movie and attribute hierarchy only for the days that remain.
                    List<DayHolder> screensByDays = DateSharedMethods.OrganizeByDays(this.screens);
                    screensByDays = orderAndRemovePreviousDates(screensByDays, currentServerTime);
                    List<DayHolderMoviesGrouped> sectionedData = InjectMoviesAndAttributesHierarchyIntoSectionedDays(screensByDays);
                    /*Generate list of Attribute Codes*/
                    List<String> allCodes = AttributeManipulation.groupAvailableAttributeCodesForScreens(screens);
                    // The outer pair holds the hierarchy; the inner pair holds the trimmed
                    // DayHolder list, index-aligned with that hierarchy, plus attribute codes
                    // gathered from all screens, including those on trimmed days.
                    return Single.just(
                            new Pair<>(sectionedData, new Pair<>(screensByDays, allCodes))
                    );
                });
    }

    /**
     * Disposes every subscription in disposableList, including ones still running, before
     * reporting; the tag decides which string resource id goes to FailedToReceiveScreenings.
     */
    private void handleError(Throwable e, int tag) {
        for (Disposable disposable : disposableList) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        e.printStackTrace();
        BookByDateModelListener delegate = getControllerDelegate();
        if (delegate != null) {
            // Tag -3 means an empty result and -1 a failed request or conversion; a tag outside
            // the four cases produces no callback.
            switch (tag) {
                case -3:
                    delegate.FailedToReceiveScreenings(R.string.no_data_for_attribute);
                    break;
                case -2:
                    delegate.FailedToReceiveScreenings(R.string.cinema_error);
                    break;
                case -1:
                    delegate.FailedToReceiveScreenings(R.string.cinema_error_api_failed);
                    break;
                case 0:
                    delegate.FailedToReceiveScreenings(R.string.cinema_error_no_cinemas_found);
                    break;
            }
        }
    }

    @Override
    public void filterOnlyToSelectedAttribute(List<DayHolderMoviesGrouped> inputMoviesByDates, String selectedWorkingAttribute, boolean isCutoffAttributeSelected) {
        // The code "AST" lets every attribute group pass; any other value keeps only groups whose
        // attr contains it.
        boolean isAllSelected = selectedWorkingAttribute.equals("AST");
        Disposable disposable = Single
                .just(inputMoviesByDates)
                .subscribeOn(Schedulers.io())
                .map(days -> {
                    List<DayHolderMoviesGrouped> filteredDays = new ArrayList<>();
                    List<DayHolder> dayHolders = new ArrayList<>();
                    for (int i = 0; i < days.size(); i++) {
                        List<MovieHolderAttributeGrouped> movieList = new ArrayList<>();
                        List<MovieHolderAttributeGrouped> moviesForDay = days.get(i).moviesForDay;
                        // Despite its name this flag covers the whole day: once any kept group on
                        // that day has a cutoff screen, it stays true.
                        boolean isMovieContainingCutoff = false;
                        for (int z = 0; z < moviesForDay.size(); z++) {
                            MovieHolderAttributeGrouped movieHolder = moviesForDay.get(z);
                            List<AttributeHolderScreensGrouped> newAttribs = new ArrayList<>();
                            List<AttributeHolderScreensGrouped> attribs = movieHolder.nestedAttributes;
                            for (int j = 0; j < attribs.size(); j++) {
                                if (attribs.get(j).attr.contains(selectedWorkingAttribute) || isAllSelected) {
                                    newAttribs.add(attribs.get(j));
                                    if (!isMovieContainingCutoff) {
                                        // Looked up only until the first hit; for example, groups
                                        // [no cutoff, cutoff, no cutoff] set it at the second
                                        // group and skip the lookup for the third.
                                        isMovieContainingCutoff = DateSharedMethods.findScreenWithCutoffTime(attribs.get(j).screens) != null;
                                    }
                                }
                            }
                            // A movie with no matching attribute group is dropped from that day.
                            if (newAttribs.size() > 0) {
                                movieList.add(new MovieHolderAttributeGrouped(movieHolder.movie, newAttribs));
                            }
                        }
                        // Days with no movies left are dropped from both lists together, so
                        // dayHolders and filteredDays stay index-aligned.
                        if (movieList.size() > 0) {
                            dayHolders.add(new DayHolder(days.get(i).dt));
                            filteredDays.add(new DayHolderMoviesGrouped(days.get(i).dt, movieList, isMovieContainingCutoff));
                        }
                    }

                    // first is the filtered hierarchy; second holds matching DayHolders built from
                    // the date alone, without events.
                    return new Pair<>(filteredDays, dayHolders);
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    BookByDateModelListener delegate = getControllerDelegate();
                    if (delegate != null) {
                        // isCutoffAttributeSelected is passed through unchanged; the per-day
                        // cutoff flags come from the filtering above.
                        delegate.receiveAttributeApplyingModelResults(
                                result.first,
                                result.second,
                                isCutoffAttributeSelected
                        );
                    }
                });
        disposableList.add(disposable);
    }

    /**
     * Returns the first screen whose isCutoff() is true, or null when none is, including for an
     * empty list.
     */
    public Screen findScreenWithCutoffTime(List<Screen> screens) {
        for (Screen screen : screens) {
            if (screen.isCutoff()) return screen;
        }
        return null;
    }

    /**
     * Sorts a copy by dt ascending and drops days before the current working day. Example: days
     * 100, 300, 200 with a working start of 150 sort to 100, 200, 300; the first day at or after
     * 150 is at index 1, so 200 and 300 are returned. If no day reaches the start, nothing is
     * dropped.
     */
    List<DayHolder> orderAndRemovePreviousDates(List<DayHolder> screensByDays, long currentCinemaServerTime) {
        // Copying leaves the caller's list unsorted and unchanged.
        List<DayHolder> workingScreens = new ArrayList<>();
        workingScreens.addAll(screensByDays);
        Collections.sort(workingScreens, new Comparator<DayHolder>() {
            @Override
            public int compare(DayHolder lhs, DayHolder rhs) {
                return lhs.dt - rhs.dt;
            }
        });

        // The server time in seconds becomes milliseconds here; element 0 of the result serves as
        // the working day's start and is compared directly with each dt.
        long[] currentWorkingTime = DateSharedMethods.calculateWorkingDayForTimestamp(currentCinemaServerTime * 1000);
        boolean found = false;
        int index = 0;
        /*Find the current one*/
        for (int i = 0; i < workingScreens.size() && !found; i++) {
            if (workingScreens.get(i).dt >= (currentWorkingTime[0])) {
                found = true;
                index = i;
            }
        }
        if (found) {
            // subList returns a view backed by workingScreens, not a separate list.
            workingScreens = workingScreens.subList(
                    index, workingScreens.size()
            );
        }
        return workingScreens;
    }

    /**
     * Produces one DayHolderMoviesGrouped per input day, in the same order, so its indexes match
     * the DayHolder list.
     */
    private List<DayHolderMoviesGrouped> InjectMoviesAndAttributesHierarchyIntoSectionedDays(List<DayHolder> sectionedByDays) {
        List<DayHolderMoviesGrouped> majorHierarchy = new ArrayList<>();
        for (int i = 0; i < sectionedByDays.size(); i++) {
            //We inject the day
            List<MovieHolderAttributeGrouped> majorMovies = BuildDataForDay(sectionedByDays.get(i).events);
            // The day's cutoff flag is true if any screen on that day is a cutoff screen.
            boolean isCutoff = DateSharedMethods.findScreenWithCutoffTime(sectionedByDays.get(i).events) != null;
            majorHierarchy.add(new DayHolderMoviesGrouped(sectionedByDays.get(i).dt, majorMovies, isCutoff));
        }
        return majorHierarchy;
    }

    /**
     * Groups a day's screens by movie, then splits each movie's screens into attribute groups.
     */
    private List<MovieHolderAttributeGrouped> BuildDataForDay(List<Screen> daysScreens) {
        List<MovieHolderAttributeGrouped> movieMajorHierarchy = new ArrayList<>();
        List<MovieHolderScreensGrouped> screeningsSectionedByMovie = OrderByMovie(daysScreens);
        for (int i = 0; i < screeningsSectionedByMovie.size(); i++) {
            MovieHolderScreensGrouped movieModel = screeningsSectionedByMovie.get(i);

            List<AttributeHolderScreensGrouped> screensSectionedByAttribute = OrderByAttr(movieModel.screens);
            movieMajorHierarchy.add(new MovieHolderAttributeGrouped(movieModel.getMovie(), screensSectionedByAttribute));
        }
        return movieMajorHierarchy;
    }

    /**
     * Groups by emCode in first-seen order, using a linear search per screen, so each emCode gets
     * exactly one group holding all its screens in input order.
     */
    private List<MovieHolderScreensGrouped> OrderByMovie(List<Screen> allScreensForDate) {
        List<MovieHolderScreensGrouped> newScreenGroupings = new ArrayList<>();
        for (int i = 0; i < allScreensForDate.size(); i++) {
            Screen baseScreen = allScreensForDate.get(i);
            boolean added = false;
            // The non-short-circuit & still stops the loop once added is true, since both operands
            // are plain booleans.
            for (int j = 0; j < newScreenGroupings.size() & !added; j++) {
                if (newScreenGroupings.get(j).emCode.equals(baseScreen.emCode)) {
                    newScreenGroupings.get(j).screens.add(baseScreen);
                    added = true;
                }
            }
            if (!added) {
                MovieHolderScreensGrouped modelInject = new MovieHolderScreensGrouped(baseScreen.emCode);
                modelInject.screens = new ArrayList<>();
                modelInject.screens.add(baseScreen);
                newScreenGroupings.add(modelInject);
            }
        }
        /*We should now have all the changes that we need. Now populate with real objs*/

        return injectAndOrderListOfGroupedScreens(newScreenGroupings);
    }

    /**
     * The final order follows the movie list returned from the local database for these codes, not
     * the order in which screens arrived. Groups whose emCode has no returned movie are left out,
     * and returned movies without a group are skipped.
     */
    private List<MovieHolderScreensGrouped> injectAndOrderListOfGroupedScreens(List<MovieHolderScreensGrouped> groupings) {
        List<MovieHolderScreensGrouped> injectedGroupings = new ArrayList<>();
        /*We have the groups*/
        Map<String, MovieHolderScreensGrouped> screensMap = new HashMap<>();
        for (MovieHolderScreensGrouped group : groupings) {
            screensMap.put(group.emCode, group);
        }

        /*Get the list of movies in the same order*/
        List<Movie> order = SQLCaller.getInstance().movieHandler.getFilmsBasedOnCodes(groupings);
        // Film details are added to the Movie objects before they are attached, so each group
        // carries the enriched movie.
        order = SQLCaller.getInstance().fullHandler.injectFilmDetailsTo(order);
        for (Movie movie : order) {
            MovieHolderScreensGrouped screensGroup = screensMap.get(movie.code);
            if (screensGroup != null) {
                screensGroup.setMovie(movie);
                injectedGroupings.add(screensGroup);
            }
        }
        return injectedGroupings;
    }

    /**
     * Needs a non-empty list, since get(0) seeds the first group; each movie group from
     * OrderByMovie has at least one screen. Groups are keyed by the hash code of attrs, and when a
     * set seen earlier returns, its group is reopened and moved to the end. Example: attrs A, A,
     * B, A first give [A(2)]; at the fourth screen B is stored, A is found and removed, and the
     * result is [B(1), A(3)].
     */
    private List<AttributeHolderScreensGrouped> OrderByAttr(List<Screen> allFilmScreeningsForDate) {
        /*We assume the date is in Order from the method just before*/
        List<AttributeHolderScreensGrouped> attrs = new ArrayList<>();
        int workingHash = allFilmScreeningsForDate.get(0).attrs.hashCode();
        AttributeHolderScreensGrouped workingModel = new AttributeHolderScreensGrouped(
                allFilmScreeningsForDate.get(0).attrs
        );
        List<Screen> workingSubScreens = new ArrayList<>();

        for (int i = 0; i < allFilmScreeningsForDate.size(); i++) {
            Screen s = allFilmScreeningsForDate.get(i);
            // A change of hash ends the current run, while consecutive screens with equal attrs
            // stay in one group.
            if (workingHash != s.attrs.hashCode()) {
                /*Attributes changed: store the current group, then start a new one or resume an earlier one*/
                workingModel.screens = workingSubScreens;
                attrs.add(workingModel);

                workingHash = s.attrs.hashCode();
                workingModel = new AttributeHolderScreensGrouped(s.attrs);

                int newIndex = AttributeIndexOf(attrs, workingHash);
                if (newIndex >= 0) {
                    // Reusing the earlier group's list appends further screens to it; removing the
                    // old holder keeps the group from appearing twice when it is stored again.
                    workingSubScreens = attrs.get(newIndex).screens;
                    attrs.remove(newIndex);
                } else {
                    workingSubScreens = new ArrayList<>();
                }
            }
            workingSubScreens.add(s);
        }
        // The last open group is never stored inside the loop, so it is added here.
        workingModel.screens = workingSubScreens;
        attrs.add(workingModel);

        return attrs;
    }

    /**
     * Returns the index of the first group whose attr hash equals hash, or -1.
     */
    private int AttributeIndexOf(List<AttributeHolderScreensGrouped> search, int hash) {
        for (int i = 0; i < search.size(); i++) {
            if (search.get(i).attr.hashCode() == hash) return i;
        }
        return -1;
    }

    /**
     * Returns null once the listener has been garbage collected, and callers then skip the
     * notification.
     */
    private BookByDateModelListener getControllerDelegate() {
        return controllerListenerReference.get();
    }

}
