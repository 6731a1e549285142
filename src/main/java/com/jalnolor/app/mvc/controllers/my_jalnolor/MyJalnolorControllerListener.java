/*
 * Requests the account page sends its model: credential login with a reCAPTCHA token,
 * Facebook-token login, and a login taking a Context.
 */
package com.jalnolor.app.mvc.controllers.my_jalnolor;

import android.content.Context;

public interface MyJalnolorControllerListener {

    void requestAuthenticationValidation(String username, String password, String recaptchaToken);
    void requestAuthenticationUsingFacebookToken(String token);

    void regalLogin(String username, String password, Context context);

}
