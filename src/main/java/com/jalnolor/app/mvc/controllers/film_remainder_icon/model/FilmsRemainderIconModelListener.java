/*
 * Callback through which the remainder-film loader delivers its finished movie list.
 */
package com.jalnolor.app.mvc.controllers.film_remainder_icon.model;

import com.jalnolor.app.mvc.model.global.data_types.Movie;

import java.util.List;

public interface FilmsRemainderIconModelListener
{
    void receiveFilmsWithRemainder(List<Movie> moviesWithReminders);
}
