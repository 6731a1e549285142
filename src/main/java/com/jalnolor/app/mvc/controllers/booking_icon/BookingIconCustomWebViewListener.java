package com.jalnolor.app.mvc.controllers.booking_icon;

import android.webkit.WebView;

/**
 * Package-private, so only this package can implement or call it.
 */
interface BookingIconCustomWebViewListener {

    void openIntent(String webIntentAsString);

    void initRegister(WebView theWebView);

    void requestInputJsonFromWebView(String webQuery);

    boolean shouldOpenInExternalBrowserBasedOnUrl(String url);
}
