/*
 * Fetches the member backend's theatre list as a Single whose JSON array Gson maps to cw_response
 * Cinema objects. Without subscribeOn, the request runs on the subscribing thread.
 */
package com.jalnolor.app.mvc.network.regal_theatres;

import com.jalnolor.app.mvc.network.cw_response.Cinema;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import java.util.List;

import io.reactivex.Single;
import retrofit2.http.GET;

/**
 * The member API's theatres, a plain list of cinemas. The Single is not scheduled; callers pick
 * the threads.
 */
public class TheatresApiController {

    interface TheatresService {
        @GET("theatres")
        Single<List<Cinema>> getTheaters();
    }

    public Single<List<Cinema>> getTheaters() {
        return NetworkManager.getInstance().create(TheatresService.class, ApiConfig.ApiType.REGAL).getTheaters();
    }
}
