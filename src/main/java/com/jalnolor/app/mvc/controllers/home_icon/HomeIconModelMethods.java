/*
 * Model operations the home controller uses: top movies per tab, a banner request, and lookup of a
 * movie by code.
 */
package com.jalnolor.app.mvc.controllers.home_icon;

import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;

import java.util.List;

public interface HomeIconModelMethods {
    List<Movie> getTopMoviesBasedOnFiltering(MovieSQLHandler.MenuType tabState);
    void getBanners();
    Movie getMovieByID(String movieCode);
}
