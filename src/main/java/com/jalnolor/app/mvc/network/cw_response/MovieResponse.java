/*
 * Gson target of a film list; eventMasters stays empty when the answer lacks it.
 */
package com.jalnolor.app.mvc.network.cw_response;

import java.util.ArrayList;
import java.util.List;

public class MovieResponse {

    public List<Movie> eventMasters = new ArrayList<>();
}
