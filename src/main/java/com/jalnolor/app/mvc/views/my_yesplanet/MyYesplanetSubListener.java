/*
 * Callbacks for asking that a username and password be validated and for reporting a failed login
 * with its status code.
 */
package com.jalnolor.app.mvc.views.my_yesplanet;

public interface MyYesplanetSubListener {
    void requestAuthenticationValidation(String username, String password);
    void loginHasFailed(int statusCode);
}
