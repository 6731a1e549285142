/*
 * A stand-in for SafetyNetClient of Google Play services (play-services-safetynet), written from
 * the callers: verifyWithRecaptcha(siteKey) gives a Task that succeeds with a fresh reCAPTCHA
 * token, as the real one does once the user passes the check. Its listeners run on the main
 * thread, as with the real Task.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse("recaptcha-" + UUID.randomUUID()));
    }
}
