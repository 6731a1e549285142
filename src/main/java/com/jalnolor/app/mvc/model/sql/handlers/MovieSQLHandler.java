/*
 * Stores film listings in the Movies table and answers the app's film queries against it.
 * InsertItem writes one row per network movie or model Movie, adding a numeric release_date_sort
 * key derived from the release date. Most readers build their SQL through BQ, which groups rows by
 * code and keeps the lowest seq. BQ can limit results to a parenthesised IN list of codes and to
 * the hasEventsInTerritory value chosen by MenuType. The generateFilmInQuery helpers build those
 * IN lists with single quotes doubled, and every reader maps its cursor through convertToModel's
 * fixed eight-column order.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.data_types.appendix.FilmRelatedType;
import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.global.data_types.daily.MovieHolderScreensGrouped;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MovieSQLHandler extends BaseHandler {

    public MovieSQLHandler(Context context) {
        super(context);
    }

    /**
     * Column 6 is stored as 1 or 0 by InsertItem, and only 1 reads back as true.
     */
    @Override
    public Movie convertToModel(Cursor cursor) {
        // Column order is edi, title, code, release_date, seq, inital_attrs, hasEventsInTerritory,
        // api_source.
        return new Movie(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getInt(4),
                ToArray(cursor.getString(5)),
                cursor.getInt(6) == 1,
                cursor.getString(7)
        );
    }

    /**
     * filmCodes is pasted straight after "code IN", so it must be an empty string or a
     * parenthesised list such as ('A', 'B'). now_booking selects hasEventsInTerritory 1 and
     * coming_soon selects 0. Results are ordered by lowest seq, then title.
     */
    public List<Movie> GetTopFilms(String filmCodes, MenuType menuType) {
        List<Movie> list = new ArrayList<>();
        String conditions = "hasEventsInTerritory == " + menuType.getHasEventInTerritory();
        String order = "ORDER BY seq asc, title asc";
        String query = BQ.BuildGetQuery(filmCodes, conditions, order);

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * Uses the same filter as GetTopFilms but orders by the yyyyMMdd integer in release_date_sort,
     * so dates sort chronologically. Rows whose date failed to parse hold 1 and come first.
     */
    public List<Movie> GetByReleaseDate(String filmCodes, MenuType menuType) {
        List<Movie> list = new ArrayList<>();

        String filterQuery = "ORDER BY hasEventsInTerritory desc, release_date_sort asc, title asc";
        String conditionQuery = "hasEventsInTerritory == " + menuType.getHasEventInTerritory();

        String query = BQ.BuildGetQuery(filmCodes, conditionQuery, filterQuery);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * Uses the same filter as GetTopFilms, ordered only by title.
     */
    public List<Movie> GetMoviesByAZ(String filmCodes, MenuType menuType) {
        List<Movie> list = new ArrayList<>();
        String filterQuery = "ORDER BY title asc";
        String conditionQuery = "hasEventsInTerritory == " + menuType.getHasEventInTerritory();

        String query = BQ.BuildGetQuery(filmCodes, conditionQuery, filterQuery);

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * Limits the result to films referenced by the given screens, one row per code, ordered by
     * code. An empty list yields (), which BQ still adds because it is not an empty string.
     */
    public List<Movie> getFilmsBasedOnScreens(List<Screen> data) {
        List<Movie> films = new ArrayList<>();
        String filmCodes = generateFilmInQuery(data);
        String conditionQuery = "";
        String orderByFilter = "ORDER BY code asc";

        String query = BQ.BuildGetQuery(filmCodes, conditionQuery, orderByFilter);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            films.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return films;
    }

    public List<Movie> getFilmsByCodeList(List<String> data) {
        List<Movie> films = new ArrayList<>();

        // Quotes are doubled so a code cannot break out of the SQL literal
        List<String> escapedCodes = new ArrayList<>();
        for (String code : data) {
            escapedCodes.add(String.valueOf(code).replace("'", "''"));
        }
        // Joining with ',' and wrapping the result in quotes turns A and B into 'A','B'. This
        // query has no GROUP BY, so a code stored in several rows yields several films.
        String generatedCodes = TextUtils.join("','", escapedCodes);
        String query = "SELECT edi, title, code, release_date, seq, inital_attrs, hasEventsInTerritory, api_source FROM Movies WHERE code IN (";
        query += "'" + generatedCodes + "'" + ")";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            films.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return films;
    }

    /**
     * If several rows share the code, the last one read is returned; null is returned when none
     * match.
     */
    public Movie getFilmByCode(String code) {
        Movie movie = null;

        String query = String.format("%s='%s'", "SELECT edi, title, code, release_date, seq, inital_attrs, hasEventsInTerritory, api_source FROM Movies WHERE code", String.valueOf(code).replace("'", "''"));
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            movie = convertToModel(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return movie;
    }

    /**
     * Like getFilmsBasedOnScreens, but takes grouped daily holders and orders by lowest seq, then
     * title.
     */
    public List<Movie> getFilmsBasedOnCodes(List<MovieHolderScreensGrouped> data) {
        List<Movie> films = new ArrayList<>();
        String filmCodes = generateFilmInQuery(data);
        String conditionQuery = "";
        String orderByFilter = "ORDER BY seq asc, title asc";

        String query = BQ.BuildGetQuery(filmCodes, conditionQuery, orderByFilter);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            films.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return films;
    }

    /**
     * The inner join keeps only films that have a reminder row. GROUP BY with MIN(seq) gives one
     * row per code, and SQLite fills the other bare columns from the row holding that minimum.
     */
    public List<Movie> getAllFilmsWithRemainder() {
        List<Movie> films = new ArrayList<>();
        final String sqlGetFilmsWithRemainder = "SELECT m.edi, m.title, m.code, m.release_date, MIN(m.seq) AS seq, m.inital_attrs, m.hasEventsInTerritory, m.api_source FROM Movies as m inner join MovieReminders as r on m.code == r.code group by m.code";

        Cursor cursor = database.rawQuery(sqlGetFilmsWithRemainder, new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            films.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return films;
    }

    /**
     * Films are keyed by code, and the HashMap does not keep the query's seq and title order.
     * Codes with no Movies row are simply absent from the map.
     */
    public Map<String, Movie> getMapOfFilms(List<String> data) {
        Map<String, Movie> map = new HashMap<>();
        String filmCodes = generateFilmInQueryBasedOnRawCodes(data);
        String conditionQuery = "";
        String orderByFilter = "ORDER BY seq asc, title asc";

        String query = BQ.BuildGetQuery(filmCodes, conditionQuery, orderByFilter);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Movie movie = convertToModel(cursor);
            map.put(movie.code, movie);
            cursor.moveToNext();
        }
        cursor.close();

        return map;
    }

    /**
     * A network movie that Movie.transform cannot convert returns -1 without writing, and any
     * other non-Movie type fails the cast. The boolean flag is stored as 1 or 0 to match the
     * hasEventsInTerritory filters.
     */
    @Override
    public long InsertItem(Object o) {
        Movie data;
        if (o instanceof com.jalnolor.app.mvc.network.cw_response.Movie) {
            data = Movie.transform((com.jalnolor.app.mvc.network.cw_response.Movie) o);
            if (data == null) return -1;
        } else data = (Movie) o;

        ContentValues contentValues = new ContentValues();
        contentValues.put("edi", data.edi);
        contentValues.put("title", data.movieTitle);
        contentValues.put("code", data.code);
        contentValues.put("release_date", data.releaseDate);
        contentValues.put("seq", data.seq);
        contentValues.put("inital_attrs", arrToString(data.initialAttrs));
        contentValues.put("release_date_sort", ConvertReleaseDateToSort(data.releaseDate));
        contentValues.put("api_source", data.apiSource);
        contentValues.put("hasEventsInTerritory", data.hasEventsInTerritory ? 1 : 0);

        return database.insertWithOnConflict("Movies", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Turns a yyyy-MM-dd string into the integer yyyyMMdd: year times 10000, plus month times 100,
     * plus day. One is added to the month because Calendar months start at 0, so numeric order
     * equals date order. On a ParseException the stack trace is printed and 1 is returned.
     */
    private int ConvertReleaseDateToSort(String releaseDate) {
        int dt = 1;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale(ValuesAppendix.LAN_LOCALE_CODE));
        Calendar calendar = simpleDateFormat.getCalendar();

        try {
            calendar.setTime(simpleDateFormat.parse(releaseDate));
            dt = (calendar.get(Calendar.YEAR) * 10000) + ((calendar.get(Calendar.MONTH) + 1) * 100) + calendar.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dt;
    }

    /**
     * Builds a parenthesised, comma-separated list of quoted codes from getRelatedFilmCode, such
     * as ('A', 'O''B'); a null code becomes 'null'.
     */
    private <T extends FilmRelatedType> String generateFilmInQuery(List<T> data) {
        String condition;
        String code;

        condition = "(";
        for (int i = 0; i < data.size(); i++) {
            code = data.get(i).getRelatedFilmCode();
            if (i > 0)
                condition += ", ";
            condition += String.format("'%s'", String.valueOf(code).replace("'", "''"));
        }
        condition += ")";

        return condition;
    }

    /**
     * Builds the same list as generateFilmInQuery, but from plain code strings.
     */
    private String generateFilmInQueryBasedOnRawCodes(List<String> data) {
        String condition;
        String code;

        condition = "(";
        for (int i = 0; i < data.size(); i++) {
            code = data.get(i);
            if (i > 0)
                condition += ", ";
            condition += String.format("'%s'", String.valueOf(code).replace("'", "''"));
        }
        condition += ")";

        return condition;
    }

    /**
     * Reads every row without grouping, so a code stored more than once appears more than once.
     */
    @Override
    public List<Movie> getAll() {
        List<Movie> list = new ArrayList<>();
        String query = "SELECT edi, title, code, release_date, seq, inital_attrs, hasEventsInTerritory, api_source FROM Movies ORDER BY seq asc, title asc";

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(convertToModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * The list is cast unchecked to InfoTypeMethods. Every Movies row whose code is not in the
     * generated list is deleted, and the number of deleted rows is returned.
     */
    @Override
    public int RemoveUnlisted(List<?> listedItems) {
        String values = BaseHandler.generateValuesQuery((List<InfoTypeMethods>) listedItems);
        return database.delete("Movies", "code NOT IN " + values, null);
    }

    /**
     * filmCode needs at least four characters, or substring throws. Rows whose edi starts with
     * those four characters are walked in the order SQLite returns them. The code of the
     * zero-based moviePosterID-th row is returned, so 2 picks the third match, and an empty string
     * is returned when there are fewer matches.
     */
    public String findPosterFilmCode(String filmCode, int moviePosterID) {
        String pureVersionFilmCode = String.format("'%s%%'", filmCode.substring(0, 4).replace("'", "''"));
        String query = "SELECT edi, title, code, release_date, seq, inital_attrs, hasEventsInTerritory, api_source FROM Movies WHERE edi LIKE " + pureVersionFilmCode;

        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        int currentID = 0;
        while (!cursor.isAfterLast()) {
            Movie movie = convertToModel(cursor);
            if (currentID == moviePosterID) {
                cursor.close();
                return movie.code;
            }
            cursor.moveToNext();
            currentID++;
        }
        cursor.close();

        return "";
    }

    @Override
    public void ClearTable() {
        String sqlTableQuery = "DELETE FROM Movies";
        database.execSQL(sqlTableQuery);
    }

    /**
     * GROUP BY code with MIN(seq) keeps one row per film, carrying its lowest seq. An empty
     * filmCodesIn or conditionQuery is left out; with both, ('A') and hasEventsInTerritory == 1
     * give WHERE code IN ('A') AND hasEventsInTerritory == 1. filterQuery is appended after GROUP
     * BY, so it must be an ORDER BY clause or empty.
     */
    private static class BQ {
        static final String mainQuery = "SELECT edi, title, code, release_date, MIN(seq) AS seq, inital_attrs, hasEventsInTerritory, api_source FROM Movies %s GROUP BY code %s";

        public static String BuildGetQuery(String filmCodesIn, String conditionQuery, String filterQuery) {
            String whereQuery = "";

            if (!filmCodesIn.equals(""))
                whereQuery = "WHERE code IN " + filmCodesIn;

            if (!conditionQuery.equals("")) {
                if (whereQuery.equals("")) {
                    whereQuery = "WHERE " + conditionQuery;
                } else {
                    whereQuery += " AND " + conditionQuery;
                }
            }

            return String.format(mainQuery, whereQuery, filterQuery);
        }
    }

    /**
     * Maps a menu tab to the hasEventsInTerritory value the list queries filter on: now_booking
     * needs 1 and coming_soon needs 0.
     */
    public enum MenuType {
        now_booking(0),
        coming_soon(1);

        private int id;

        MenuType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Only tag 0 gives now_booking; every other value, negatives included, gives coming_soon.
         */
        public static MenuType BuildFromTag(int menuTag) {
            switch (menuTag) {
                case 0:
                    return now_booking;
            }
            return coming_soon;
        }

        public int getHasEventInTerritory() {
            if (this == now_booking) return 1;
            return 0;
        }

        @Override
        public String toString() {
            switch (this) {
                case now_booking:
                    return ValuesAppendix.NOW_BOOKING_VALUE;
                case coming_soon:
                    return ValuesAppendix.COMING_SOON_VALUE;
                default:
                    return "";
            }
        }
    }
}
