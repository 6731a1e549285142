package com.jalnolor.app.mvc.model.pages.info_type_model;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Full;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.model.sql.handlers.CinemaSQLHandler;
import com.jalnolor.app.mvc.network.cw_cinemas.BPcinemasApiController;
import com.jalnolor.app.mvc.network.cw_cinemas.CinemasApiController;
import com.jalnolor.app.mvc.network.cw_cinemas.MapicinemaApiController;
import com.jalnolor.app.mvc.network.regal_movies.MoviesApiController;
import com.jalnolor.app.mvc.network.regal_response.RegalCinemasForMovieResponse;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Model behind the cinemas page for one movie. It loads cinemas from the local database when a
 * cached id list exists, otherwise from two network sources, and reports to the listener on the
 * main thread.
 */
public class CinemasIconModel extends InfoTypeIconModel {

    /**
     * Holds every subscription this model starts, so handleError can dispose all of them at once.
     * Finished entries stay in the list.
     */
    private List<Disposable> disposableList = new ArrayList<>();

    // API controllers used for requesting cinemas.
    private CinemasApiController biggerPictureCinemasApiController;
    private CinemasApiController mapiCinemasApiController;
    private MoviesApiController moviesApiController = new MoviesApiController();

    public CinemasIconModel(Bundle bundle, InfoTypeModelListener infoTypeModelListener) {super(bundle, infoTypeModelListener);}

    // Get list of cinemas sorted by the selected parameter.
    public List<Cinema> getCinemasWithSorting(SubMenuState subMenuState) {
        // The SQL handler gets availableObjectsInSQLQuery, so results are limited to the ids from
        // the last generateSQLQuery call or the value restored from the bundle.
        return subMenuState.FetchCinemasBySorting(SQLCaller.getInstance().cinemaHandler,
                availableObjectsInSQLQuery);
    }

    // Get count of current cinemas marked as favorite.
    public int getFavoriteCount() {
        return SQLCaller.getInstance().cinemaHandler.GetFavoritesCount();
    }
    public Full getSelectedMovieFullInstance(Movie selectedMovie) {
        return SQLCaller.getInstance().fullHandler.grabByCode(selectedMovie.code);
    }



    // Refactor attributes into list.
    public List<String> organizeAndCutAttributesToShowingInList(String[] attributes) {

        // Output order follows ValuesAppendix.showingInOrderedAttributes, not the input array.
        // Attributes missing from that list are dropped. For example, input {"3D", "IMAX"} gives
        // "IMAX3D" at index 0, followed by "3D" in its ordered position. IMAX alone gives "IMAX"
        // at index 0. 3D alone gives only "3D".
        List<String> showingList = new ArrayList<>(); // Actual showing list to return.
        List<String> specialFormatList = new ArrayList<>(); // Special formats IMAX and 3D.

        // Loop through showing order attributes and collect them from passed in array.
        for (String orderAttribute :ValuesAppendix.showingInOrderedAttributes) {

            // Check if passed in array have this attribute.
            boolean attributeFound = false;
            // Stops at the first match. Every element of attributes must be non-null, because
            // equals is called on it.
            for (int i = 0; i < attributes.length && !attributeFound; i++) {
                if(attributes[i].equals(orderAttribute)) {
                    attributeFound = true;
                }
            }

            // If attribute was found add it to list.
            if(attributeFound) {
                // Add all format attributes to different list
                // for later to see what would be index where
                // we should insert IMAX and IMAX 3D values.
                switch (orderAttribute) {
                    // IMAX never goes straight into showingList. It comes back only at index 0 in
                    // the switch below.
                    case "IMAX" :
                        specialFormatList.add(orderAttribute);
                        break;
                    // 3D is added to both lists, so when IMAX is also present the result holds
                    // both "IMAX3D" and "3D".
                    case "3D" :
                        specialFormatList.add(orderAttribute);
                        showingList.add(orderAttribute);
                        break;
                    default: showingList.add(orderAttribute); break;
                }
            }
        }

        // If we have combination of IMAX + 3D => IMAX 3D on first index.
        // If we have only IMAX we insert that to first index.
        switch (specialFormatList.size()) {
            // A single special format that is "3D" adds nothing here, because 3D is already in
            // showingList.
            case 1 :
                if(specialFormatList.get(0).equals("IMAX")) {
                    showingList.add(0, "IMAX");
                }
                break;
            // Only IMAX and 3D are collected, so two entries mean both matched. In that case plain
            // "IMAX" is not added.
            case 2 :
                showingList.add(0,"IMAX3D");
        }

        // Return refactored attributes list.
        return showingList;
    }



