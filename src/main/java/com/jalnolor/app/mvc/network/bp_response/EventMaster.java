/*
 * Maps the BP API's films onto the network Movie type that the main movie API uses. The rest of
 * the app, including Movie.transform, can then treat both sources alike.
 */
package com.jalnolor.app.mvc.network.bp_response;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_response.Movie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A film as the BP API sends it: the movie keys, with the rating as ratingExportCode and cats as
 * an array.
 */
public class EventMaster {

    public String code;
    public String name;
    public String edi;
    public String releaseDate;
    public int weight;
    public List<String> attributeIds;
    public boolean hasEventsInTerritory;

    public String ratingExportCode;
    public String synopsis;
    public String cast;
    public String directors;
    public int length;
    public String[] cats;
    public String trailerUrl;

    /**
     * A new mutable list of movies, one per BP film, marked as BP movies.
     */
    public static List<Movie> bpMoviesMapper(List<EventMaster> eventMasters) {
        List<Movie> movies = new ArrayList<>();
        for (EventMaster em : eventMasters) {
            // Each entry gets a new network Movie, so the mapped list shares no objects with the
            // input except the lists and strings it copies across.
            Movie movie = new Movie();
            movie.code = em.code;
            movie.name = em.name;
            movie.edi = em.edi;
            movie.releaseDate = em.releaseDate;
            movie.weight = em.weight;
            // The same list object is assigned, so a change made through either one shows in both.
            movie.attributeIds = em.attributeIds;
            movie.hasEventsInTerritory = em.hasEventsInTerritory;
            // Set here so that Movie.transform keeps BIGGER_PICTURE instead of falling back to
            // MAPI.
            movie.apiSource = ValuesAppendix.BIGGER_PICTURE;
            // The BP rating field is renamed into the field the main API fills.
            movie.ratingName = em.ratingExportCode;
            movie.synopsis = em.synopsis;
            movie.cast = em.cast;
            movie.directors = em.directors;
            movie.length = em.length;
            // Arrays.asList gives a fixed-size view over the same array. A missing array stays
            // null.
            movie.cats = em.cats != null ? Arrays.asList(em.cats) : null;
            movie.trailerUrl = em.trailerUrl;
            movies.add(movie);
        }
        return movies;
    }
}
