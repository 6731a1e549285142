/*
 * Logs a user in through two requests in sequence. The token controller exchanges username,
 * password and captcha token for an access token, then the user controller uses that token to
 * fetch the user, who is sent to a weakly held listener. Every error from either request goes to
 * one handler. That handler reports a credentials failure when an HTTP error body contains
 * "Invalid", and otherwise reports an internet error and records the throwable in Crashlytics.
 */
package com.jalnolor.app.mvc.model.pages.my_yesplanet;

import android.content.res.Resources;

import com.jalnolor.app.mvc.controllers.my_yesplanet.MyYesplanetControllerListener;
import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.network.yp_response.TokenResponse;
import com.jalnolor.app.mvc.network.yp_token.TokenApiController;
import com.jalnolor.app.mvc.network.yp_users.UserApiController;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class MyYesplanetModel extends MVCModelBaseDelegate implements MyYesplanetControllerListener {
    private final WeakReference<MyYesplanetModelListener> controllerListenerReference;

    private TokenApiController tokenApiController;
    private UserApiController userApiController;

    private String TAG = "Login-Recaptch";

    public MyYesplanetModel(Resources resources, MyYesplanetModelListener listener) {
        controllerListenerReference = new WeakReference<>(listener);
        tokenApiController = new TokenApiController(false);
        userApiController = new UserApiController(true);
    }

    // MARK Private

    private MyYesplanetModelListener getControllerDelegate() {
        return controllerListenerReference.get();
    }

    @Override
    public void requestAuthenticationValidation(String username, String password, String captchaToken) {
        tokenApiController.login(username, password, captchaToken)
                .subscribe(
                        resp -> handleResponse(resp),
                        e -> handleError(e));
    }

    /**
     * Only the access token is taken from the token response.
     */
    private void handleResponse(TokenResponse tokenResponse) {
        requestUser(tokenResponse.accessToken);
    }

    private void requestUser(String accessToken) {
        // Success passes the fetched user straight to the listener. Errors share the token step's
        // handler.
        userApiController.login(accessToken)
                .subscribe(
                        resp -> getControllerDelegate().loginWasSuccessful(resp),
                        e -> handleError(e));
    }

    /**
     * showError is always true, so every failure callback asks for the error to be shown.
     */
    private void handleError(Throwable throwable) {
        Boolean showError = true;
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            ResponseBody responseBody = exception.response().errorBody();
            // An HttpException with no error body leads to no callback and no Crashlytics record.
            if (responseBody != null) {
                try {
                    // Reads the whole error body as text. The match is a case-sensitive substring
                    // test, so "Invalid" anywhere in the body counts as rejected credentials.
                    if (responseBody.string().contains("Invalid")) {
                        getControllerDelegate().loginHasFailed(NetworkAppendix.PostLoginResult.LOGIN_CREDENTIALS_FAILED.code, showError);
                    } else {
                        getControllerDelegate().loginHasFailed(NetworkAppendix.PostLoginResult.INTERNET_ERROR.code, showError);
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(new Throwable(throwable));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    getControllerDelegate().loginHasFailed(NetworkAppendix.PostLoginResult.INTERNET_ERROR.code, showError);
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(new Throwable(throwable));
                }
            }
        } else {
            // Non-HTTP errors, such as connection failures, are always reported as INTERNET_ERROR
            // and sent to Crashlytics.
            getControllerDelegate().loginHasFailed(NetworkAppendix.PostLoginResult.INTERNET_ERROR.code, showError);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(new Throwable(throwable));
        }
    }

}
