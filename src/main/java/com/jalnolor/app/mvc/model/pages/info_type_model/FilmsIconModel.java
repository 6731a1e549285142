package com.jalnolor.app.mvc.model.pages.info_type_model;

import android.os.Bundle;

import androidx.core.util.Pair;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.AttributeManipulation;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;
import com.jalnolor.app.mvc.network.cw_movies.MovieApiController;
import com.jalnolor.app.mvc.network.cw_response.MovieResponse;
import com.jalnolor.app.mvc.network.regal_showtimes.ShowtimesApiController;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Model behind the films page for one cinema. It uses the cached id list when one exists,
 * otherwise it fetches the cinema's movies from the network.
 */
public class FilmsIconModel extends InfoTypeIconModel {

    /**
     * Tracked so that handleError can dispose every running subscription at once.
     */
    private List<Disposable> disposableList = new ArrayList<>();

    // Controllers for movie and showtimes requests.
    private MovieApiController movieApiController = new MovieApiController();
    private ShowtimesApiController showtimesApiController = new ShowtimesApiController();

    public FilmsIconModel(Bundle bundle, InfoTypeModelListener infoTypeModelListener) { super(bundle, infoTypeModelListener); }

    // Get list of films sorted by the selected parameter.
    public List<Movie> getFilmsWithSorting(SubMenuState filmsSubMenuState, MovieSQLHandler.MenuType menuType) {
        return filmsSubMenuState.FetchFilmsBySorting(SQLCaller.getInstance().movieHandler, menuType,
                availableObjectsInSQLQuery);
    }

