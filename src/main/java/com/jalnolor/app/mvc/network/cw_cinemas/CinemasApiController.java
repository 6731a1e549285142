/*
 * Wraps the group/sites endpoint for the backend given at construction. Each request builds its
 * Retrofit service through NetworkManager and sends ValuesAppendix.KEY. One method asks for every
 * cinema, and the other adds a film code to narrow the list.
 */
package com.jalnolor.app.mvc.network.cw_cinemas;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_response.CinemasResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Cinemas ("sites") of the backend given by the ApiType; the MAPI and BP site APIs share these
 * paths. The Singles are not scheduled; callers pick the threads.
 */
public class CinemasApiController {

    interface CinemasService {
        /**
         * full=true is fixed in the path, and Retrofit appends the annotated query values after
         * it.
         */
        @GET("group/sites?full=true")
        Single<CinemasResponse> fetchCinemasFull(@Query("key") String key, @Query("territory") String territory,
                                                 @Query("group") boolean group);

        /**
         * Same path as fetchCinemasFull. Only the extra eventMasterCode value sets the two
         * requests apart.
         */
        @GET("group/sites?full=true")
        Single<CinemasResponse> fetchCinemasForMovie(@Query("key") String key, @Query("territory") String territory,
                                                     @Query("group") boolean group,
                                                     @Query("eventMasterCode") String filmCode);
    }

    /**
     * Set once, either by a subclass or by a caller passing the ApiType directly, since this
     * constructor is public.
     */
    private final ApiConfig.ApiType apiType;

    public CinemasApiController(ApiConfig.ApiType apiType) {
        this.apiType = apiType;
    }

    /**
     * Creates the service on every request, so no connection state is kept here.
     */
    private CinemasService service() {
        return NetworkManager.getInstance().create(CinemasService.class, apiType);
    }

    public Single<CinemasResponse> fetchCinemasFull(String territory, boolean group) {
        return service().fetchCinemasFull(ValuesAppendix.KEY, territory, group);
    }

    /**
     * The cinemas that have screenings of the given film.
     */
    public Single<CinemasResponse> fetchCinemasForMovie(String filmCode, String territory, boolean group) {
        // A null filmCode is left out of the URL by Retrofit, which makes this the same request as
        // fetchCinemasFull.
        return service().fetchCinemasForMovie(ValuesAppendix.KEY, territory, group, filmCode);
    }
}
