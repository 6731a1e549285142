/*
 * A stand-in for SafetyNet of Google Play services (play-services-safetynet), written from the
 * callers: only getClient(activity) is called. The real one needs Play services on a device and
 * Google's reCAPTCHA service.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
