/*
 * Collects the screens of one film under its code, with the Movie object attached afterwards
 * through setMovie. The same code is returned as the FilmRelatedType key, so grouping and lookup
 * use one value.
 */
package com.jalnolor.app.mvc.model.global.data_types.daily;

import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.data_types.appendix.FilmRelatedType;

import java.util.ArrayList;
import java.util.List;

public class MovieHolderScreensGrouped implements FilmRelatedType{

    public String emCode;
    private Movie movie;

    public List<Screen> screens;


    public MovieHolderScreensGrouped(String emCode) {
        this.emCode = emCode;
        // Starts with an empty mutable list so callers can append screens straight away.
        screens = new ArrayList<>();
    }

    /**
     * Null until setMovie has been called.
     */
    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
    }

    @Override
    public String getRelatedFilmCode() {
        return emCode;
    }
}
