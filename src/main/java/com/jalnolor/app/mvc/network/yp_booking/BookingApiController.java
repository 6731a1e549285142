/*
 * Fetches the signed-in user's bookings from the user account backend, parsing the answer into a
 * list of the bookings Eticket.
 */
package com.jalnolor.app.mvc.network.yp_booking;

import com.jalnolor.app.mvc.network.cw_response.Eticket;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.services.PreferencesManager;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * The signed-in user's bookings, fetched with the stored access token. An expired or unknown
 * token fails with HTTP 401. Results arrive on the main thread.
 */
public class BookingApiController {

    interface BookingService {
        @GET("bookings")
        Single<List<Eticket>> getBookings(@Header("Authorization") String authorization);
    }

    /**
     * The token is read from PreferencesManager when getBookings runs, not on subscription, so a
     * new Single is needed after a token refresh. The explicit Authorization header also keeps
     * NetworkManager from adding the BP token.
     */
    public Single<List<Eticket>> getBookings() {
        return NetworkManager.getInstance().create(BookingService.class, ApiConfig.ApiType.YES_PLANET)
                .getBookings("Bearer " + PreferencesManager.getInstance().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
