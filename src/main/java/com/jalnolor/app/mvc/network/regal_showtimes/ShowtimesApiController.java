package com.jalnolor.app.mvc.network.regal_showtimes;

/**
 * Showtimes of the member API. The code builds it but calls nothing on it yet.
 */
public class ShowtimesApiController {
}
