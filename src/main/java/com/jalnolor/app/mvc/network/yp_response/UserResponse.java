/*
 * accessToken holds both tokens as a TokenResponse, which signup hands to storeTokens.
 */
package com.jalnolor.app.mvc.network.yp_response;

import com.jalnolor.app.mvc.network.yp_request.Customer;

/**
 * The user and the tokens that go with it.
 */
public class UserResponse {

    public Customer customer;
    public TokenResponse accessToken;
}
