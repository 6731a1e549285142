/*
 * Stores and reads detailed film records in the Full table: rating code, synopsis, cast, director,
 * duration, categories and trailer link. InsertItem turns one of three source shapes into a Full
 * and writes it as one row. grabByCode reads a single record back by code. injectFilmDetailsTo
 * loads the records for a whole list of movies in one query and attaches each to its movie.
 * Pruning depends on the Movies table, because RemoveUnlisted deletes detail rows whose code has
 * no Movies row.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnolor.app.mvc.model.global.data_types.Full;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.bp_response.EventMaster;
import com.jalnolor.app.mvc.network.cw_response.Movie;

import java.util.ArrayList;
import java.util.List;

public class FullSQLHandler extends BaseHandler {

    public FullSQLHandler(Context context) {
        super(context);
    }

    /**
     * Reads the row by position, so the table's columns must follow the Full constructor's order.
     * Index 5 is read as an int for the duration, and index 6 is the stored cats text, passed
     * through ToArray to give an array.
     */
    @Override
    public Full convertToModel(Cursor cursor) {
        return new Full(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getInt(5),
                ToArray(cursor.getString(6)),
                cursor.getString(7)
        );
    }

    /**
     * Accepts a network Movie, an EventMaster or a model Movie; any other type fails the final
     * cast with a ClassCastException. When getFullInstance yields null, nothing is written and -1
     * is returned; otherwise the result is the insert's row ID.
     */
    @Override
    public long InsertItem(Object o) {
        Full data;
        if (o instanceof Movie) {
            data = transform((Movie) o);
        } else if (o instanceof EventMaster) {
            EventMaster eventMaster = (EventMaster) o;
            data = new Full(
                    eventMaster.code,
                    eventMaster.ratingExportCode,
                    eventMaster.synopsis,
                    eventMaster.cast,
                    eventMaster.directors,
                    eventMaster.length,
                    eventMaster.cats,
                    eventMaster.trailerUrl
            );
        } else {
            data = ((com.jalnolor.app.mvc.model.global.data_types.Movie) o).getFullInstance();
        }

        if (data != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("code", data.code);
            contentValues.put("age_class", data.certificationCode);
            contentValues.put("synopsis", data.synopsisStr);
            contentValues.put("cast", data.castStr);
            contentValues.put("director", data.director);
            contentValues.put("duration", data.duration);
            contentValues.put("cats", arrToString(data.cats));
            contentValues.put("trailer_url", data.trailerUrl);
            return database.insertWithOnConflict("Full", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            return -1;
        }
    }

    /**
     * Fills gaps left null by the network response: missing categories become an empty array, a
     * missing length becomes 0 and a missing trailer link becomes an empty string. The three text
     * fields go through SQLCaller.trimMultipleLanguageText.
     */
    private Full transform(Movie movie) {
        String[] cats;
        if (movie.cats != null) {
            cats = new String[movie.cats.size()];
            cats = movie.cats.toArray(cats);
        } else cats = new String[0];
        int length = 0;
        if (movie.length != null) length = movie.length;
        String trailer = "";
        if (movie.trailerUrl != null) trailer = movie.trailerUrl;

        return new Full(movie.code, movie.ratingName, SQLCaller.trimMultipleLanguageText(movie.synopsis),
                SQLCaller.trimMultipleLanguageText(movie.cast),
                SQLCaller.trimMultipleLanguageText(movie.directors), length, cats, trailer);
    }

    /**
     * The argument is not used and 0 is always returned. After the left join, a Full row with no
     * matching Movies row has a null Movies.edi and is deleted, so only details for films already
     * gone from Movies are cleared.
     */
    @Override
    public int RemoveUnlisted(List<?> listedItems) {
        String query = "DELETE FROM Full WHERE code IN (SELECT Full.code FROM Full LEFT JOIN Movies ON Movies.code=Full.code WHERE Movies.edi IS NULL)";

        database.execSQL(query);
        return 0;
    }

    @Override
    public void ClearTable() {
        String query = "DELETE FROM Full";
        database.execSQL(query);
    }

    @Override
    public List<? extends Object> getAll() {
        return null;
    }

    /**
     * The code is bound as a parameter; the first matching row is returned, or null when there is
     * none.
     */
    public Full grabByCode(String code) {
        String query = "SELECT * FROM Full WHERE code==?";

        Cursor cursor = database.rawQuery(query, new String[]{code});
        if (cursor.moveToFirst()) {
            Full full = convertToModel(cursor);
            cursor.close();
            return full;
        }
        cursor.close();

        return null;
    }

    /**
     * Changes the passed movies in place and returns the same list; movies with no stored details
     * keep whatever Full they already had. Each matched entry is removed from fullList so later
     * scans are shorter. If two movies share a code and Full holds one row for it, only the first
     * of them receives it.
     */
    public List<com.jalnolor.app.mvc.model.global.data_types.Movie> injectFilmDetailsTo(List<com.jalnolor.app.mvc.model.global.data_types.Movie> movies) {
        String query = "SELECT * FROM Full WHERE code IN " + generateQueryBasedOn(movies) + " ORDER BY code ASC";

        Cursor cursor = database.rawQuery(query, null);

        List<Full> fullList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                fullList.add(convertToModel(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();

        int indexOfFullData;
        for (com.jalnolor.app.mvc.model.global.data_types.Movie movie : movies) {
            indexOfFullData = findFilmDetailIn(fullList, movie.code);
            if (indexOfFullData >= 0) {
                movie.setFullInstance(fullList.get(indexOfFullData));
                fullList.remove(indexOfFullData);
            }
        }

        return movies;
    }

    private int findFilmDetailIn(List<Full> full, String targetCode) {
        for (int i = 0; i < full.size(); i++) {
            if (full.get(i).code.equals(targetCode)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds the parenthesised IN list; for example, codes A and O'B give ('A', 'O''B'). A null
     * code becomes the text 'null', and an empty list gives ().
     */
    private String generateQueryBasedOn(List<com.jalnolor.app.mvc.model.global.data_types.Movie> movies) {
        String condition;
        String code;

        condition = "(";
        for (int i = 0; i < movies.size(); i++) {
            code = movies.get(i).code;

            if (i > 0)
                condition += ", ";
            // Quotes are doubled so a code cannot break out of the SQL literal
            condition += String.format("'%s'", String.valueOf(code).replace("'", "''"));
        }
        condition += ")";

        return condition;
    }
}
