/*
 * Body of the BP login POST; both fields carry fixed default values.
 */
package com.jalnolor.app.mvc.network.bp_request;

/**
 * The app's own BP API user; the BP login answers it with the token later BP calls carry.
 */
public class LoginRequest {

    public String username = "jalnolor-app";
    public String password = "bp-app-secret";
}
