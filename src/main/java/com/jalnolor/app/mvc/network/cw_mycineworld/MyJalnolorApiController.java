/*
 * Calls the web site's account API through NetworkManager's MY_JALNOLOR client. Every method
 * subscribes on the io scheduler and delivers on Android's main thread. The ticket and
 * cancellation calls build a Bearer header from UserAppendix's long token each time, so the user
 * must be signed in first. cancelEticket replaces any failure with an Exception whose message
 * comes from the caller's map, keyed by a code that errorCode reads from the error body.
 */
package com.jalnolor.app.mvc.network.cw_mycineworld;

import com.jalnolor.app.mvc.model.global.data_types.Order;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.network.cw_response.LoginResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import com.google.gson.JsonObject;

import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The web site's account API: login (credentials with a reCAPTCHA token, or a Facebook access
 * token), and the signed-in user's ticket details and cancellation, sent with the user's long
 * token. Results arrive on the main thread.
 */
public class MyJalnolorApiController {

    /**
     * The login requests are sent form-encoded. The ticket requests put siteId and the booking
     * reference into the path.
     */
    interface MyJalnolorService {
        @FormUrlEncoded
        @POST("login")
        Single<LoginResponse> login(@Field("email") String username, @Field("password") String password,
                                    @Field("reCaptcha") String recaptchaToken);

        @FormUrlEncoded
        @POST("login/facebook")
        Single<LoginResponse> facebookLogin(@Field("accessToken") String facebookAccessToken);

        @GET("tickets/{siteId}/{bookingReference}")
        Single<Order> getTicketDetails(@Header("Authorization") String authorization, @Path("siteId") int siteId,
                                       @Path("bookingReference") String bookingReference);

        @POST("tickets/{siteId}/{bookingReference}/cancel")
        Single<JsonObject> cancelEticket(@Header("Authorization") String authorization, @Path("siteId") int siteId,
                                         @Path("bookingReference") String bookingReference);
    }

    /**
     * A new service is created on every call, so nothing is cached between requests.
     */
    private MyJalnolorService service() {
        return NetworkManager.getInstance().create(MyJalnolorService.class, ApiConfig.ApiType.MY_JALNOLOR);
    }

    /**
     * The token is read again on every call, so a token saved after sign-in is used by the next
     * request.
     */
    private static String authorization() {
        return "Bearer " + UserAppendix.getUserLongJwtToken();
    }

    /**
     * Bad credentials give resultCode -1.
     */
    public Single<LoginResponse> login(String username, String password, String recaptchaToken) {
        // The request runs on the io scheduler, and its result or error is delivered on the main
        // thread.
        return service().login(username, password, recaptchaToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<LoginResponse> facebookLogin(String facebookAccessToken) {
        return service().facebookLogin(facebookAccessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The ticket with its seats, in the shape of an order.
     */
    public Single<Order> getTicketDetails(int siteId, String bookingReference) {
        return service().getTicketDetails(authorization(), siteId, bookingReference)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * On failure the error's message is the text of messages for the server's error code
     * (NO_DATA, INVALID_INPUT_PARAMETER, ...); NETWORK_ERROR when the server was not reached, and
     * UNHANDLED_EXCEPTION for a code messages does not hold.
     */
    public Single<JsonObject> cancelEticket(int siteId, String bookingReference, Map<String, String> messages) {
        // Every failure becomes a new Exception that keeps the original as its cause. messages
        // must hold NETWORK_ERROR and UNHANDLED_EXCEPTION, or the message is null.
        return service().cancelEticket(authorization(), siteId, bookingReference)
                .onErrorResumeNext(e -> Single.error(new Exception(messages.get(errorCode(e, messages)), e)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * An HTTP error with body {"error":"NO_DATA"} gives NO_DATA when messages holds that key. Any
     * other readable code gives UNHANDLED_EXCEPTION.
     */
    private static String errorCode(Throwable e, Map<String, String> messages) {
        // Anything that is not an HTTP error response, such as an IOException from the connection,
        // counts as the server not being reached.
        if (!(e instanceof HttpException)) {
            return "NETWORK_ERROR";
        }
        try {
            // string() reads the error body to the end, so it can be read only once.
            ResponseBody body = ((HttpException) e).response().errorBody();
            JsonObject json = NetworkManager.getInstance().getGson().fromJson(body.string(), JsonObject.class);
            String code = json.get("error").getAsString();
            return messages.containsKey(code) ? code : "UNHANDLED_EXCEPTION";
        } catch (Exception unreadable) {
            return "UNHANDLED_EXCEPTION";
        }
    }
}
