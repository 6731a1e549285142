/*
 * Gson target of one theatre entry, holding only theatreCode.
 */
package com.jalnolor.app.mvc.network.regal_response;

/**
 * A theatre showing a film; theatreCode is numeric.
 */
public class RegalCinemasForMovieResponse {

    public String theatreCode;
}
