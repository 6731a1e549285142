/*
 * Loads movies and cinemas for the current country from MAPI and replaces the local tables with
 * them. The public response getters return Singles with no schedulers, so another repository can
 * zip them. The fetch methods add an IO subscription, write the tables inside map on that thread,
 * and switch to the main thread to emit a MOVIES or CINEMAS tag.
 */
package com.jalnolor.app.mvc.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_cinemas.CinemasApiController;
import com.jalnolor.app.mvc.network.cw_movies.MovieApiController;
import com.jalnolor.app.mvc.network.cw_response.CinemasResponse;
import com.jalnolor.app.mvc.network.cw_response.MovieResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MapiRepository extends BaseRepository {

    public static final String MAPI = "MAPI";

    private MovieApiController movieApiController;
    private CinemasApiController cinemasApiController;

    public MapiRepository(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
        movieApiController = new MovieApiController();
        // The cinema controller is built for the SERVER API type.
        cinemasApiController = new CinemasApiController(ApiConfig.ApiType.SERVER);
    }

    @Override
    public Single<String> fetchMovies(Boolean full) {
        return getMovieResponseSingle(full)
                .subscribeOn(Schedulers.io())
                .map(movieResponse -> {
                    // Only a non-empty response replaces the movie table. Otherwise the existing
                    // rows and update stamps stay.
                    if (movieResponse.eventMasters.size() > 0) {
                        caller.movieHandler.ClearTable();
                        caller.movieHandler.InsertList(movieResponse.eventMasters, true);
                        // Movie last update
                        ValuesAppendix.TypesCycle.MOVIE_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                        // A full fetch also fills the full table and records its own stamp, after
                        // the movie stamp is written.
                        if (full) {
                            caller.fullHandler.InsertList(movieResponse.eventMasters, true);
                            // Movie full update
                            ValuesAppendix.TypesCycle.MOVIE_FULL_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                        }
                    }
                    return ValuesAppendix.MOVIES;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The Boolean is unboxed by the ternary, so passing null throws a NullPointerException.
     */
    public Single<MovieResponse> getMovieResponseSingle(Boolean buildFullScreenings) {
        // true selects the full-movie endpoint and false the plain one, and both receive the
        // country's API parameter.
        return buildFullScreenings ? movieApiController.fetchMoviesFull(ValuesAppendix.COUNTRY.ParameterAPI(), true) :
                movieApiController.fetchMovies(ValuesAppendix.COUNTRY.ParameterAPI(), true);
    }

    @Override
    public Single<String> fetchCinemas() {
        return getCinemasResponseSingle()
                .subscribeOn(Schedulers.io())
                .map(cinemasResponse -> {
                    if (cinemasResponse.sites.size() > 0) {
                        caller.cinemaHandler.ClearTable();
                        caller.cinemaHandler.InsertList(cinemasResponse.sites, true);
                        caller.cinemaHandler.UpdateCinemasDistances();
                        // Cinema last update
                        ValuesAppendix.TypesCycle.CINEMAS_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                    }
                    return ValuesAppendix.CINEMAS;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<CinemasResponse> getCinemasResponseSingle() {
        // Always calls the full cinema endpoint for the current country.
        return cinemasApiController.fetchCinemasFull(ValuesAppendix.COUNTRY.ParameterAPI(), true);
    }

}
