/*
 * Wraps the group/eventMasters endpoint of the SERVER backend. Each request builds its service
 * through NetworkManager and sends ValuesAppendix.KEY with the territory. The three methods differ
 * only in the full flag and an optional site filter.
 */
package com.jalnolor.app.mvc.network.cw_movies;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_response.MovieResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Films of the main movie API. The Singles are not scheduled; callers pick the threads.
 */
public class MovieApiController {

    interface MovieService {
        /**
         * Without full=true, a shorter form of each film comes back than from fetchMoviesFull.
         */
        @GET("group/eventMasters")
        Single<MovieResponse> fetchMovies(@Query("key") String key, @Query("territory") String territory,
                                          @Query("group") boolean group);

        /**
         * The same path with full=true fixed, so Retrofit appends key, territory and group after
         * it.
         */
        @GET("group/eventMasters?full=true")
        Single<MovieResponse> fetchMoviesFull(@Query("key") String key, @Query("territory") String territory,
                                              @Query("group") boolean group);

        /**
         * siteId is sent as text here, while the event and cinema requests send it as an int.
         */
        @GET("group/eventMasters")
        Single<MovieResponse> fetchMoviesForCinema(@Query("key") String key, @Query("territory") String territory,
                                                   @Query("group") boolean group, @Query("siteId") String siteId);
    }

    private MovieService service() {
        // Always the SERVER backend. BP films come through EventMastersApiController instead.
        return NetworkManager.getInstance().create(MovieService.class, ApiConfig.ApiType.SERVER);
    }

    public Single<MovieResponse> fetchMovies(String territory, boolean group) {
        return service().fetchMovies(ValuesAppendix.KEY, territory, group);
    }

    public Single<MovieResponse> fetchMoviesFull(String territory, boolean group) {
        return service().fetchMoviesFull(ValuesAppendix.KEY, territory, group);
    }

    /**
     * The films that have screenings at the given cinema.
     */
    public Single<MovieResponse> fetchMoviesForCinema(String territory, String siteId) {
        // group is always sent as true, and a null siteId is left out of the URL by Retrofit.
        return service().fetchMoviesForCinema(ValuesAppendix.KEY, territory, true, siteId);
    }
}
