/*
 * Merges two movie and cinema sources into one set of local tables. It requests from MAPI and
 * BiggerPicture at the same time through their raw response Singles, which do not write to tables
 * themselves, and zips the two results. The merge and the table writes therefore run only after
 * both requests succeed, and a failure in either means the zipped Single fails and nothing is
 * written. The private process helpers clear the table, insert the merged list, record update
 * times in shared preferences, and return a tag naming the refreshed data set.
 */
package com.jalnolor.app.mvc.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.bp_response.EventMaster;
import com.jalnolor.app.mvc.network.cw_response.Cinema;
import com.jalnolor.app.mvc.network.cw_response.Movie;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class BiggerPictureMapiRepository extends BaseRepository {

    private MapiRepository mapiRepository;
    private BiggerPictureRepository biggerPictureRepository;

    public BiggerPictureMapiRepository(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);

        // Only these repositories' response getters are used here. Their own fetch methods, which
        // would write tables separately, are not called.
        mapiRepository = new MapiRepository(context, sharedPreferences);
        biggerPictureRepository = new BiggerPictureRepository(context, sharedPreferences);
    }

    @Override
    public Single<String> fetchMovies(Boolean full) {
        // zip emits only once both Singles have succeeded, so the combiner always has both
        // responses at hand.
        Single<String> both = Single.zip(
                mapiRepository.getMovieResponseSingle(full),
                biggerPictureRepository.getMovieResponseSingle(full),
                (mapiResponse, biggerPictureResponse) -> {

                    // BiggerPicture events are converted to the MAPI Movie type and appended after
                    // the MAPI movies. For example, 40 MAPI movies and 10 converted ones give a
                    // 50-item list with the MAPI movies first.
                    List<Movie> bpMovies = EventMaster.bpMoviesMapper(biggerPictureResponse.eventMasters);
                    mapiResponse.eventMasters.addAll(bpMovies);
                    return processMovies(full, mapiResponse.eventMasters, true);
                });

        return both.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Writes only when the merged list is non-empty. It optionally clears the movie table, inserts
     * the list and records the movie update time. For a full fetch it also inserts into the full
     * table and records that time. An empty list writes nothing but still returns MOVIES.
     */
    private String processMovies(Boolean full, List<? extends Object> eventMasters, boolean clearTableFirst) {
        if (eventMasters.size() > 0) {
            if (clearTableFirst) {
                caller.movieHandler.ClearTable();
            }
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
    }

    @Override
    public Single<String> fetchCinemas() {
        Single<String> both = Single.zip(
                mapiRepository.getCinemasResponseSingle(),
                biggerPictureRepository.getCinemasResponseSingle(true),
                (mapiSites, biggerPictureSites) -> {

                    // For cinemas the order is reversed: converted BiggerPicture sites come first,
                    // and MAPI sites are appended after them.
                    List<Cinema> adjustedSites = Cinema.bpCinemasMapper(biggerPictureSites.sites);

                    adjustedSites.addAll(mapiSites.sites);

                    return processCinemas(adjustedSites, true);
                });

        return both.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Follows the same pattern as processMovies, and UpdateCinemasDistances runs after the insert
     * so it covers the new rows.
     */
    private String processCinemas(List<? extends Object> sites, boolean clearTableFirst) {
        if (sites.size() > 0) {
            if (clearTableFirst) {
                caller.cinemaHandler.ClearTable();
            }
            caller.cinemaHandler.InsertList(sites, true);
            caller.cinemaHandler.UpdateCinemasDistances();
            // Cinema last update
            ValuesAppendix.TypesCycle.CINEMAS_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
        }
        return ValuesAppendix.CINEMAS;
    }

}
