/*
 * Callbacks for login outcomes: a Facebook access token, credentials to validate, or a failure
 * code.
 */
package com.jalnolor.app.mvc.views.my_jalnolor;

public interface MyJalnolorSubListener {
    void receivedFacebookAccessToken(String accessToken);

    void requestAuthenticationValidation(String username, String password);

    void loginHasFailed(int errorCode);
}
