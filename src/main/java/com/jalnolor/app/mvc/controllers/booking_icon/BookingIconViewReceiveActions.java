/*
 * Lists the actions a booking web view screen must accept: loading or posting URLs, running
 * JavaScript, going back, pausing or resuming, a loading overlay, and queued runnables.
 */
package com.jalnolor.app.mvc.controllers.booking_icon;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public interface BookingIconViewReceiveActions extends MVCViewBaseDelegate {

    void loadUrl(String url);

    void postUrl(String url, String postData);

    void runJS(String query);

    boolean GoBackIfPossible();

    void resumeWebView();

    void pauseWebView();

    void showLoadingAnimation(String bookingHeaderData);

    void hideLoadingAnimation();

    void post(Runnable runnable);
}
