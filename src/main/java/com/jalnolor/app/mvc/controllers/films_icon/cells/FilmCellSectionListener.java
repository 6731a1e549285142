package com.jalnolor.app.mvc.controllers.films_icon.cells;

import com.jalnolor.app.mvc.model.global.data_types.Movie;

/**
 * FilmCellSectionListener
 * The interface used for receiving responses from cells.
 */

public interface FilmCellSectionListener {

    /**
     * Receives the film of the section whose cell was tapped.
     */
    void onFilmTapped(Movie mFilm);

}
