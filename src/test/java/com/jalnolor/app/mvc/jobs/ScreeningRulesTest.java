/*
 * Checks the screening and booking rules that lie below the screens: grouping a day's screenings,
 * a working day that runs past midnight, dropping days already passed, the booking link for each
 * ticketing backend, and reading a ticket from an order. Screenings are built by hand with
 * screen(), with times from at(). They are handed to the models through the saved-state keys
 * "model_screens_array" and "model_server_current_time", which also carry the server's current
 * time. Results arrive through listeners or Rx subscriptions and are awaited with waitFor. Two
 * tests hold background work on the driver, set up a state, and then let the pending answers
 * through with answer().
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.idle;
import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.base.date_picker_dialog.DatePickerDialogFragment;
import com.jalnolor.app.mvc.controllers.screens.book_by_date.BookByDateFragment;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.MovieHolderAttributeGrouped;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.book_by_date.BookByDateModelListener;
import com.jalnolor.app.mvc.model.pages.book_by_date.ScreensTypeModel;
import com.jalnolor.app.mvc.model.pages.book_by_time.BookByTimeModel;
import com.jalnolor.app.mvc.model.pages.book_by_time.BookByTimeModelListener;
import com.jalnolor.app.mvc.network.cw_orders.OrderApiController;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The rules behind screenings and booking: working days and cut-off, passed days, grouping, booking URL per backend, ticket from an order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw")
public class ScreeningRulesTest {

    @Rule public AppDriver app = new AppDriver();

    /** Seconds at the given day of June 2030, local time. */
    private static int at(int day, int hour, int minute) {
        // Clearing the calendar zeroes the seconds and milliseconds. The result is epoch seconds
        // in the default time zone, for example day 5 at 18:00 for at(5, 18, 0). The cast to int
        // holds for these days.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.JUNE, day, hour, minute);
        return (int) (c.getTimeInMillis() / 1000);
    }

    private static Screen screen(int dt, String film, String... attrs) {
        // Only the start time, film code and attributes are set; every other field keeps its
        // default.
        Screen s = new Screen();
        s.dt = dt;
        s.emCode = film;
        s.attrs = Arrays.asList(attrs);
        return s;
    }

    @Test
    public void aDaysScreensGroupByFilmThenByAttributesEvenWhenNotAdjacent() {
        app.launch();
        waitFor(() -> app.texts().contains("The Long Harbour"));
        Bundle saved = new Bundle();
        // Four screenings on one day. Film 1001 has 2D at 18:00 and 22:00 with a different
        // attribute at 20:30 between them, and film 1002 plays at 19:00. The two 2D shows are not
        // next to each other but still have to end up in one group.
        saved.putParcelable("model_screens_array", Parcels.wrap(List.class, Arrays.asList(screen(at(5, 18, 0), "HO00001001", "2D"),
                screen(at(5, 19, 0), "HO00001002", "2D"), screen(at(5, 20, 30), "HO00001001", "IMAX"), screen(at(5, 22, 0), "HO00001001", "2D"))));
        // The server time is noon on the same day, so all four screenings are still ahead.
        saved.putLong("model_server_current_time", at(5, 12, 0));
        List<List<DayHolderMoviesGrouped>> out = new ArrayList<>();
        BookByDateModelListener listener = new BookByDateModelListener() {
            public void FailedToReceiveScreenings(int errorCode) { }
            public void ReceivedScreenings(List<DayHolderMoviesGrouped> days, long now, List<DayHolder> dayList, List<String> attributes) { out.add(days); }
            public void receiveAttributeApplyingModelResults(List<DayHolderMoviesGrouped> days, List<DayHolder> dayList, boolean isCutoff) { }
        };
        // The null arguments run the request without narrowing it. The listener only collects the
        // days it receives.
        new ScreensTypeModel(saved, listener).requestScreenings(null, null);
        waitFor(() -> !out.isEmpty());

        assertEquals(1, out.get(0).size());
        assertEquals(2, out.get(0).get(0).moviesForDay.size());
        for (MovieHolderAttributeGrouped film : out.get(0).get(0).moviesForDay) {
            if (film.movie.code.equals("HO00001001")) {
                // Film 1001 ends with two attribute groups. The 2D group comes second and holds
                // both of its 2D shows.
                assertEquals(2, film.nestedAttributes.size());
                assertEquals(Arrays.asList("2D"), film.nestedAttributes.get(1).attr);
                assertEquals(2, film.nestedAttributes.get(1).screens.size());
            }
        }
    }

    @Test
    public void workingDayRunsFromOneToTwelveFiftyNineAndAfterMidnightShowsAreCutOff() {
        // The input is in milliseconds while the bounds come back in seconds. The 00:30 time on
        // day 6 belongs to the working day that runs from day 5 at 01:00 to day 6 at 00:59.
        long[] day = DateSharedMethods.calculateWorkingDayForTimestamp(at(6, 0, 30) * 1000L);
        assertEquals(at(5, 1, 0), day[0]);
        assertEquals(at(6, 0, 59), day[1]);

        // The input is deliberately out of order. The 20:30 and 00:30 shows form the first day,
        // with the after-midnight show second and marked as cut off. The 01:00 show starts the
        // next day, whose dt is its own time.
        List<DayHolder> days = DateSharedMethods.OrganizeByDays(new ArrayList<>(Arrays.asList(
                screen(at(6, 1, 0), "F"), screen(at(5, 20, 30), "F"), screen(at(6, 0, 30), "F"))));
        assertEquals(2, days.size());
        assertEquals(2, days.get(0).events.size());
        assertTrue(days.get(0).events.get(1).isCutoff());
        assertEquals(at(6, 1, 0), days.get(1).dt);
        // The static language code is set so the message comes out in English. It names the day
        // the working day began and the following day.
        ValuesAppendix.LAN_LOCALE_CODE = "en";
        assertEquals("Screenings listed run from Wednesday to Thursday.",
                DateSharedMethods.getCutoffWarningMessageForScreen(RuntimeEnvironment.getApplication().getResources(), at(6, 0, 30)));
    }

    @Test
    public void datePickerDropsDaysBeforeTheServersWorkingDay() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Days 4, 5 and 6 at 20:00, with the server at noon on day 5. Day 4 is before the server's
        // working day, so only two rows are listed.
        List<DayHolder> days = Arrays.asList(new DayHolder(at(4, 20, 0)), new DayHolder(at(5, 20, 0)), new DayHolder(at(6, 20, 0)));
        DatePickerDialogFragment.newInstance(0, at(5, 12, 0), days).show(activity.getSupportFragmentManager(), "dates");
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.attr_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private static String bookingUrl(int site, int screening, String provider, String eventCode) {
        Context context = RuntimeEnvironment.getApplication();
        // The value comes back through a subscription, so it is kept in an array that the lambda
        // can write. waitFor holds until the value arrives.
        String[] url = new String[1];
        NetworkAppendix.getBookingUrl(context, site, screening, provider, eventCode).subscribe(u -> url[0] = u);
        waitFor(() -> url[0] != null);
        return url[0];
    }

    @Test
    public void bookingUrlPerBackendFallsBackToNoTokenWhenTheTokenIsRefused() {
        // With nobody logged in, the mapi link carries a null token.
        String mapi = "/web/co.il/booking/1_Res/5002?token=null";
        assertTrue(bookingUrl(1, 5002, "mapi", "M5002").endsWith(mapi));
        // The other backend builds the whole link from the site and the event code.
        assertEquals("https://tickets3.cinema.example/site/101?code=BPX7002&languageId=he-IL&saleChannelCode=web",
                bookingUrl(101, 7002, "biggerPicture", "BPX7002"));

        // A logged-in user whose token the server refuses gets the same tokenless mapi link.
        UserAppendix.setGlobalInstance(new UserAppendix("42", "Dana", "Levi", "dana@example.com", "", "+972501112223"));
        PreferencesManager.getInstance().setAccessToken("expired");
        assertTrue(bookingUrl(1, 5002, "mapi", "M5002").endsWith(mapi));
    }

    @Test
    public void aTicketFromAnOrderNamesItsFilmAndRatingForTheDetailsPage() {
        // blockingGet waits for the order request to finish, so the ticket is complete before the
        // assertions run.
        Eticket ticket = new OrderApiController().getOrderById("B9001", "O9001").blockingGet();
        assertEquals("HO00001001", ticket.getFilmCode());
        assertEquals("PG", ticket.getCertificationCode());
    }

    @Test
    public void aFilterThatMatchesOnlyAPassedDayLeavesTheOtherDaysToPick() {
        app.launch();
        waitFor(() -> app.texts().contains("The Long Harbour"));
        Cinema cinema = new Cinema(1);
        cinema.name = "Harbour Plaza";
        cinema.apiSource = "mapi";
        BookByDateFragment page = BookByDateFragment.newInstance(cinema, "", "AST");
        // Three screenings: the filtered attribute on day 3, film 1001 in 2D on day 5 and film
        // 1002 in 2D on day 6. With the server at noon on day 5, day 3 has already passed.
        page.getArguments().putParcelable("model_screens_array", Parcels.wrap(List.class, Arrays.asList(screen(at(3, 18, 0), "HO00001001", "IMAX"),
                screen(at(5, 18, 0), "HO00001001", "2D"), screen(at(6, 18, 0), "HO00001002", "2D"))));
        page.getArguments().putLong("model_server_current_time", at(5, 12, 0));
        app.activity.CommitMainTransactionDefault(page);
        waitFor(() -> app.texts().contains("Today"));

        // Holds background work so the filter's result stays pending while the attribute is
        // picked. answer() then lets it through.
        app.holdBackgroundWork();
        ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        idle();
        // The picked attribute matches only the passed day. After that, the date picker must still
        // offer the later days, and picking tomorrow shows its film.
        app.tap("IMAX");
        app.answer();
        app.activity.findViewById(R.id.date_selector_button).performClick();
        idle();
        app.tap("Tomorrow");
        assertTrue(app.texts().containsAll(Arrays.asList("Tomorrow", "Paper Planets")));
    }

    /** A book-by-time load whose screen is already gone: only the model holds its listener, weakly. */
    private static BookByTimeModel loadForAGoneScreen(int cinema, String source) {
        // The request starts at once. Its answer waits, because the test holds background work
        // before calling this.
        BookByTimeModel model = new BookByTimeModel(new Bundle(), new BookByTimeModelListener() {
            public void ReceivedScreenings(List<Screen> screenings, List<String> attributes, Map<String, Movie> films) { }
            public void FailedToReceiveScreenings(int message) { }
        });
        model.requestScreeningsForCinema(cinema, source);
        return model;
    }

    @Test
    public void bookByTimeAnswersForACollectedScreenAreDropped() {
        app.launch();
        waitFor(() -> app.texts().contains("The Long Harbour"));
        app.holdBackgroundWork();
        // Dune Mall (BP) and Harbour Plaza have screenings ahead; City Centre has none left today.
        List<BookByTimeModel> loads = Arrays.asList(loadForAGoneScreen(101, "biggerPicture"), loadForAGoneScreen(1, "mapi"), loadForAGoneScreen(2, "mapi"));
        // Asks for a collection so the listeners can be cleared before the held answers are
        // released.
        System.gc();
        app.answer();
        // Both loads with screenings ahead still store today's screens, even though no listener is
        // left to receive them.
        assertTrue(loads.get(0).getAvailableScreensForToday() != null && loads.get(1).getAvailableScreensForToday() != null);
        // app.crashes gathers the uncaught exceptions the driver saw, and its text is the failure
        // message.
        assertTrue(app.crashes.toString(), app.crashes.isEmpty());
    }
}