    // Request for movies that are showing on passed in cinema ID.
    public void requestFilmsForCinema(int cinemaId, SubMenuState filmsSubMenuState, MovieSQLHandler.MenuType menuType) {

        // If cached available values exist in bundle, use them
        // and inject those into results.
        if(!availableObjectsInSQLQuery.equals("")) {

            // Send request to database executor.
            Disposable observer = Single.just("")
                    .subscribeOn(Schedulers.io())
                    .map(skipValue -> {

                        // Get all films sorted by passed in parameter.
                        List<Movie> filmsList = filmsSubMenuState.FetchFilmsBySorting(
                                SQLCaller.getInstance().movieHandler, menuType, availableObjectsInSQLQuery);
                        // Inject cached attributes into list.
                        filmsList = injectCachedAttributesIntoList(filmsList);

                        // We drill up all attributes that are assigned among the films list.
                        List<String> attributesList = buildAvailableAttributes(filmsList);
                        // Attributes are grouped after cached values replace each film's own
                        // attributes, so the filters match the last network result.
                        return new Pair<>(filmsList, attributesList);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(filmsResult -> {
                        // The listener is held weakly. If the controller is gone, the result is
                        // dropped without a callback.
                        InfoTypeModelListener infoTypeModelListener = controllerListenerReference.get();
                        if(infoTypeModelListener != null) {
                            infoTypeModelListener.ReceivedValues(filmsResult.first, filmsResult.second);
                        }
                    }, throwable -> handleError(throwable, -1));
            disposableList.add(observer);

        } else {

            String region;
            // Uses the selected country when country selection is enabled and set. Otherwise it
            // uses the default territory.
            if(ValuesAppendix.COUNTRY_SELECTION_AVAILABLE && ValuesAppendix.COUNTRY != null) {
                region = ValuesAppendix.COUNTRY.ParameterAPI();
            } else region = ValuesAppendix.DEFAULT_TERRITORY;

            // Send request for movies that are showing on pages cinema ID.
            Disposable observer = movieApiController.fetchMoviesForCinema(region, String.valueOf(cinemaId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleMovies,
                            throwable -> handleError(throwable, -2));
            // Kept so that a later error disposes this request as well.
            disposableList.add(observer);
        }
    }
    // Passes request errors on to the error handler.
    private void handleRegalError(Throwable throwable) throws Exception {
        handleError(throwable, -2);
    }
    // Post processes films that got selected from cinema.
    private void handleMovies(MovieResponse response) {

        // In valid response we should have movies that this cinema shows.
        // In case we end up having empty list we pass failure results
        // to controller.
        if(response.eventMasters.size() > 0) {

            // Transform events into movies and send them forward.
            List<Movie> moviesList = Movie.transform(response.eventMasters);

            // Generate filter SQL query model result so it can
            // be used later in SQL queries.
            generateSQLQuery(moviesList);

            // Compose list of available attributes.
            List<String> availableAttributes = AttributeManipulation.groupAvailableAttributeCodesForInfoType(moviesList);
            // Rebuilding the cache here lets the cached path, after a bundle restore, show the
            // same attributes as this response.
            populateCachedAttributesForAvailableValues(moviesList);

            // Called without a null check, so this assumes the controller is still alive.
            getControllerDelegate().ReceivedValues(moviesList, availableAttributes);

        } else {
            getControllerDelegate().FailedToFetchValues(
                    R.string.movie_error_no_movies_found, true);
        }
    }
    /**
     * Variant that takes movie codes and reads the movies from the database. An empty list reports
     * "no movies found".
     */
    private void handleMovies(List<String> values) {

        // In valid response we should have movies that this cinema shows.
        // In case we end up having empty list we pass failure results
        // to controller.
        if(values.size() > 0) {

            // Get movies for the codes from database.
            List<Movie> moviesList = SQLCaller.getInstance().movieHandler.getFilmsByCodeList(values);
            // Generate filter SQL query model result so it can
            // be used later in SQL queries.
            generateSQLQuery(moviesList);

            // Compose list of available attributes.
            List<String> availableAttributes = AttributeManipulation.groupAvailableAttributeCodesForInfoType(moviesList);
            populateCachedAttributesForAvailableValues(moviesList);

            getControllerDelegate().ReceivedValues(moviesList, availableAttributes);

        } else {
            getControllerDelegate().FailedToFetchValues(
                    R.string.movie_error_no_movies_found, true);
        }
    }



    // Handles errors that we get in response and error process chain.
    // passes errors back to controller and handles observable disposing
    // if it isn't already disposed.
    private void handleError(Throwable throwable, int error) {

        // Dispose of any observer on list if they
        // haven't already got disposed.
        for (Disposable disposable :disposableList) {
            if(!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        // Print error out and inform controller to update views.
        throwable.printStackTrace();
        // The throwable is dereferenced above without a null check, so callers must pass a
        // non-null one. Any code other than -2, -1 or 0 disposes subscriptions but notifies
        // nobody.
        switch (error) {
            case -2: getControllerDelegate().FailedToFetchValues(
                    R.string.cinema_error, false); break;
            case -1: getControllerDelegate().FailedToFetchValues(
                    R.string.cinema_error_api_failed, false); break;
            case 0: getControllerDelegate().FailedToFetchValues(
                    R.string.movie_error_no_movies_found, true); break;
        }
    }



    public enum SubMenuState {
        TOP(0),
        RELEASE(1),
        AZ(2);

        public final int position;
        SubMenuState(int menuState) {
            this.position = menuState;
        }

        /**
         * Unknown tags fall back to TOP.
         */
        public static SubMenuState BuildFromTag(int tag) {
            switch (tag) {
                case 0: return TOP;
                case 1: return RELEASE;
                case 2: return AZ;
                default: return TOP;
            }
        }

        /**
         * Returns fixed labels, not localized text. The default branch is unreachable while every
         * constant has its own case.
         */
        @Override
        public String toString() {
            switch(this) {
                case TOP: return "Top";
                case RELEASE: return "Release";
                case AZ: return "AZ";
                default: return "";
            }
        }

        // Movies based on filtering
        public List<Movie> FetchFilmsBySorting(MovieSQLHandler handler, MovieSQLHandler.MenuType menuType, String values) {
            // This empty list is returned only for a constant that has no case in the switch.
            List<Movie> movieList = new ArrayList<>();
            switch (this) {
                case TOP: movieList = handler.GetTopFilms(values, menuType); break;
                case RELEASE: movieList = handler.GetByReleaseDate(values, menuType); break;
                case AZ: movieList = handler.GetMoviesByAZ(values, menuType); break;
            }

            return movieList;
        }
    }
}
