/*
 * Fetches the member backend's film feed as a Single whose JSON array Gson maps to a list of
 * Movie. Without subscribeOn, the request runs on whichever thread subscribes.
 */
package com.jalnolor.app.mvc.network.regal_moviesfeed;

import com.jalnolor.app.mvc.network.cw_response.Movie;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import java.util.List;

import io.reactivex.Single;
import retrofit2.http.GET;

/**
 * The member API's film feed, a plain list of films with their full details. The Single is not
 * scheduled; callers pick the threads.
 */
public class MovieFeedApiController {

    interface MovieFeedService {
        @GET("moviesfeed")
        Single<List<Movie>> getMovies();
    }

    public Single<List<Movie>> getMovies() {
        return NetworkManager.getInstance().create(MovieFeedService.class, ApiConfig.ApiType.REGAL).getMovies();
    }
}
