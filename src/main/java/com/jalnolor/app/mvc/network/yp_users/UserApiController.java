/*
 * Covers the user account backend's user calls: fetching the signed-in user, signing up, updating
 * contact details and getting the booking page URL. Every method builds its service through
 * NetworkManager for the YES_PLANET base URL and passes any access token as an explicit
 * Authorization header. Mapping runs upstream of observeOn on the io thread, and results are
 * delivered on the main thread. Only signup stores tokens; the other calls take the token from
 * their caller.
 */
package com.jalnolor.app.mvc.network.yp_users;

import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.network.yp_request.Customer;
import com.jalnolor.app.mvc.network.yp_request.UserRequest;
import com.jalnolor.app.mvc.network.yp_response.UserResponse;
import com.jalnolor.app.mvc.network.yp_token.TokenApiController;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The signed-in user of the user account backend: fetch, sign-up, update and the booking token.
 * Calls with an access token send it as a Bearer token. Results arrive on the main thread.
 */
public class UserApiController {

    interface UserService {
        /**
         * A GET of the signed-in user; despite the name, it sends no credentials other than the
         * access token.
         */
        @GET("users/me")
        Single<UserResponse> login(@Header("Authorization") String authorization);

        @POST("users")
        Single<UserResponse> signup(@Body UserRequest request, @Query("recaptchaToken") String recaptchaToken);

        @PUT("users/me")
        Single<Customer> updateUser(@Header("Authorization") String authorization, @Body Customer customer);

        /**
         * Answers with a raw ResponseBody because the token is read as plain text rather than
         * parsed by Gson.
         */
        @GET("booking-token")
        Single<ResponseBody> getTitanToken(@Header("Authorization") String authorization, @Query("siteId") int siteId,
                                           @Query("screeningId") int screeningId, @Query("provider") String provider,
                                           @Query("eventCode") String eventCode);
    }

    /**
     * authorized is unused: each call that needs the user's token takes it as an argument (the
     * code passes true).
     */
    public UserApiController(boolean authorized) {
    }

    private UserService service() {
        return NetworkManager.getInstance().create(UserService.class, ApiConfig.ApiType.YES_PLANET);
    }

    /**
     * The booking page URL of the screening, carrying a booking token fetched with the access
     * token. The MAPI URL takes the token; the BP URL has no place for it.
     */
    public Single<String> getTitanToken(String accessToken, int siteId, int screeningId, String provider, String eventCode) {
        // provider must be non-null, since provider.equals runs inside map, where a null ends the
        // Single with an error.
        return service().getTitanToken("Bearer " + accessToken, siteId, screeningId, provider, eventCode)
                .map(body -> {
                    // string() reads the whole body at once, and this runs on the io thread,
                    // upstream of observeOn.
                    String token = body.string();
                    if (provider.equals(ValuesAppendix.MAPI)) {
                        String territoryDomain = ValuesAppendix.COUNTRY_SELECTION_AVAILABLE
                                ? ValuesAppendix.COUNTRY.getTLDomain() : ValuesAppendix.DEFAULT_TLD_DOMAIN;
                        // For siteId 12 and screeningId 345, the format receives the domain,
                        // "12_Res", 345 and the token, in that order.
                        return String.format(ValuesAppendix.BOOKING_UNFORMATTED_URL, territoryDomain, siteId + "_Res", screeningId, token);
                    }
                    // The fetched token is discarded here, so the BP branch still costs one
                    // request.
                    return String.format(ValuesAppendix.BOOKING_UNFORMATTED_URL_BP, siteId, eventCode);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<UserAppendix> login(String accessToken) {
        return service().login("Bearer " + accessToken)
                .map(UserAppendix::formatUser)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The new user comes with its tokens, which are stored like those of a token login. An
     * existing user fails with an HttpException whose body contains "Already".
     */
    public Single<UserAppendix> signup(UserRequest request, String recaptchaToken) {
        // doOnSuccess runs before map, so the tokens are stored from the raw UserResponse before
        // UserAppendix.formatUser sees it.
        return service().signup(request, recaptchaToken)
                .doOnSuccess(user -> TokenApiController.storeTokens(user.accessToken))
                .map(UserAppendix::formatUser)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the Customer the backend sends back, not a UserAppendix, and stores nothing locally.
     */
    public Single<Customer> updateUser(String accessToken, Customer customer) {
        return service().updateUser("Bearer " + accessToken, customer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
