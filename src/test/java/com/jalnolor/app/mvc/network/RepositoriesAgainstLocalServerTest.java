/*
 * Runs the app's repositories, the order controller and the screenings model under Robolectric
 * against one LocalServer loaded with the sample data, then checks what the fetches return and
 * what lands in the tables. Before each test, setUp points ApiConfig at the server through a
 * system property. It also rebuilds the database and network singletons and sends Rx's io and main
 * schedulers to trampoline, so every Single completes on the test thread inside blockingGet.
 * tearDown undoes the property and the scheduler hooks. The server is shared by every test in the
 * class; the singletons are rebuilt for each test.
 */
package com.jalnolor.app.mvc.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import com.jalnolor.app.mvc.model.BiggerPictureMapiRepository;
import com.jalnolor.app.mvc.model.BiggerPictureRepository;
import com.jalnolor.app.mvc.model.MapiRepository;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.book_by_date.BookByDateModelListener;
import com.jalnolor.app.mvc.model.pages.book_by_date.ScreensTypeModel;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.model.sql.handlers.BaseHandler;
import com.jalnolor.app.mvc.model.sql.tables.SQLHelper;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.network.cw_orders.OrderApiController;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.CrownClubConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.services.PreferencesManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoriesAgainstLocalServerTest {

    private static LocalServer server;
    private Application app;
    private SharedPreferences prefs;
    private SQLCaller caller;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 is passed, so no fixed port is assumed; the tests only learn the address from
        // baseUrl().
        server = LocalServer.start(0, "stubs/data/sample.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Set before any repository or controller is built in a test, so ApiConfig's base URLs
        // resolve to the local server; withoutThePropertyTheCodesOwnAddressesStay clears it again
        // to see the built-in addresses.
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        prefs = setUpWithoutTheApplication(app);
        ValuesAppendix.COUNTRY = ValuesAppendix.Country.IL;
        caller = SQLCaller.getInstance(app);
    }

    /**
     * What the app's Application does before these parts run, with everything on the test thread
     * and new database and network singletons.
     */
    static SharedPreferences setUpWithoutTheApplication(Application app) throws ReflectiveOperationException {
        // Trampoline runs work scheduled on io() or the main thread inline on the calling thread.
        // A Single therefore finishes inside blockingGet, and listener callbacks have fired by the
        // time requestScreenings returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // Clears the static fields these classes cache their instances in, so the next getInstance
        // builds them around this test's Application rather than reusing one from an earlier test.
        TestCinYPApplication.reset(SQLCaller.class, "singleton");
        TestCinYPApplication.reset(SQLHelper.class, "sInstance");
        TestCinYPApplication.reset(BaseHandler.class, "database");
        TestCinYPApplication.reset(NetworkManager.class, "instance");
        SharedPreferences prefs = app.getSharedPreferences("test", 0);
        PreferencesManager.initPreferencesManager(app, prefs);
        ValuesAppendix.SetUpStaticValuesFromRes(app.getResources(), prefs);
        return prefs;
    }

    @After
    public void tearDown() {
        // Removes the property and the scheduler hooks so they cannot carry over into other test
        // classes run in the same JVM.
        System.clearProperty(ApiConfig.SERVER_PROPERTY);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void mapiRepositoryFillsTheTablesOfItsTerritory() {
        MapiRepository repository = new MapiRepository(app, prefs);
        // Each fetch Single completes with the name of what it stored; that name is checked before
        // the tables are read.
        assertEquals("movies", repository.fetchMovies(true).blockingGet());
        assertEquals("cinemas", repository.fetchCinemas().blockingGet());
        assertEquals("banners", repository.fetchBanners().blockingGet());

        // The "il" films (one of them coming soon), cinemas and banners; none of "gb".
        assertEquals(3, caller.movieHandler.getAll().size());
        assertEquals("PG", caller.fullHandler.grabByCode("HO00001001").certificationCode);
        assertEquals(2, caller.cinemaHandler.getAll().size());
        assertEquals(2, caller.heroHandler.getAll().size());
    }

    @Test
    public void biggerPictureCallsNeedItsLoginAndThenFillTheTables() {
        BiggerPictureMapiRepository merged = new BiggerPictureMapiRepository(app, prefs);
        try {
            // No call has fetched a BP token yet. Retrofit's HttpException is unchecked, so
            // blockingGet throws it as it is.
            merged.fetchMovies(true).blockingGet();
            fail("BP answered without a token");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
        // Not even the MAPI films are stored, so when one source fails the merged fetch writes no
        // rows.
        assertEquals(0, caller.movieHandler.getAll().size());

        BiggerPictureRepository bp = new BiggerPictureRepository(app, prefs);
        // Login is what obtains the token; the fetches after it succeed where the merged one above
        // got 401.
        assertNotNull(bp.Login().blockingGet().token);
        assertEquals("movies", bp.fetchMovies(true).blockingGet());
        assertEquals("cinemas", bp.fetchCinemas().blockingGet());
        assertEquals(ValuesAppendix.BIGGER_PICTURE, caller.movieHandler.getFilmByCode("BP00002001").apiSource);
        assertEquals("PG-13", caller.fullHandler.grabByCode("BP00002001").certificationCode);
        assertEquals(1, caller.cinemaHandler.getAll().size());

        // A later config with another value keeps the BP token. Both sources together, each
        // cinema keeping the source its screenings come from.
        CrownClubConfig session = new CrownClubConfig();
        session.setSessionToken("s1");
        NetworkManager.getInstance().setHMACConfig(session);
        merged.fetchMovies(true).blockingGet();
        merged.fetchCinemas().blockingGet();
        // 4 and 3 are the first test's MAPI counts (3 films, 2 cinemas) plus one BP film and the
        // one BP cinema counted above.
        assertEquals(4, caller.movieHandler.getAll().size());
        List<Cinema> cinemas = caller.cinemaHandler.getAll();
        assertEquals(3, cinemas.size());
        for (Cinema c : cinemas) {
            // Cinema ids above 100 are the BP cinemas of the sample data.
            assertEquals(c.id > 100 ? ValuesAppendix.BIGGER_PICTURE : ValuesAppendix.MAPI, c.apiSource);
        }
    }

    @Test
    public void withoutThePropertyTheCodesOwnAddressesStay() {
        System.clearProperty(ApiConfig.SERVER_PROPERTY);
        // With the property gone, getBaseUrl falls back to the addresses the code carries; for
        // SERVER that is the ValuesAppendix value.
        assertEquals(ValuesAppendix.SERVER, ApiConfig.ApiType.SERVER.getBaseUrl());
        assertEquals("http://203.0.113.10:8080/bp/", ApiConfig.ApiType.BIGGER_PICTURE.getBaseUrl());
    }

    @Test
    public void unreachableServerFailsTheFetchAndKeepsTheStoredRows() {
        MapiRepository repository = new MapiRepository(app, prefs);
        repository.fetchCinemas().blockingGet();
        // Nothing listens on port 1 of the loopback address, so the connection is refused.
        System.setProperty(ApiConfig.SERVER_PROPERTY, "http://127.0.0.1:1/");
        try {
            repository.fetchCinemas().blockingGet();
            fail("no server, yet no error");
        } catch (RuntimeException e) {
            // A refused connection is a checked IOException, so blockingGet wraps it in a
            // RuntimeException and the test inspects the cause.
            assertTrue(e.getCause() instanceof IOException);
        }
        // The 2 cinemas from the first fetch are still there: a failed fetch leaves the table as
        // it was.
        assertEquals(2, caller.cinemaHandler.getAll().size());
    }

    @Test
    public void anOrderBecomesAnEticketWithOneItemPerSeat() {
        Eticket eticket = new OrderApiController().getOrderById("B9001", "O9001").blockingGet();
        assertEquals("B9001", eticket.getTransactionId());
        assertEquals(1, eticket.getSiteId());
        // Two detail items, one per seat of the order.
        assertEquals(2, eticket.getDetailItems().size());
        assertEquals(73.0, eticket.getPrice(), 0.001);
        try {
            // The same transaction with an order id the server doesn't know gives a 404, thrown as
            // an HttpException.
            new OrderApiController().getOrderById("B9001", "O1").blockingGet();
            fail("unknown order answered");
        } catch (HttpException e) {
            assertEquals(404, e.code());
        }
    }

    @Test
    public void cinemaScreeningsReachTheScreensModelListener() {
        MapiRepository repository = new MapiRepository(app, prefs);
        repository.fetchMovies(true).blockingGet();
        repository.fetchCinemas().blockingGet();
        // Read back from what the two fetches above stored; get(1) takes cinema 1 from the
        // returned map.
        Cinema harbour = caller.cinemaHandler.getMapOfCinemas("( 1 )").get(1);
        List<List<DayHolderMoviesGrouped>> received = new ArrayList<>();
        List<Integer> failures = new ArrayList<>();
        // Collects what the model reports. Under trampoline the callbacks arrive before
        // requestScreenings returns, so the lists can be checked right after.
        BookByDateModelListener listener = new BookByDateModelListener() {
            public void FailedToReceiveScreenings(int errorCode) { failures.add(errorCode); }
            public void ReceivedScreenings(List<DayHolderMoviesGrouped> movies, long now, List<DayHolder> days, List<String> attrs) { received.add(movies); }
            public void receiveAttributeApplyingModelResults(List<DayHolderMoviesGrouped> m, List<DayHolder> d, boolean c) { }
        };

        new ScreensTypeModel(null, listener).requestScreenings(harbour, "");
        assertEquals(0, failures.size());
        assertEquals(1, received.size());
        assertTrue(received.get(0).size() > 0);

        // An unknown cinema is the server's 404, reported as a failure.
        new ScreensTypeModel(null, listener).requestScreenings(new Cinema(99, "Gone", "", "", 0, 0, "", 0, new String[0], "", ValuesAppendix.MAPI), "");
        // received stays at one; only failures grew.
        assertEquals(1, failures.size());
    }
}
