/*
 * A stand-in for SafetyNetClient of Google Play services (play-services-safetynet), written from
 * the callers: verifyWithRecaptcha(siteKey) gives a Task that succeeds with a fresh reCAPTCHA
 * token, as the real one does once the user passes the check. Its listeners run on the main
 * thread, as with the real Task. While a test sets failure, the Task fails with it instead, as the
 * real one does when the reCAPTCHA service can't be reached.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {

    public static Exception failure;

    SafetyNetClient() {
    }

    /**
     * For tests: the token the next check succeeds with instead of a fresh one, once; the real
     * service may, for example, succeed with an empty one.
     */
    public static String nextTokenResult;

    /**
     * siteKey is ignored here, whereas the real client sends it to the reCAPTCHA service, which
     * fails the check for a site key it does not know.
     */
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        if (nextTokenResult != null) {
            String token = nextTokenResult;
            nextTokenResult = null;
            return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(token));
        }
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse("recaptcha-" + UUID.randomUUID()));
    }
}
