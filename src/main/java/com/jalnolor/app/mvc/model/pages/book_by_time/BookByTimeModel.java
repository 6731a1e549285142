/*
 * Loads the screenings still to come on the first usable day for one cinema, plus their attribute
 * codes and a code-to-movie map, and hands them to a weakly held listener.
 * requestScreeningsForCinema either replays the cached screens or subscribes to one of two event
 * APIs. The result goes through a handleData overload on an io thread, which sorts the day's
 * screenings, cuts off those before server time, queries the local database and stores the results
 * in the shared fields. The subscriber then reads foundTimeAheadOfNow on the main thread to report
 * success or an error. The cached fields survive recreation through the bundle methods.
 */
package com.jalnolor.app.mvc.model.pages.book_by_time;

import android.os.Bundle;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.BundleSupportInModel;
import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.prefs.AttributeManipulation;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.bp_events.BPeventsApiController;
import com.jalnolor.app.mvc.network.bp_events.MapieventsApiController;
import com.jalnolor.app.mvc.network.bp_response.EventsResponse;
import com.jalnolor.app.mvc.network.cw_response.Screening;
import com.jalnolor.app.mvc.network.cw_response.ScreeningsResponse;
import com.jalnolor.app.mvc.network.regal_showtimes.ShowtimesApiController;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.parceler.Parcels;

public class BookByTimeModel extends MVCModelBaseDelegate implements BundleSupportInModel {

    private BPeventsApiController bpEventsApiController;
    private MapieventsApiController mapiEventsApiController;
    private List<Disposable> disposableList;
    /**
     * Held weakly so this model does not keep the controller alive; each callback first calls
     * get() and skips delivery when it returns null.
     */
    private final WeakReference<BookByTimeModelListener> controllerListenerReference;
    /**
     * Set by handleData once a screening at or after server time is found; the main-thread
     * subscriber reads it to choose between success and the no-screenings error.
     */
    private boolean foundTimeAheadOfNow = false;

    /**
     * Kept so handleData can pass it to Screen.EventsGetServerTime, which parses the response
     * timestamp for the chosen source.
     */
    private String apiSourceString;

    private static final String AVAILABLE_SCREENS_FOR_TODAY_BUNDLE_KEY = "model_available_screens_for_today";
    private static final String MOVIE_CODE_TO_DETAIL_MAP_BUNDLE_KEY = "model_movie_code_to_detail_map";

    private ShowtimesApiController regalEventsApiController = new ShowtimesApiController();

    /**
     * The bundle is read before the listener is stored, so a bundle with saved screens makes the
     * next request answer from cache without a network call.
     */
    public BookByTimeModel(Bundle bundle, BookByTimeModelListener controller) {
        this.disposableList = new ArrayList<>();
        populateDataFromBundle(bundle);
        controllerListenerReference = new WeakReference<>(controller);
    }

    /**
     * Model properties - saved screen displayed at controllerView and screens
     **/

    private List<Screen> availableScreensForToday;
    /**
     * Keyed by Movie.code; built in handleData from the database films that match the kept
     * screenings.
     */
    private Map<String, Movie> moviesCodeToDetailsMap;

    private void setModelProperties(List<Screen> screens, Map<String, Movie> moviesCodeToDetailsMap) {
        this.availableScreensForToday = screens;
        this.moviesCodeToDetailsMap = moviesCodeToDetailsMap;
    }

    // Safety call on delegate
    private BookByTimeModelListener getControllerDelegate() {
        return controllerListenerReference.get();
    }

    public List<Screen> getAvailableScreensForToday() {
        return availableScreensForToday;
    }

    public Map<String, Movie> getMoviesCodeToDetailsMap() {
        return moviesCodeToDetailsMap;
    }

    /** Events methods **/

    private List<String> availableAttributes;

