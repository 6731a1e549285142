/*
 * Reads and writes the Cinemas table together with its Favorites table. Most reads use a shared
 * query that LEFT JOINs Favorites, so each row ends with two favorite columns that convertToModel
 * reads at indexes 11 and 12. Filters take a ready-made parenthesized id list that is spliced into
 * the SQL. Distances are computed from the position stored in LocationAppendix, and -1 marks a
 * distance that is not yet known.
 */
package com.jalnolor.app.mvc.model.sql.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.global.prefs.LocationAppendix;

import java.util.ArrayList;
import java.util.List;

public class CinemaSQLHandler extends BaseHandler {

    public CinemaSQLHandler(Context context) {
        super(context);
    }

    @Override
    public Cinema convertToModel(Cursor row)
    {
        Cinema cinema = new Cinema(
                row.getInt(0),          //_id
                row.getString(1),       //name
                row.getString(2),       //address
                row.getString(3),       //post_code
                Double.parseDouble(row.getString(4)),          //longitude
                Double.parseDouble(row.getString(5)),          //latitude
                row.getString(6),       //phone
                row.getDouble(7),       //distance
                ToArray(row.getString(8)),          //initial_attrs
                row.getString(9),          //url
                row.getString(10));   //api-source

        //FAVORITE 11, IS_USER_FAVORITE 12
        cinema.setFavoriteStatus(row.getInt(11), row.getInt(12));
        return cinema;
    }

    @Override
    public List<Cinema> getAll()
    {
        List<Cinema> cinemas = new ArrayList<>();
        // The two literal zeros fill the favorite columns so convertToModel can read indexes 11
        // and 12. Every cinema from getAll is therefore reported as not a favorite.
        Cursor cursor = database.rawQuery("SELECT *, 0, 0 FROM Cinemas ORDER BY name asc", null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            cinemas.add(convertToModel(cursor));
        }
        cursor.close();
        return cinemas;
    }

    /**
     * queryLimit is a parenthesized id list such as "(4, 9)"; null or empty returns all cinemas.
     */
    public List<Cinema> GetCinemasAZ(String queryLimit)
    {
        List<Cinema> cinemas = new ArrayList<>();
        Cursor cursor = database.rawQuery(CinemaQueries.BuildGetQuery(queryLimit, "ORDER BY C.name asc"), null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            cinemas.add(convertToModel(cursor));
        }
        cursor.close();
        return cinemas;
    }

    public List<Cinema> GetCinemasNear(String queryLimit)
    {
        List<Cinema> cinemas = new ArrayList<>();
        // Unknown distances are stored as -1, so in ascending order those cinemas come before any
        // cinema with a computed distance.
        String query = CinemaQueries.BuildGetQuery(queryLimit, "ORDER BY distance asc, name asc");
        Cursor cursor = database.rawQuery(query, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            cinemas.add(convertToModel(cursor));
        }
        cursor.close();
        return cinemas;
    }

    public List<Cinema> GetCinemasFavorites(String queryLimit)
    {
        List<Cinema> cinemas = new ArrayList<>();
        // The INNER JOIN keeps only cinemas that have a Favorites row, which is why favorite is
        // the constant 1 here. Ordering by is_user_favorite descending puts user-chosen favorites
        // first.
        queryLimit = queryLimit == null || queryLimit.equals("") ? "" : "WHERE _id IN " + queryLimit;
        String sqlForFavorites =String.format("SELECT Cinemas.*, 1 AS favorite, Favorites.is_user_favorite AS is_user_favorite " +
                "FROM Cinemas " +
                "INNER JOIN Favorites ON Cinemas._id == Favorites.siteId " +
                "%s " +
                "ORDER BY is_user_favorite desc, name asc", queryLimit);
        Cursor cursor = database.rawQuery(sqlForFavorites, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            cinemas.add(convertToModel(cursor));
        }
        cursor.close();
        return cinemas;
    }

    /**
     * Keyed by cinema id, which lets callers look a cinema up directly instead of scanning a list.
     */
    public SparseArray<Cinema> getMapOfCinemas(String queryLimit)
    {
        SparseArray<Cinema> cinemas = new SparseArray<>();
        String query = CinemaQueries.BuildGetQuery(queryLimit, "ORDER BY name asc");
        Cursor cursor = database.rawQuery(query, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            Cinema cinema = convertToModel(cursor);
            cinemas.put(cinema.id, cinema);
        }
        cursor.close();
        return cinemas;
    }

    public List<Cinema> GetCinemasByCodeList(String codeList)
    {
        List<Cinema> cinemas = new ArrayList<>();
        Cursor cursor = database.rawQuery(CinemaQueries.BuildGetQuery(codeList, "ORDER BY C.name asc"), null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            cinemas.add(convertToModel(cursor));
        }
        cursor.close();
        return cinemas;
    }

    /**
     * Counts every Favorites row, user-chosen or not.
     */
    public int GetFavoritesCount()
    {
        int cnt = 0;
        String sql = "SELECT COUNT(*) AS CNT FROM Favorites";
        Cursor c = database.rawQuery(sql, null);
        if(c.moveToFirst())
        {
            cnt = c.getInt(0);
        }
        c.close();
        return cnt;
    }

