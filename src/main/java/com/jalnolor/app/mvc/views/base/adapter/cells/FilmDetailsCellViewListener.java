/*
 * Receives taps on a film details row's trailer and read-more controls.
 */
package com.jalnolor.app.mvc.views.base.adapter.cells;

public interface FilmDetailsCellViewListener {

    public void readMoreButtonTapped();
    public void trailerButtonTapped();
}
