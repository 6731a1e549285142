/*
 * Gson target of the user's consent flags; marketingConsent defaults to false.
 */
package com.jalnolor.app.mvc.network.yp_request;

public class Consents {

    public boolean marketingConsent;
}
