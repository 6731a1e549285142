package com.jalnolor.app.mvc.network.regal_movies;

/**
 * Films of the member API. The code builds it but calls nothing on it yet.
 */
public class MoviesApiController {
}
