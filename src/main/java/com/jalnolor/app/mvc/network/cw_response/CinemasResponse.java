/*
 * Gson target of a cinema list; sites stays empty when the answer lacks it.
 */
package com.jalnolor.app.mvc.network.cw_response;

import java.util.ArrayList;
import java.util.List;

public class CinemasResponse {

    public List<Cinema> sites = new ArrayList<>();
}
