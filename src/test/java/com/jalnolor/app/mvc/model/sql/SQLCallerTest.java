/*
 * Exercises the handlers of SQLCaller against a Robolectric SQLite database: films with their full
 * details and reminders, cinemas with favourites and distances, e-tickets with their items, and
 * the upgrade of an older schema. Every handler is reached through the single SQLCaller instance.
 * setUp clears its static singleton, the SQLHelper instance and the shared database in BaseHandler
 * by reflection, so no test sees rows or a connection left by another. The film and site helpers
 * build network response objects, which the handlers turn into rows.
 */
package com.jalnolor.app.mvc.model.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.data_types.EticketDetailItem;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.LocationAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.handlers.BaseHandler;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler.MenuType;
import com.jalnolor.app.mvc.model.sql.tables.SQLHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLCallerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static values come from resources and a test preferences file before any handler uses
        // them.
        ValuesAppendix.SetUpStaticValuesFromRes(app.getResources(), app.getSharedPreferences("test", 0));
        // The caller, the helper and the shared connection are process-wide; each test starts anew.
        reset(SQLCaller.class, "singleton");
        reset(SQLHelper.class, "sInstance");
        reset(BaseHandler.class, "database");
    }

    /**
     * Sets a private static field to null; a renamed field throws here and fails setUp, so stale
     * state cannot carry over unnoticed.
     */
    private static void reset(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The now flag picks both the release date (the 1st if now, otherwise the 2nd) and
     * hasEventsInTerritory; with no attributes the list is null rather than empty.
     */
    private static com.jalnolor.app.mvc.network.cw_response.Movie film(String code, String name, String edi, boolean now, String apiSource, String... attrs) {
        com.jalnolor.app.mvc.network.cw_response.Movie m = new com.jalnolor.app.mvc.network.cw_response.Movie();
        m.code = code;
        m.name = name;
        m.edi = edi;
        m.releaseDate = "2025-06-0" + (now ? 1 : 2);
        m.hasEventsInTerritory = now;
        m.apiSource = apiSource;
        m.attributeIds = attrs.length > 0 ? Arrays.asList(attrs) : null;
        m.ratingName = "PG";
        m.length = 120;
        m.cats = Arrays.asList("Drama", "Comedy");
        return m;
    }

    /**
     * Every site gets the same longitude, so distances differ only by latitude.
     */
    private static com.jalnolor.app.mvc.network.cw_response.Cinema site(int id, String name, double latitude, String apiSource) {
        com.jalnolor.app.mvc.network.cw_response.Cinema c = new com.jalnolor.app.mvc.network.cw_response.Cinema();
        c.id = id;
        c.name = name;
        c.latitude = latitude;
        c.longitude = -0.12;
        c.apiSource = apiSource;
        return c;
    }

    @Test
    public void filmsFullDetailsAndRemindersAreStoredAndReadBack() {
        SQLCaller caller = SQLCaller.getInstance(app);
        List<com.jalnolor.app.mvc.network.cw_response.Movie> films = Arrays.asList(
                film("HO1", "Alpha###Alef", "HO00A", true, "MAPI", "2D", "IMAX"),
                film("HO2", "Beta", "HO00B", false, ValuesAppendix.BIGGER_PICTURE));
        // The same films go in twice: once as list rows and once as full details.
        caller.movieHandler.InsertList(films, true);
        caller.fullHandler.InsertList(films, true);
        // A film with no code is refused, and InsertItem reports -1.
        assertEquals(-1, caller.movieHandler.InsertItem(film(null, "No code", "HO00C", true, null)));

        // The name stored as Alpha###Alef reads back as Alpha; the MAPI source string comes back
        // as the MAPI constant, and 2025-06-01 is shown as 01/06/2025.
        Movie alpha = caller.movieHandler.GetTopFilms("", MenuType.now_booking).get(0);
        assertEquals("Alpha", alpha.movieTitle);
        assertEquals(ValuesAppendix.MAPI, alpha.apiSource);
        assertArrayEquals(new String[]{"2D", "IMAX"}, alpha.initialAttrs);
        assertEquals("01/06/2025", alpha.releaseDateInFormat);
        // The coming-soon query takes its codes as a quoted list in brackets; Beta was stored with
        // no attributes, so it returns an empty array.
        Movie beta = caller.movieHandler.GetMoviesByAZ("('HO2')", MenuType.coming_soon).get(0);
        assertEquals(ValuesAppendix.BIGGER_PICTURE, beta.apiSource);
        assertEquals(0, beta.getAttributes().length);

        // getAll and findPosterFilmCode read the same columns as the other queries
        Movie first = caller.movieHandler.getAll().get(0);
        assertArrayEquals(new String[]{"2D", "IMAX"}, first.initialAttrs);
        assertTrue(first.hasEventsInTerritory);
        assertEquals(ValuesAppendix.MAPI, first.apiSource);
        assertEquals("HO2", caller.movieHandler.findPosterFilmCode("HO00ZZ", 1));

        // Full details are attached to films fetched by code, bringing back both categories, the
        // 120-minute length and an empty trailer URL rather than null.
        Movie withFull = caller.fullHandler.injectFilmDetailsTo(caller.movieHandler.getFilmsByCodeList(Collections.singletonList("HO1"))).get(0);
        assertArrayEquals(new String[]{"Drama", "Comedy"}, withFull.getFullInstance().cats);
        assertEquals(120, withFull.getFullInstance().duration);
        assertEquals("", withFull.getFullInstance().trailerUrl);

        // Keeping only Alpha removes one row, Beta; after the null call on the full-details
        // handler, no details remain for HO2.
        assertEquals(1, caller.movieHandler.RemoveUnlisted(Collections.singletonList(alpha)));
        caller.fullHandler.RemoveUnlisted(null);
        assertNull(caller.fullHandler.grabByCode("HO2"));

        // A reminder puts the film into getAllFilmsWithRemainder, and removing the reminder clears
        // the flag.
        caller.movieRemainderHandler.InsertItem("HO1");
        assertTrue(caller.movieRemainderHandler.isFilmHasRemainder("HO1"));
        assertEquals("HO1", caller.movieHandler.getAllFilmsWithRemainder().get(0).code);
        caller.movieRemainderHandler.RemoveItem("HO1");
        assertFalse(caller.movieRemainderHandler.isFilmHasRemainder("HO1"));
    }

    @Test
    public void cinemasKeepFavouritesAndDistances() {
        SQLCaller caller = SQLCaller.getInstance(app);
        Resources res = app.getResources();
        // Central is stored with a null source and Beach with BIGGER_PICTURE; marking cinema 2 as
        // a favourite makes it the first favourite listed.
        caller.cinemaHandler.InsertList(Arrays.asList(site(1, "Central###Merkaz", 51.5, null), site(2, "Beach", 51.6, ValuesAppendix.BIGGER_PICTURE)), true);
        caller.cinemaHandler.UpdateFavoriteForCinema(2, 1, 1);

        Cinema fav = caller.cinemaHandler.GetCinemasFavorites("").get(0);
        assertEquals(2, fav.id);
        assertEquals(1, fav.isUserFavorite);
        assertEquals(ValuesAppendix.BIGGER_PICTURE, fav.apiSource);
        // getMapOfCinemas is keyed by cinema id; the null source reads back as MAPI, and before
        // any distance is computed the formatted distance is empty.
        Cinema central = caller.cinemaHandler.getMapOfCinemas("(1)").get(1);
        assertEquals("Central", central.name);
        assertEquals(ValuesAppendix.MAPI, central.apiSource);
        assertEquals(0, central.favorite);
        assertEquals("", central.getDistanceInFormat(res));

        // With a meter counted as 0.001 of the display unit and the user placed at Beach, Beach is
        // nearest; Central is 0.1 degree of latitude away, about 11,120 m, which shows as 11.1 and
        // a bit.
        LocationAppendix.unitOfMeasureFromMeters = 0.001f;
        LocationAppendix.instantiateValidLocation(-0.12, 51.6);
        caller.cinemaHandler.UpdateCinemasDistances();
        List<Cinema> near = caller.cinemaHandler.GetCinemasNear("");
        assertEquals(2, near.get(0).id);
        assertTrue(near.get(1).getDistanceInFormat(res).startsWith("11.1"));
    }

    @Test
    public void eticketsWithTheirItemsAreStoredPerUser() {
        SQLCaller caller = SQLCaller.getInstance(app);
        // One ticket for user 42 with two items of 84 and 31.5, so the stored ticket's price is
        // their sum, 115.5.
        Eticket eticket = new Eticket("B1", "REF1", "Alpha", 1, false, "2099-06-01T20:30:00", 5001, "HO1", "PG", "3", "42", null,
                Arrays.asList(new EticketDetailItem(1, "B1", "42", "ADULT", "Adult", 2, "C7, C8", 84),
                        new EticketDetailItem(2, "B1", "42", "CHILD", "Child", 1, "C9", 31.5)));
        caller.eticketHandler.InsertItem(eticket);
        caller.eticketDetailsHandler.InsertList(eticket.getDetailItems(), true);

        // Active tickets are found by user: 42 finds one and 7 none; a null user finds nothing,
        // even with the right transaction id.
        assertEquals(1, caller.eticketHandler.getAllActiveEtickets("42").size());
        assertEquals(0, caller.eticketHandler.getAllActiveEtickets("7").size());
        assertNull(caller.eticketHandler.getEticket("B1", null));
        Eticket stored = caller.eticketHandler.getEticket("B1", "42");
        assertEquals("REF1", stored.getReferenceNumber());
        // The sorted number derived from the date survives storage, and the items are read back by
        // transaction id in the order they were inserted.
        assertEquals(eticket.getEventDataSortedNum(), stored.getEventDataSortedNum());
        stored.setDetailItems(caller.eticketDetailsHandler.getItems("B1"));
        assertEquals(115.5, stored.getPrice(), 0.001);
        assertEquals("C9", stored.getDetailItems().get(1).getAdditionalData());

        // The ticket is deleted first and the items without a ticket are purged next, after which
        // B1 has no items.
        caller.eticketHandler.deleteEticket(1, "B1");
        caller.eticketDetailsHandler.deleteAllUnlistedItems();
        assertEquals(0, caller.eticketDetailsHandler.getItems("B1").size());
    }

    @Test
    public void upgradeGivesOldRowsTheMapiSource() {
        // Builds a version 31 cine.db by hand, with the older Cinemas and Movies tables that have
        // no source column, then closes it so that SQLCaller opens it and runs the upgrade.
        app.getDatabasePath("cine.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cine.db"), null);
        old.execSQL("CREATE TABLE Cinemas (_id integer NOT NULL, name text NOT NULL, address text, post_code text, longitude text, latitude text, phone text, distance double, inital_attrs text, url text, PRIMARY KEY (_id))");
        old.execSQL("INSERT INTO Cinemas VALUES (5, 'Old', '', '', '0.0', '0.0', '', -1, '[]', '')");
        old.execSQL("CREATE TABLE Movies (edi text NOT NULL, title text NOT NULL, code text NOT NULL, release_date text NOT NULL, seq integer DEFAULT 0, release_date_sort integer, inital_attrs text, hasEventsInTerritory integer, PRIMARY KEY (edi))");
        old.execSQL("INSERT INTO Movies VALUES ('E1', 'Old film', 'C1', '2020-01-01', 0, 20200101, '[]', 1)");
        old.setVersion(31);
        old.close();

        SQLCaller caller = SQLCaller.getInstance(app);
        // The rows kept from the old schema read back with the MAPI source after the upgrade.
        assertEquals(ValuesAppendix.MAPI, caller.cinemaHandler.getAll().get(0).apiSource);
        assertEquals(ValuesAppendix.MAPI, caller.movieHandler.getAll().get(0).apiSource);
    }
}
