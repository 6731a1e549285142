/*
 * Fetches every cinema of the BP API as a cold Single. The service comes from NetworkManager for
 * the BIGGER_PICTURE backend.
 */
package com.jalnolor.app.mvc.network.bp_sites;

import com.jalnolor.app.mvc.network.bp_response.SitesResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * All cinemas of the BP API. The Single is not scheduled; callers pick the threads.
 */
public class SitesApiController {

    interface SitesService {
        @GET("group/sites")
        Single<SitesResponse> fetchSites(@Query("full") boolean full);
    }

    public Single<SitesResponse> fetchCinemasFull(boolean full) {
        // A new service is created on every call. The full flag is passed straight through as a
        // query value.
        return NetworkManager.getInstance().create(SitesService.class, ApiConfig.ApiType.BIGGER_PICTURE)
                .fetchSites(full);
    }
}
