/*
 * Contract for objects that can report the code of the film they belong to.
 */
package com.jalnolor.app.mvc.model.global.data_types.appendix;

public interface FilmRelatedType {

    String getRelatedFilmCode();

}
