/*
 * Turns films from the network layer into rows for the Movies table. The single-film transform
 * rejects films the table cannot hold, and the list transform drops those films. The constructor
 * derives the display date and applies the rule that attributes are never null. A Full with the
 * longer details can be attached afterwards, and getDatabaseQueryValue quotes the code for SQL IN
 * lists.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;

import org.parceler.Parcel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A film as the Movies table keeps it. releaseDate is "yyyy-MM-dd"; hasEventsInTerritory is true
 * for now booking and false for coming soon; apiSource is ValuesAppendix.MAPI or BIGGER_PICTURE.
 */
@Parcel
public class Movie implements InfoTypeMethods {

    public String edi;
    public String movieTitle;
    public String code;
    public String releaseDate;
    public String releaseDateInFormat;
    public int seq;
    public String[] initialAttrs;
    public boolean hasEventsInTerritory;
    public String apiSource;

    /**
     * Neither constructor sets this, so it stays null until setFullInstance is called.
     */
    Full fullInstance;

    public Movie() {
    }

    public Movie(String edi, String movieTitle, String code, String releaseDate, int seq, String[] initialAttrs, boolean hasEventsInTerritory, String apiSource) {
        this.edi = edi;
        this.movieTitle = movieTitle;
        this.code = code;
        this.releaseDate = releaseDate;
        // The display date is worked out only here. Assigning releaseDate later leaves
        // releaseDateInFormat unchanged.
        this.releaseDateInFormat = formatReleaseDate(releaseDate);
        this.seq = seq;
        // Goes through setAttributes so that a null array is stored as an empty one.
        setAttributes(initialAttrs);
        this.hasEventsInTerritory = hasEventsInTerritory;
        this.apiSource = apiSource;
    }

    /**
     * Returns null for a film without code, title, edi or release date, which the Movies table
     * cannot hold.
     */
    public static Movie transform(com.jalnolor.app.mvc.network.cw_response.Movie movie) {
        if (movie.code == null || movie.name == null || movie.edi == null || movie.releaseDate == null)
            return null;

        // A film with no attribute list gets an empty array rather than null.
        String[] attrs = movie.attributeIds != null ? movie.attributeIds.toArray(new String[0]) : new String[0];
        // Only an exact BIGGER_PICTURE match is kept. Any other value, null included, becomes
        // MAPI.
        String apiSource = ValuesAppendix.BIGGER_PICTURE.equals(movie.apiSource) ? ValuesAppendix.BIGGER_PICTURE : ValuesAppendix.MAPI;

        // The response's weight becomes seq, and the name goes through
        // SQLCaller.trimMultipleLanguageText before it is stored as the title.
        return new Movie(movie.edi, SQLCaller.trimMultipleLanguageText(movie.name), movie.code,
                movie.releaseDate, movie.weight, attrs, movie.hasEventsInTerritory, apiSource);
    }

    /**
     * Films that transform cannot convert are left out.
     */
    public static List<Movie> transform(List<com.jalnolor.app.mvc.network.cw_response.Movie> movies) {
        List<Movie> list = new ArrayList<>();
        // The list must not be null. Output order follows input order, minus the rejected films.
        for (com.jalnolor.app.mvc.network.cw_response.Movie movie : movies) {
            Movie transformed = transform(movie);
            if (transformed != null)
                list.add(transformed);
        }
        return list;
    }

    /**
     * "2025-06-01" gives "01/06/2025"; text that does not parse is shown as it is.
     */
    private static String formatReleaseDate(String releaseDate) {
        if (releaseDate == null)
            return "";
        // Both formatters use the app's language locale, not the device default.
        Locale locale = new Locale(ValuesAppendix.LAN_LOCALE_CODE);
        try {
            // New formatters are built on every call because SimpleDateFormat keeps state while it
            // parses.
            return new SimpleDateFormat("dd/MM/yyyy", locale).format(new SimpleDateFormat("yyyy-MM-dd", locale).parse(releaseDate));
        } catch (ParseException e) {
            return releaseDate;
        }
    }

    public Full getFullInstance() {
        return fullInstance;
    }

    public void setFullInstance(Full fullInstance) {
        this.fullInstance = fullInstance;
    }

    /**
     * A null array is kept as an empty one, since callers iterate it.
     */
    @Override
    public void setAttributes(String[] attrs) {
        this.initialAttrs = attrs != null ? attrs : new String[0];
    }

    @Override
    public String[] getAttributes() {
        return initialAttrs;
    }

    /**
     * The quoted code, as the "code IN (...)" queries take it: O'B gives 'O''B'.
     */
    @Override
    public String getDatabaseQueryValue() {
        // Doubling each quote keeps the SQL literal closed. A null code goes through
        // String.valueOf and becomes the text 'null'.
        return "'" + String.valueOf(code).replace("'", "''") + "'";
    }
}
