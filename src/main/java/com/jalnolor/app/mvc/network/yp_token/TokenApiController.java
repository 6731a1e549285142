/*
 * Requests tokens from the user account backend with a form-encoded POST to token, using the OAuth
 * 2 password grant for login and the refresh_token grant for refresh. Both calls store the answer
 * in doOnSuccess, which sits upstream of observeOn. The tokens are therefore saved on the io
 * thread before the subscriber sees the result.
 */
package com.jalnolor.app.mvc.network.yp_token;

import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.network.yp_response.TokenResponse;
import com.jalnolor.app.mvc.services.PreferencesManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Access and refresh tokens of the user account backend. Each token answer is stored in the
 * preferences, where the user, booking and e-ticket calls read it. Results arrive on the main
 * thread.
 */
public class TokenApiController {

    /**
     * Both methods post to the same path; only grant_type and the fields sent differ.
     */
    interface TokenService {
        @FormUrlEncoded
        @POST("token")
        Single<TokenResponse> login(@Field("grant_type") String grantType, @Field("username") String username,
                                    @Field("password") String password, @Field("recaptchaToken") String recaptchaToken);

        @FormUrlEncoded
        @POST("token")
        Single<TokenResponse> refreshToken(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);
    }

    /**
     * authorized is unused: the token calls carry no user token (the code passes false).
     */
    public TokenApiController(boolean authorized) {
    }

    /**
     * Built on each call, through the shared NetworkManager, for the YES_PLANET base URL.
     */
    private TokenService service() {
        return NetworkManager.getInstance().create(TokenService.class, ApiConfig.ApiType.YES_PLANET);
    }

    /**
     * Bad credentials fail with an HttpException whose body contains "Invalid".
     */
    public Single<TokenResponse> login(String username, String password, String recaptchaToken) {
        return service().login("password", username, password, recaptchaToken)
                .doOnSuccess(TokenApiController::storeTokens)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A failed refresh stores nothing, since doOnSuccess runs only on success, so the previous
     * tokens stay.
     */
    public Single<TokenResponse> refreshToken(String refreshToken) {
        return service().refreshToken("refresh_token", refreshToken)
                .doOnSuccess(TokenApiController::storeTokens)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Overwrites both stored tokens with whatever the answer holds. It is public so that sign-up
     * can store the tokens that come with a new user.
     */
    public static void storeTokens(TokenResponse tokens) {
        PreferencesManager.getInstance().setAccessToken(tokens.accessToken);
        PreferencesManager.getInstance().setRefreshToken(tokens.refreshToken);
    }
}