    /**
     * A non-null cached list is replayed at once with null attributes, so neither API is
     * contacted; otherwise one subscription is started and added to disposableList.
     */
    public void requestScreeningsForCinema(int cinemaId, final String apiSourceString) {
        this.apiSourceString = apiSourceString;
        if (availableScreensForToday != null) {
            BookByTimeModelListener listener = controllerListenerReference.get();
            if (listener != null){
                listener.ReceivedScreenings(availableScreensForToday, null, moviesCodeToDetailsMap);
            }
            return;
        }

        // The selected country's API parameter is used only when country selection is enabled and
        // a country is set; otherwise the default territory is used.
        String territory = ValuesAppendix.COUNTRY_SELECTION_AVAILABLE && ValuesAppendix.COUNTRY != null ? ValuesAppendix.COUNTRY.ParameterAPI() : ValuesAppendix.DEFAULT_TERRITORY;
        // Only an exact match with BIGGER_PICTURE takes the BP controller; any other source string
        // takes the MAPI controller.
        if (apiSourceString.equals(ValuesAppendix.BIGGER_PICTURE)) {
            /* load to BP API **/
            this.bpEventsApiController = new BPeventsApiController();
            // handleData, including its SQL queries, runs on the io scheduler because flatMap
            // comes before observeOn; only the callbacks below run on the main thread.
            Disposable disposable = this.bpEventsApiController.fetchEventsForCinema(cinemaId, territory, true)
                    .subscribeOn(Schedulers.io())
                    .flatMap(data -> handleData(data))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {
                        // Success depends on the flag rather than on the emitted value, because
                        // handleData emits an empty string whether or not it found anything.
                        if (foundTimeAheadOfNow) {
                            BookByTimeModelListener listener = getControllerDelegate();
                            if (listener != null) {
                                listener.ReceivedScreenings(availableScreensForToday, availableAttributes, moviesCodeToDetailsMap);
                            }
                        } else {
                            // No screening at or after server time on the chosen day is reported
                            // with code 0 and no throwable.
                            handleError(null, 0);
                        }
                    }, error -> {
                        handleError(error, -1);
                    });
            // Kept so that handleError can dispose this request if another one fails.
            disposableList.add(disposable);

        } else {
            /* load to MAPI API **/
            this.mapiEventsApiController = new MapieventsApiController();
            // Identical to the BP branch except for the controller; the handleData overload is
            // chosen by the response type this controller's single emits.
            Disposable disposable = this.mapiEventsApiController.fetchEventsForCinema(cinemaId, territory, true)
                    .subscribeOn(Schedulers.io())
                    .flatMap(data -> handleData(data))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {
                        if (foundTimeAheadOfNow) {
                            BookByTimeModelListener listener = getControllerDelegate();
                            if (listener != null) {
                                listener.ReceivedScreenings(availableScreensForToday, availableAttributes, moviesCodeToDetailsMap);
                            }
                        } else {
                            handleError(null, 0);
                        }
                    }, error -> {
                        handleError(error, -1);
                    });

