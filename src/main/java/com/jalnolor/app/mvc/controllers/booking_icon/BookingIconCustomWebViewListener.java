/*
 * Declares package-private callbacks for opening intents, per-WebView setup, JSON requests and
 * deciding when a URL opens externally.
 */
package com.jalnolor.app.mvc.controllers.booking_icon;

import android.webkit.WebView;

interface BookingIconCustomWebViewListener {

    void openIntent(String url);

    void initRegister(WebView view);

    void requestInputJsonFromWebView(String url);

    boolean shouldOpenInExternalBrowserBasedOnUrl(String url);
}
