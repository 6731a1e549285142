/*
 * Callbacks for login outcomes, plus dialog dismissal and access to the listener's Context.
 */
package com.jalnolor.app.mvc.model.pages.my_yesplanet;

import android.content.Context;

import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;

public interface MyYesplanetModelListener {

    void loginWasSuccessful(UserAppendix user);
    /**
     * statusCode takes a NetworkAppendix.PostLoginResult code.
     */
    void loginHasFailed(int statusCode, Boolean isJalnolorLogin);
    void dismissDialog();
    Context getContext();
}