            disposableList.add(disposable);
        }
    }

    private SingleSource<ScreeningsResponse> regal(List<Screening> screenings) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd k:m:s", new Locale(ValuesAppendix.LAN_LOCALE_CODE));

        ScreeningsResponse response = new ScreeningsResponse();
        response.dt = dateFormat.format(new Date());
        response.events = screenings;

        return Single.just(response);
    }

    /**
     * Groups screenings by day, picks the day FindDay returns for server time, sorts it by dt, and
     * keeps the screenings from the first one at or after server time. The fields are set only
     * when such a screening exists.
     */
    private Single<String> handleData(ScreeningsResponse response) {

        List<DayHolder> daysList = DateSharedMethods.OrganizeByDays(Screen.transform(response.events));
        long serverTime = Screen.EventsGetServerTime(response.dt, apiSourceString);

        // A negative index means no day matched, and the fields stay untouched.
        int nowOrTomorrowDay = DateSharedMethods.FindDay(daysList, serverTime);

        if (nowOrTomorrowDay > -1) {
            List<Screen> events = daysList.get(nowOrTomorrowDay).events;
            // Sort by dt
            Collections.sort(events, new Comparator<Screen>() {
                @Override
                public int compare(Screen o1, Screen o2) {
                    // dt is an int here, so the difference gives ascending start order.
                    return o1.dt - o2.dt;
                }
            });

            int timeToMatch = 0;

            // Example: serverTime 1000 and sorted dts 900, 1000, 1100. Index 0 is skipped, index 1
            // matches because 1000 > 1000 is false, and the next pass breaks. timeToMatch is then
            // 1.
            for (int a = 0; a < events.size(); a++) {
                if (foundTimeAheadOfNow) break;
                Screen screen = events.get(a);
                if (serverTime > screen.dt)
                    continue;
                // Now smaller than a screen
                timeToMatch = a;
                foundTimeAheadOfNow = true;
                // Will match this one!
            }

            if (foundTimeAheadOfNow) {
                // A subList view starting at the first matching screening; with the example above
                // it holds dts 1000 and 1100.
                events = events.subList(timeToMatch, events.size());
                this.availableAttributes = AttributeManipulation.groupAvailableAttributeCodesForScreens(events);
                // The database gives the films for the kept screenings, and injectFilmDetailsTo
                // then adds their details.
                List<Movie> filmsFromScreeningsList = SQLCaller.getInstance().movieHandler.getFilmsBasedOnScreens(events);
                List<Movie> filmsList = SQLCaller.getInstance().fullHandler.injectFilmDetailsTo(filmsFromScreeningsList);

                // Populate movies maps
                HashMap<String, Movie> map = new HashMap<>();
                for (Movie movie : filmsList) {
                    // If two films share a code, the later one in the list replaces the earlier.
                    map.put(movie.code, movie);
                }
                setModelProperties(events, map);
            }
        }

        // The value only signals completion; the outcome is carried by the fields and the flag.
        return Single.just("");
    }

    /**
     * Same steps as the ScreeningsResponse overload, applied to an EventsResponse from the other
     * API.
     */
    private Single<String> handleData(EventsResponse response) {
        List<DayHolder> daysList = DateSharedMethods.OrganizeByDays(Screen.transform(response.events));
        long serverTime = Screen.EventsGetServerTime(response.dt, apiSourceString);

        int nowOrTomorrowDay = DateSharedMethods.FindDay(daysList, serverTime);

        if (nowOrTomorrowDay > -1) {
            List<Screen> events = daysList.get(nowOrTomorrowDay).events;
            // Sort by dt
            Collections.sort(events, new Comparator<Screen>() {
                @Override
                public int compare(Screen o1, Screen o2) {
                    return o1.dt - o2.dt;
                }
            });

            int timeToMatch = 0;

            for (int a = 0; a < events.size(); a++) {
                if (foundTimeAheadOfNow) break;
                Screen screen = events.get(a);
                if (serverTime > screen.dt)
                    continue;
                // Now smaller than a screen
                timeToMatch = a;
                foundTimeAheadOfNow = true;
                // Will match this one!
            }

            if (foundTimeAheadOfNow) {
                events = events.subList(timeToMatch, events.size());
                this.availableAttributes = AttributeManipulation.groupAvailableAttributeCodesForScreens(events);
                List<Movie> filmsFromScreeningsList = SQLCaller.getInstance().movieHandler.getFilmsBasedOnScreens(events);
                List<Movie> filmsList = SQLCaller.getInstance().fullHandler.injectFilmDetailsTo(filmsFromScreeningsList);

                // Populate movies maps
                HashMap<String, Movie> map = new HashMap<>();
                for (Movie movie : filmsList) {
                    map.put(movie.code, movie);
                }
                setModelProperties(events, map);
            }
        }

        return Single.just("");

    }

    /**
     * Disposes every pending request, then maps code to a message: 0 no screenings, -1 API
     * failure, -2 general error. Any other code, or a collected controller, reports nothing.
     */
    private void handleError(Throwable e, int code) {
        // One failure cancels every request this model started, including ones still running.
        for (Disposable disp : this.disposableList) {
            if (!disp.isDisposed()) {
                disp.dispose();
            }
        }

        if (e != null) {
            e.printStackTrace();
        }

        // A controller that has been collected gets no message.
        BookByTimeModelListener listener = getControllerDelegate();
        if (listener == null) {
            return;
        }

        switch (code) {
            case 0: // no screenings
                listener.FailedToReceiveScreenings(R.string.whats_now_no_screening_found);
                break;
            case -1: // API failed
                listener.FailedToReceiveScreenings(R.string.cinema_error_api_failed);
                break;
            case -2: // general error
                listener.FailedToReceiveScreenings(R.string.cinema_error);
                break;
        }

    }

    /**
     * BUNDLE & ACTIVITY METHODS
     **/

    @Override
    public void populateDataFromBundle(Bundle bundle) {
        // A null bundle leaves both fields unset, so the screens stay null and the next request
        // goes to the network.
        if (bundle != null) {
            this.availableScreensForToday = Parcels.unwrap(bundle.getParcelable(AVAILABLE_SCREENS_FOR_TODAY_BUNDLE_KEY));
            this.moviesCodeToDetailsMap = Parcels.unwrap(bundle.getParcelable(MOVIE_CODE_TO_DETAIL_MAP_BUNDLE_KEY));
            // A missing map is replaced by an empty one, while a missing screen list stays null.
            if (this.moviesCodeToDetailsMap == null) {
                this.moviesCodeToDetailsMap = new HashMap<>();
            }
        }
    }

    @Override
    public void saveDataToBundle(Bundle bundle) {
        if (bundle != null) {
            // The list is wrapped with List.class explicitly, while the map is wrapped using its
            // runtime type.
            bundle.putParcelable(AVAILABLE_SCREENS_FOR_TODAY_BUNDLE_KEY, Parcels.wrap(List.class, this.availableScreensForToday));
            bundle.putParcelable(MOVIE_CODE_TO_DETAIL_MAP_BUNDLE_KEY, Parcels.wrap(this.moviesCodeToDetailsMap));
        }
    }
}
