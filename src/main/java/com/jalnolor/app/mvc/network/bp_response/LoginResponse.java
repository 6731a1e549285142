/*
 * Response body of the BP login. The token field is read from the JSON answer.
 */
package com.jalnolor.app.mvc.network.bp_response;

public class LoginResponse {

    public String token;
}
