/*
 * Wraps the member backend's two calls, fetching signing nonces and logging in. Each is a Single
 * built on a service from NetworkManager for the REGAL base URL and subscribed on the io
 * scheduler.
 */
package com.jalnolor.app.mvc.network.regal_member;

import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.network.regal_response.HMACResponse;
import com.jalnolor.app.mvc.network.regal_response.LoginResponse;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The member API: the nonces to sign with, then the login, which the network manager sends with
 * the X-Signature made from them. Results arrive on the main thread.
 */
public class MemberApiController {

    interface MemberService {
        @GET("hmac")
        Single<HMACResponse> getHMAC();

        @FormUrlEncoded
        @POST("member/login")
        Single<LoginResponse> login(@Field("email") String email, @Field("password") String password);
    }

    /**
     * Resolved on each call, so a change of the server property applies to the next request.
     */
    private MemberService service() {
        return NetworkManager.getInstance().create(MemberService.class, ApiConfig.ApiType.REGAL);
    }

    public Single<HMACResponse> getHMAC() {
        return service().getHMAC()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Bad credentials or a missing signature fail with HTTP 401.
     */
    public Single<LoginResponse> login(String email, String password) {
        // The request is sent only on subscription, so the signature has to reach setHMACConfig
        // before subscribing, not merely before calling login.
        return service().login(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
