/*
 * Posts credentials to the BP login endpoint and returns the answer as a cold Single. The service
 * is built through NetworkManager for the BIGGER_PICTURE backend on each call.
 */
package com.jalnolor.app.mvc.network.bp_login;

import com.jalnolor.app.mvc.network.bp_request.LoginRequest;
import com.jalnolor.app.mvc.network.bp_response.LoginResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * BP login; its token is what later BP calls carry. The Single is not scheduled.
 */
public class LoginApiController {

    interface LoginService {
        @POST("login")
        Single<LoginResponse> login(@Body LoginRequest request);
    }

    public Single<LoginResponse> login(LoginRequest request) {
        // The request object is serialised as the JSON body. Nothing is sent until the caller
        // subscribes.
        return NetworkManager.getInstance().create(LoginService.class, ApiConfig.ApiType.BIGGER_PICTURE)
                .login(request);
    }
}
