/*
 * A stand-in for SafetyNetApi of Google Play services (play-services-safetynet), written from the
 * callers: only RecaptchaTokenResponse.getTokenResult() is called.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {

        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