    @Override
    public long InsertItem(Object item)
    {
        // Accepts either a network response Cinema, which is converted first, or a model Cinema.
        // Any other type throws ClassCastException.
        Cinema cin =
                item instanceof com.jalnolor.app.mvc.network.cw_response.Cinema ?
                        Cinema.transform((com.jalnolor.app.mvc.network.cw_response.Cinema) item) :
                        (Cinema)item;
        ContentValues cv = new ContentValues();
        cv.put("_id", cin.id);
        cv.put("name", cin.name);
        cv.put("address", cin.address);
        cv.put("post_code", cin.postcode);
        // Coordinates are written as strings to match the parseDouble calls in convertToModel.
        cv.put("longitude", "" + cin.longitude);
        cv.put("latitude", "" + cin.latitude);
        cv.put("phone", cin.phone);
        // A new row starts with the unknown-distance marker until UpdateCinemasDistances runs.
        cv.put("distance", -1);
        cv.put("inital_attrs", arrToString(cin.initialAttrs));
        cv.put("url", cin.url);
        cv.put("api_source", cin.apiSource);
        // If the row conflicts with an existing one, the existing row is kept and not updated.
        return database.insertWithOnConflict("Cinemas", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Widens the float distance to double and returns the number of rows changed, which is 0 for
     * an unknown id.
     */
    private int updateDistance(int cinemaId, float distance)
    {
        ContentValues cv = new ContentValues();
        cv.put("distance", (double) distance);
        return database.update("cinemas", cv,"_id==?", new String[] {cinemaId + ""} );
    }

    public void UpdateCinemasDistances()
    {
        // Without a known location, the stored distances are left as they are.
        if(!LocationAppendix.isLocationAvailable)
        {
            Log.e("DISTANCES SQL ERROR", "No location was provided to the app! probably denied");
            return;
        }
        double longitude = LocationAppendix.mLongitude;
        double latitude = LocationAppendix.mLatitude;

        Location userLocation = new Location("mPos");
        userLocation.setLongitude(longitude);
        userLocation.setLatitude(latitude);

        // Reads all cinemas first, then writes every distance inside one transaction, so all the
        // updates commit together.
        List<Cinema> cinemas = getAll();
        beginTransaction();
        for(int i = 0; i < cinemas.size(); ++i)
        {
            Cinema cin = cinemas.get(i);
            float dist = LocationAppendix.distanceLocations(userLocation, cin.longitude, cin.latitude);
            updateDistance(cin.id, dist);
        }
        commitTransaction();
        // The flag is set only after the commit succeeds.
        LocationAppendix.updatedDistances = true;
    }

    /**
     * Resets every distance to -1 and clears the location flag, so UpdateCinemasDistances returns
     * early until that flag is set again.
     */
    public void RemoveCinemasDistances()
    {
        String sql = "UPDATE Cinemas SET distance=-1";
        database.execSQL(sql);
        LocationAppendix.isLocationAvailable = false;
    }

    public void UpdateFavoriteForCinema(int cinemaId, int action, int isUserFavorite)
    {
        // action 1 adds a favorite. Because the values are selected from Cinemas filtered by _id,
        // nothing is inserted for an id that has no cinema.
        if(action == 1)
        {
            String sql = "INSERT OR REPLACE INTO Favorites " +
                    "SELECT ?, ? " +
                    "FROM Cinemas " +
                    "WHERE _id==?";

            database.execSQL(sql,
                    new Object[]{cinemaId, isUserFavorite, cinemaId}
            );
        }
        else{
            // Any other action deletes the row only when both the site id and the user-favorite
            // flag match.
            String sql = "DELETE FROM Favorites WHERE siteId == ? AND is_user_favorite == ?";
            database.execSQL(sql, new Object[]{cinemaId, isUserFavorite});
        }
    }

    public void RemoveAllUserFavorites()
    {
        // Removes only user-chosen favorites and keeps the others.
        String sql = "DELETE FROM Favorites WHERE is_user_favorite == 1";
        database.execSQL(sql);
    }


    @Override
    public int RemoveUnlisted(List<?> codeList)
    {
        // codeList must hold InfoTypeMethods values. With an empty list the filter becomes "NOT IN
        // ()", which SQLite treats as true, so every cinema is deleted.
        String valuesArg = generateValuesQuery((List<InfoTypeMethods>)codeList);
        return database.delete("Cinemas", "_id NOT IN " + valuesArg, null);
    }

    @Override
    public void ClearTable()
    {
        database.execSQL("DELETE FROM Cinemas");
    }

    private static class CinemaQueries
    {
        /**
         * The LEFT JOIN keeps cinemas with no favorite, and the CASE expressions turn the missing
         * Favorites values into 0. The first %s takes the WHERE part and the second takes the
         * ORDER BY part.
         */
        static final String mainQuery = "SELECT C.*, " +
                "CASE WHEN F.siteId IS NOT NULL THEN 1 ELSE 0 END AS favorite, " +
                "CASE WHEN F.is_user_favorite IS NOT NULL THEN F.is_user_favorite ELSE 0 END AS is_user_favorite " +
                "FROM Cinemas AS C " +
                "LEFT JOIN Favorites AS F ON C._id == F.siteId " +
                "%s " +
                "%s";

        /**
         * For example, ("(4, 9)", "ORDER BY C.name asc") gives "... WHERE C._id IN (4, 9) ORDER BY
         * C.name asc". A null or empty wherePart drops the WHERE clause.
         */
        static String BuildGetQuery(String wherePart, String orderPart)
        {
            return String.format(mainQuery, wherePart != null && !wherePart.equals("") ? "WHERE C._id IN " + wherePart : "", orderPart);
        }
    }
}
