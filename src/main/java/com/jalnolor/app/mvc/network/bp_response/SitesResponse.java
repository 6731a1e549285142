/*
 * Response body of the BP site list. It starts as an empty list, so a missing key gives no
 * cinemas.
 */
package com.jalnolor.app.mvc.network.bp_response;

import com.jalnolor.app.mvc.network.cw_response.Cinema;

import java.util.ArrayList;
import java.util.List;

public class SitesResponse {

    public List<Cinema> sites = new ArrayList<>();
}
