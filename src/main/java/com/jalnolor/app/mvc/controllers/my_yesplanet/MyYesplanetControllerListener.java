/*
 * Takes the email, password and reCAPTCHA token once the base fragment's check succeeds.
 */
package com.jalnolor.app.mvc.controllers.my_yesplanet;

public interface MyYesplanetControllerListener {

    void requestAuthenticationValidation(String email, String password, String token);

}
