/*
 * Immutable sign-up body whose fields are private and final, with no getters. Gson serializes the
 * fields directly by name when the object is posted as the request body.
 */
package com.jalnolor.app.mvc.network.yp_request;

/**
 * A new user for sign-up; the phone number is already in "+972..." form.
 */
public class UserRequest {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phoneNumber;
    private final String password;
    private final boolean termsAccepted;

    public UserRequest(String firstName, String lastName, String email, String phoneNumber, String password, boolean termsAccepted) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.termsAccepted = termsAccepted;
    }
}
