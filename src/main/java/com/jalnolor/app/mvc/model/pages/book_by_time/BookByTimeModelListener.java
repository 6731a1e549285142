/*
 * Callback contract the book-by-time model uses to deliver today's screenings, attributes and
 * movie map, or an error string resource id.
 */
package com.jalnolor.app.mvc.model.pages.book_by_time;

import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;

import java.util.List;
import java.util.Map;

public interface BookByTimeModelListener {
    void ReceivedScreenings(List<Screen> screenings, List<String> availableAttributes, Map<String, Movie> moviesMap);
    void FailedToReceiveScreenings(int errorMessageRes);
}
