/*
 * Fields are matched to JSON by name, and consents stays null when absent.
 */
package com.jalnolor.app.mvc.network.yp_request;

/**
 * The user's contact details, sent to update them and received with the user.
 */
public class Customer {

    public String id;
    public String firstName;
    public String lastName;
    public String email;
    public String phoneNumber;
    public Consents consents;
}
