/*
 * Callbacks that report a login success, as a user or a string, or a failure status code.
 */
package com.jalnolor.app.mvc.model.pages.my_jalnolor;

import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;

public interface MyJalnolorModelListener {

    void loginWasSuccessful(String responseString, boolean isJalnolorLogin);
    void loginWasSuccessful(UserAppendix user, boolean isJalnolorLogin);
    /**
     * The Boolean flag holds the login-path value that the model chooses for each call.
     */
    void loginHasFailed(int statusCode, Boolean isJalnolorLogin);
}
