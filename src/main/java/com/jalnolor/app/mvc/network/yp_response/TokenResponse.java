/*
 * Gson target of a token answer, holding the access and refresh tokens.
 */
package com.jalnolor.app.mvc.network.yp_response;

public class TokenResponse {

    public String accessToken;
    public String refreshToken;
}