    // Request for cinemas that are assigned to passed in movie ID.
    public void requestCinemasForMovie(String movieID, SubMenuState subMenuState, String territory) {

        // If cached available values exist in bundle, use them
        // and inject those into results.
        if(!availableObjectsInSQLQuery.equals("")) {

            // Send request to database executor.
            Disposable observer = Single.just("")
                    .subscribeOn(Schedulers.io())
                    .map(skipValue -> {

                        // Get all cinemas sorted by name
                        List<Cinema> azCinemaList = getCinemasWithSorting(SubMenuState.AZ);
                        // Inject cached attributes into list.
                        azCinemaList = injectCachedAttributesIntoList(azCinemaList);
                        // We drill up all attributes that are assigned among the cinemas list.
                        List<String> attributesList = buildAvailableAttributes(azCinemaList);

                        // Get all cinemas sorted by passed in parameter.
                        List<Cinema> cinemasList = getCinemasWithSorting(subMenuState);
                        // Inject cached attributes into list.
                        cinemasList = injectCachedAttributesIntoList(cinemasList);
                        // Return result pair back to handler.
                        return new Pair<>(cinemasList, attributesList);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cinemaResult -> {
                        // The listener is held weakly. If the controller is gone, the result is
                        // dropped without a callback.
                        InfoTypeModelListener infoTypeModelListener = controllerListenerReference.get();
                        if(infoTypeModelListener != null) {
                            infoTypeModelListener.ReceivedValues(cinemaResult.first, cinemaResult.second);
                        }
                    }, throwable -> handleError(throwable, -1));
            // Add created observer to list for disposing it if needed.
            disposableList.add(observer);

        } else {
            // Make sure we use valid territory for reguests.
            if(ValuesAppendix.COUNTRY_SELECTION_AVAILABLE && ValuesAppendix.COUNTRY != null)
                territory = ValuesAppendix.COUNTRY.ParameterAPI();
            else territory = ValuesAppendix.DEFAULT_TERRITORY;

            // Build two separate objects for different websites.
            biggerPictureCinemasApiController = new BPcinemasApiController();
            // Both controllers are recreated on every uncached request.
            mapiCinemasApiController = new MapicinemaApiController();
            // zip emits only after both requests succeed. If either one fails, the whole chain
            // ends in handleError with -2.
            Disposable observer = Single.zip(
                    mapiCinemasApiController.fetchCinemasForMovie(movieID, territory, true),
                    biggerPictureCinemasApiController.fetchCinemasForMovie(movieID, territory, true),
                    (mapiResponse, biggerPictureResponse) -> {
                        // Map Bigger Picture sites and merge Mapi sites into them.
                        com.jalnolor.app.mvc.network.cw_response.Cinema.bpCinemaMapper(biggerPictureResponse.sites);
                        // Bigger Picture sites are mapped first and Mapi sites are appended after
                        // them, so the merged list starts with Bigger Picture entries. The
                        // returned object is the mutated Bigger Picture response.
                        biggerPictureResponse.sites.addAll(mapiResponse.sites);
                        return biggerPictureResponse;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // An empty merged site list is reported as "no cinemas found" (code 0),
                        // with the priority flag set.
                        if(response.sites.size() > 0) {
                            List<Cinema> cinemas = Cinema.transform(response.sites);
                            // If transform yields no cinemas, neither ReceivedValues nor
                            // FailedToFetchValues is called.
                            if (cinemas.size() > 0) {
                                // Generate model SQL query so it can be used later in sql queries.
                                generateSQLQuery(cinemas);

                                // Cache attributes of available cinemas.
                                populateCachedAttributesForAvailableValues(cinemas);

                                // Compose list of available attributes.
                                List<String> availableAttributes = buildAvailableAttributes(cinemas);
                                // Send to handler, unless the controller is gone.
                                InfoTypeModelListener infoTypeModelListener = getControllerDelegate();
                                if(infoTypeModelListener != null) {
                                    infoTypeModelListener.ReceivedValues(cinemas, availableAttributes);
                                }
                            }
                        } else handleError(null, 0);
                    }, throwable -> handleError(throwable, -2));
            // This subscription is tracked the same way as the cached branch, so a later error
            // disposes it too.
            disposableList.add(observer);
        }
    }

    // Maps Regal cinemas for a movie into cinema models
    // and passes the sorted results to the controller.
    private void addRegalCinemas(List<RegalCinemasForMovieResponse> responseList) throws Exception {
        // Parse list of Regal cinemas into cinema model and receive list of regal cinema codes.
        List<Cinema> regalCinemasMappedList = new ArrayList<>();

        // Map regal cinemas over to cinemas model.
        for (RegalCinemasForMovieResponse cinema :responseList) {
            // Only theatreCode is used. Integer.valueOf throws NumberFormatException for a
            // non-numeric code, and the exception leaves this method.
            Cinema mappedCinema = new Cinema(
                    Integer.valueOf(cinema.theatreCode));
            mappedCinema.name = SQLCaller.trimMultipleLanguageText(mappedCinema.name);
            regalCinemasMappedList.add(mappedCinema);
        }
        // Cinema 1085 is always added to the list.
        regalCinemasMappedList.add(new Cinema(Integer.valueOf("1085")));

        // Generate model SQL query so it can be used later in sql queries.
        generateSQLQuery(regalCinemasMappedList);

        // Get final sorted cinemas list.
        List<Cinema> cinemasList = getCinemasWithSorting(SubMenuState.AZ);

        // If we have something on our list we can continue
        // otherwise we report that no cinemas were found.
        if(cinemasList.size() > 0) {
            // Compose list of available attributes.
            List<String> availableAttributes = buildAvailableAttributes(cinemasList);
            // Send to handler, unless the controller is gone.
            InfoTypeModelListener infoTypeModelListener = getControllerDelegate();
            if(infoTypeModelListener != null) {
                infoTypeModelListener.ReceivedValues(cinemasList, availableAttributes);
            }
        } else {
            // Code 0 shows the no-cinemas message with the priority flag set to true.
            handleError(null, 0);
        }
    }
    // In case regal cinema response parsing fails.
    private void handleRegalError(Throwable throwable) throws Exception {
        // Regal failures share code -2 with network failures, so they show the same generic cinema
        // error.
        handleError(throwable, -2);
    }

    // Handles errors that we get in response and error process chain.
    // passes errors back to controller and handles observable disposing
    // if it isn't already disposed.
    private void handleError(Throwable throwable, int error) {

        // Dispose of any observer on list if they
        // haven't already got disposed.
        for (Disposable disposable :disposableList) {
            // Disposes every tracked subscription, including those of other requests still
            // running. One failure cancels all of them.
            if(!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        // Print error out and inform controller to update views.
        if(throwable != null)
            throwable.printStackTrace();
        // -2 means network or processing failure, -1 means failure on the cached database path,
        // and 0 means an empty result. Any other code, or a controller that is gone, disposes
        // subscriptions but notifies nobody.
        InfoTypeModelListener infoTypeModelListener = getControllerDelegate();
        if(infoTypeModelListener == null)
            return;
        switch (error) {
            case -2: infoTypeModelListener.FailedToFetchValues(
                    R.string.cinema_error, false); break;
            case -1: infoTypeModelListener.FailedToFetchValues(
                    R.string.cinema_error_api_failed, false); break;
            case 0: infoTypeModelListener.FailedToFetchValues(
                    R.string.cinema_error_no_cinemas_found, true); break;
        }
    }




    // Generate list of only cinemas that support passed in attribute.
    public List<Cinema> filterCinemasBasedOnSelectedAttribute(List<Cinema> cinemasList, String selectedAttribute) {
        // Keeps the input order. A cinema is added at most once, even if it repeats the attribute.
        // initialAttrs must be non-null.
        List<Cinema> finalCinemaList = new ArrayList<>();
        for (Cinema cinema :cinemasList) {
            boolean containsAttribute = false;
            // Loop through cinemas attributes.
            for (String cinemaAttribute :cinema.initialAttrs) {
                if(cinemaAttribute.equals(selectedAttribute))
                    containsAttribute = true;
            }
            // Add cinema to list if it has selected attribute.
            if(containsAttribute) finalCinemaList.add(cinema);
        }
        // Return results.
        return finalCinemaList;
    }

    // Updates the distances of the cinemas on database.
    public void updateCinemasDistances() {
        SQLCaller.getInstance().cinemaHandler.UpdateCinemasDistances();
    }

    // Removes the distances of the cinemas on database.
    public void removeCinemasDistances() {
        SQLCaller.getInstance().cinemaHandler.RemoveCinemasDistances();
    }

    // This sends collect favorite request on SQL layer
    // and refactor list that was received for views to
    // update.
    public List<Cinema> toggleFavoriteInAdapterList(List<Cinema> cinemasInAdapter, Cinema cinema, int favorite) {

        // Update favorite status in database.
        SQLCaller.getInstance().cinemaHandler.UpdateFavoriteForCinema(cinema.id, favorite,0);
        // Loop through received list of adapter items.
        for (Cinema adapterItem :cinemasInAdapter) {

            // If received adapter item has same ID as
            // the ID of item that was changed we add
            // the new favorite status on it.
            if(adapterItem.id == cinema.id) {
                // Every item with a matching id is updated. The list is changed in place, and the
                // same instance is returned.
                adapterItem.favorite = favorite;
            }
        }
        // Return modified list to views.
        return cinemasInAdapter;
    }

    // Is remainder set for movie or not.
    public boolean isSelectedFilmHasRemainder(Movie selectedMovie) {
        return SQLCaller.getInstance().movieRemainderHandler.isFilmHasRemainder(selectedMovie.code);
    }

    // Build the remainder into database.
    public void addFilmRemainder(Movie filmAssociatedWithTheRemainder) {
        SQLCaller.getInstance().movieRemainderHandler.InsertItem(filmAssociatedWithTheRemainder.code);
    }

    // Remove film remainder from database.
    public void removeFilmRemainder(Movie filmAssociatedWithTheRemainder) {
        SQLCaller.getInstance().movieRemainderHandler.RemoveItem(filmAssociatedWithTheRemainder.code);
    }

    // Represents sorting states for this Model.
    public enum SubMenuState {
        /**
         * Each position matches the tag that BuildFromTag maps back to this constant.
         */
        AZ(0),
        NEAR(1),
        FAVORITE(2);

        // Get the position based
        // on current sub menu state.
        public final int position;
        SubMenuState(int menuState) {
            this.position = menuState;
        }

        /**
         * Unknown tags fall back to AZ.
         */
        public static SubMenuState BuildFromTag(int tag) {
            switch (tag) {
                case 0: return AZ;
                case 1: return NEAR;
                case 2: return FAVORITE;
                default: return AZ;
            }
        }

        // Return name of the state.
        public String getLocalizedString(Resources resources) {
            switch (this) {
                // Unreachable while every constant has its own case.
                default: return "";
                case AZ: return resources.getString(R.string.cinema_sorting_az);
                case NEAR: return resources.getString(R.string.cinema_sorting_nearest);
                case FAVORITE: return resources.getString(R.string.cinema_sorting_favorites);
            }
        }

        // list of cinemas based on the filtering
        public List<Cinema> FetchCinemasBySorting(CinemaSQLHandler handler, String values) {
            // This empty list is returned only for a constant that has no case in the switch.
            List<Cinema> cinemaList = new ArrayList<>();
            switch (this) {
                case AZ: cinemaList = handler.GetCinemasAZ(values); break;
                case NEAR: cinemaList = handler.GetCinemasNear(values); break;
                case FAVORITE: cinemaList = handler.GetCinemasFavorites(values); break;
            }
            return cinemaList;
        }
    }

}
