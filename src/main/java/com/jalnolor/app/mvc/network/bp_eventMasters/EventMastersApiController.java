/*
 * Fetches the BP API's film list as a cold Single. Each call builds a Retrofit service for the
 * BIGGER_PICTURE backend through NetworkManager, and nothing is sent until the caller subscribes.
 */
package com.jalnolor.app.mvc.network.bp_eventMasters;

import com.jalnolor.app.mvc.network.bp_response.EventMastersResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * All films of the BP API. The Single is not scheduled; callers pick the threads.
 */
public class EventMastersApiController {

    /**
     * Unlike the main movie API, this request carries no key or territory, only the full flag.
     */
    interface EventMastersService {
        @GET("group/eventMasters")
        Single<EventMastersResponse> fetchEventMasters(@Query("full") boolean full);
    }

    public Single<EventMastersResponse> fetchEventMasters(boolean full) {
        return NetworkManager.getInstance().create(EventMastersService.class, ApiConfig.ApiType.BIGGER_PICTURE)
                .fetchEventMasters(full);
    }
}
