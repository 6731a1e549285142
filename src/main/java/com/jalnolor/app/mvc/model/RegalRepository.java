/*
 * Loads the local movie and cinema tables from a movie feed API and a theatres API. Each fetch
 * subscribes on an IO thread, replaces its table only when the list is non-empty, records the
 * update time, and emits a MOVIES or CINEMAS tag on the main thread. These controllers hand back
 * the item lists directly rather than response objects.
 */
package com.jalnolor.app.mvc.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_banners.BannersApiController;
import com.jalnolor.app.mvc.network.regal_moviesfeed.MovieFeedApiController;
import com.jalnolor.app.mvc.network.regal_theatres.TheatresApiController;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RegalRepository extends BaseRepository {

    private MovieFeedApiController movieApiController;
    private TheatresApiController cinemasApiController;

    public RegalRepository(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
        movieApiController = new MovieFeedApiController();
        cinemasApiController = new TheatresApiController();
        // Replaces the banner controller that the base constructor created, so fetchBanners uses
        // this new instance.
        bannersApiController = new BannersApiController();
    }

    @Override
    public Single<String> fetchMovies(Boolean full) {
        // The full flag is not sent to the feed. It only decides whether the full table is filled
        // as well. With full true and 12 movies, both tables receive 12 rows and both stamps are
        // written.
        return movieApiController.getMovies()
                .subscribeOn(Schedulers.io())
                .map(eventMasters -> {
                    if (eventMasters.size() > 0) {
                        caller.movieHandler.ClearTable();
                        caller.movieHandler.InsertList(eventMasters, true);
                        // Movie last update
                        ValuesAppendix.TypesCycle.MOVIE_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                        if (full) {
                            caller.fullHandler.InsertList(eventMasters, true);
                            // Movie full update
                            ValuesAppendix.TypesCycle.MOVIE_FULL_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                        }
                    }
                    return ValuesAppendix.MOVIES;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<String> fetchCinemas() {
        return cinemasApiController.getTheaters()
                .subscribeOn(Schedulers.io())
                .map(theatres -> {
                    // An empty theatre list leaves the cinema table and its stamp untouched, and
                    // CINEMAS is still emitted.
                    if (theatres.size() > 0) {
                        caller.cinemaHandler.ClearTable();
                        caller.cinemaHandler.InsertList(theatres, true);
                        caller.cinemaHandler.UpdateCinemasDistances();
                        // Cinema last update
                        ValuesAppendix.TypesCycle.CINEMAS_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                    }
                    return ValuesAppendix.CINEMAS;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

}
