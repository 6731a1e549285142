/*
 * Gson target of the member login answer, filled by field name; clubId stays null when absent.
 */
package com.jalnolor.app.mvc.network.regal_response;

/**
 * Answer of the member login: the session and member tokens and the member's details.
 */
public class LoginResponse {

    public String sessionToken;
    public String memberToken;
    public String membershipId;
    public String firstName;
    public String lastName;
    public String email;
    public String mobilePhone;
    public Integer clubId;
}
