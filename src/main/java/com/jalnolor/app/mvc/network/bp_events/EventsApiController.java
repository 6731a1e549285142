/*
 * Wraps the group/events endpoint for whichever backend a subclass passes in. Each request builds
 * its Retrofit service through NetworkManager. ValuesAppendix.KEY is sent as the key, and a film
 * code narrows the result to one film.
 */
package com.jalnolor.app.mvc.network.bp_events;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.bp_response.EventsResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Screenings ("events") at a cinema from the backend given by the ApiType; the MAPI and BP event
 * APIs share these paths. The Singles are not scheduled; callers pick the threads.
 */
public class EventsApiController {

    interface EventsService {
        @GET("group/events")
        Single<EventsResponse> fetchEvents(@Query("key") String key, @Query("territory") String territory,
                                           @Query("group") boolean group, @Query("siteId") int siteId,
                                           @Query("eventMasterCode") String filmCode);
    }

    /**
     * Chosen once at construction by the subclass. It decides which base URL and client
     * NetworkManager hands back.
     */
    private final ApiConfig.ApiType apiType;

    /**
     * Protected, so only subclasses and this package can choose the backend.
     */
    protected EventsApiController(ApiConfig.ApiType apiType) {
        this.apiType = apiType;
    }

    /**
     * A service is created on every request, so the controller itself holds no connection state.
     */
    private EventsService service() {
        return NetworkManager.getInstance().create(EventsService.class, apiType);
    }

    public Single<EventsResponse> fetchEventsForCinema(int siteId, String territory, boolean group) {
        // Retrofit leaves a null query value out, so there is no eventMasterCode and the site's
        // screenings for every film come back.
        return service().fetchEvents(ValuesAppendix.KEY, territory, group, siteId, null);
    }

    public Single<EventsResponse> fetchEventsForMovieInCinema(int siteId, String territory, boolean group, String filmCode) {
        // A null filmCode behaves like fetchEventsForCinema.
        return service().fetchEvents(ValuesAppendix.KEY, territory, group, siteId, filmCode);
    }
}
