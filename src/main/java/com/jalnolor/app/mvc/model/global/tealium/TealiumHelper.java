/*
 * Static receiving end for the page-path events and counter maps that TealiumData builds and
 * passes to trackEvent.
 */
package com.jalnolor.app.mvc.model.global.tealium;

import android.app.Application;

import java.util.Map;

public final class TealiumHelper {

    private static final String TEALIUM_MAIN = "main";

    public static void initialize(Application application) {
    }

    public static void trackEvent(String eventName, Map<String, String> data) {
    }


}
