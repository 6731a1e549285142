/*
 * Gson target of one film, used in the movie list answers and as the element of the member API's
 * film feed.
 */
package com.jalnolor.app.mvc.network.cw_response;

import java.util.List;

/**
 * A film ("event master") as the movie APIs send it. The short list fills code, name, edi,
 * releaseDate ("yyyy-MM-dd"), weight (sort order), attributeIds, hasEventsInTerritory (true: now
 * booking, false: coming soon) and apiSource ("mapi" / "biggerPicture"); the full list also fills
 * ratingName, synopsis, cast, directors, length, cats and trailerUrl.
 */
public class Movie {

    public String code;
    public String name;
    public String edi;
    public String releaseDate;
    /**
     * This is an int, so a film sent without weight sorts as 0.
     */
    public int weight;
    public List<String> attributeIds;
    public boolean hasEventsInTerritory;
    public String apiSource;

    public String ratingName;
    public String synopsis;
    public String cast;
    public String directors;
    /**
     * This is an Integer rather than an int, so a short-list film without length keeps null.
     */
    public Integer length;
    public List<String> cats;
    public String trailerUrl;
}
