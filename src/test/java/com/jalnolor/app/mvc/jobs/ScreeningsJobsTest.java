/*
 * Drives the whole app under Robolectric through the AppDriver rule: it taps visible texts and
 * view ids, then checks which texts and fragment are on screen, covering the screenings-by-day,
 * book-by-date and book-by-time flows. Every test starts from home(), which waits until the home
 * container lists a film, so later taps can rely on that data being loaded. The last two tests
 * hold background work, leave the screen and only then release the pending answer. They check that
 * the fragment left behind is no longer added and that app.crashes stayed empty.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.idle;
import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.book_by_time.BookByTimeFragment;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.screens.book_by_date.BookByDateFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;



/** Screenings by day, book by date and book by time, in the Israeli brand. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw-h2000dp")
public class ScreeningsJobsTest {

    /**
     * A JUnit rule held in an instance field, so each test gets its own driver; its activity,
     * crashes list and helpers are used by every step below.
     */
    @Rule public AppDriver app = new AppDriver();

    private void home() {
        app.launch();
        // Both conditions are needed: the fragment can be on screen before its film list has
        // arrived, and the taps that follow look for that film's title.
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("The Long Harbour"));
    }

    /**
     * Reaches a cinema list through one of the home buttons and picks a cinema by its visible
     * name; idle() lets the click's work run before the wait for the name starts.
     */
    private void pickCinema(int homeButton, String cinema) {
        home();
        app.activity.findViewById(homeButton).performClick();
        idle();
        waitFor(() -> app.texts().contains(cinema));
        app.tap(cinema);
    }

    /**
     * Clicks a view by id and settles pending main-thread work, so an assertion right after sees
     * the updated screen.
     */
    private void tapId(int id) {
        app.activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void screeningsOfAFilmAtACinemaByDay() {
        home();
        app.tap("The Long Harbour");
        waitFor(() -> app.texts().contains("Harbour Plaza"));
        app.tap("Harbour Plaza");
        waitFor(() -> app.texts().contains("2D"));
        // The first day shown has no 20:30 screening, so its absence here is what later proves
        // that the day changed.
        assertFalse(app.texts().contains("20:30"));

        // Next moves one day ahead, where the IMAX 20:30 screening, the after-midnight 00:30*
        // screening and the note about the listed range all appear.
        tapId(R.id.next_button);
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("IMAX", "20:30", "00:30*")));
        assertTrue(app.texts().toString().contains("Screenings listed run from"));
        // Back to the first day, where 20:30 is gone again, so the day buttons step both ways.
        tapId(R.id.pre_button);
        assertFalse(app.texts().contains("20:30"));

        // The date title opens a day picker; choosing Tomorrow must land on the same day that the
        // next button reached.
        tapId(R.id.date_title);
        app.tap("Tomorrow");
        assertTrue(app.texts().contains("20:30"));
        tapId(R.id.pre_button);

        ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        idle();
        // Sorting is opened from the first day; after IMAX is chosen, 20:30 shows, 00:30* does
        // not, and the text for an empty type is also on screen.
        app.tap("IMAX");
        waitFor(() -> app.texts().contains("20:30"));
        assertFalse(app.texts().contains("00:30*"));
        assertTrue(app.texts().contains("No screenings of this type."));

        // Tapping the film title toggles its synopsis: the first tap shows it and the second hides
        // it.
        app.tap("The Long Harbour");
        assertTrue(app.texts().contains("A lighthouse keeper waits for a ship."));
        app.tap("The Long Harbour");
        assertFalse(app.texts().contains("A lighthouse keeper waits for a ship."));
    }

    @Test
    public void bookByDateChangesDateAndCinemaFromTheSelectorRow() {
        // The daily button leads to book by date for the chosen cinema, which opens on Today with
        // both films listed.
        pickCinema(R.id.daily_button, "Harbour Plaza");
        waitFor(() -> app.texts().contains("Paper Planets"));
        assertTrue(app.screen() instanceof BookByDateFragment);
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Today", "The Long Harbour")));

        // Picking Tomorrow from the date selector replaces the list: Paper Planets drops out,
        // while the 20:30 and 00:30* screenings show.
        tapId(R.id.date_selector_button);
        app.tap("Tomorrow");
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Tomorrow", "20:30", "00:30*")));
        assertFalse(app.texts().contains("Paper Planets"));

        // The cinema selector leaves book by date for the cinemas list.
        tapId(R.id.cinema_selector_button);
        assertTrue(app.screen() instanceof CinemasIconFragment);
    }

    @Test
    public void bookByTimeShowsWhatIsAheadOrSaysThereIsNothing() {
        // The what's-now button leads to book by time, whose rows show the film name with its
        // format in brackets.
        pickCinema(R.id.whats_now_button, "Harbour Plaza");
        waitFor(() -> app.texts().contains("Paper Planets (2D)"));
        assertTrue(app.screen() instanceof BookByTimeFragment);
        assertTrue(app.texts().contains("The Long Harbour (2D)"));

        // After switching cinema the screen must still be exactly BookByTimeFragment, not another
        // class; for City Centre it shows the message that nothing is left today.
        tapId(R.id.cinema_selector_button);
        waitFor(() -> app.texts().contains("City Centre"));
        app.tap("City Centre");
        waitFor(() -> app.texts().contains("No more screenings today."));
        assertEquals(BookByTimeFragment.class, app.screen().getClass());
    }

    @Test
    public void bookByTimeRetryAfterAFailureOffersSortingAndALateAnswerAfterLeavingIsDropped() throws Exception {
        // Opens the what's-now cinema list by hand instead of through pickCinema, so the server
        // can be taken down between loading the list and tapping the cinema.
        home();
        app.activity.findViewById(R.id.whats_now_button).performClick();
        idle();
        waitFor(() -> app.texts().contains("Harbour Plaza"));
        app.serverDown();
        app.tap("Harbour Plaza");
        waitFor(() -> app.texts().contains("Could not reach the server. Try again later."));
        app.serverBackUp();
        // Tapping the error text retries once the server is back; the retried load must leave
        // sorting available, just as a first successful load does.
        app.tap("Could not reach the server. Try again later.");
        waitFor(() -> app.texts().contains("Paper Planets (2D)"));
        assertTrue(((BookByTimeFragment) app.screen()).isSortingAvailable());

        tapId(R.id.cinema_selector_button);
        waitFor(() -> app.texts().contains("City Centre"));
        // From here background results wait until answer() is called, so each cinema can be left
        // before its screenings arrive.
        app.holdBackgroundWork();
        // Runs once per cinema: open it, go straight back to the selector, release the held
        // answer, then check that the abandoned fragment is no longer added.
        for (String cinema : java.util.Arrays.asList("City Centre", "Harbour Plaza")) {
            app.tap(cinema);
            Fragment left = app.screen();
            tapId(R.id.cinema_selector_button);
            app.answer();
            assertFalse(left.isAdded());
        }
        // The cinemas' own sorting still answers the toolbar.
        ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        // Lets the sort action run; passing app.crashes as the message below prints anything
        // caught across the dropped answers and the sort.
        idle();
        assertTrue(app.crashes.toString(), app.crashes.isEmpty());
    }

    @Test
    public void filteringScreeningsOfAFilmThenLeavingBeforeTheResultIsDropped() {
        home();
        app.tap("The Long Harbour");
        waitFor(() -> app.texts().contains("Harbour Plaza"));
        app.tap("Harbour Plaza");
        waitFor(() -> app.texts().contains("2D"));

        // Holds the filter's work, so the IMAX choice is still pending when back is pressed.
        app.holdBackgroundWork();
        ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        idle();
        app.tap("IMAX");
        Fragment left = app.screen();
        // Back leaves the screenings page before answer() releases the filtered result; that
        // result must find the fragment detached and raise nothing.
        app.activity.onBackPressed();
        idle();
        app.answer();
        assertFalse(left.isAdded());
        assertTrue(app.crashes.toString(), app.crashes.isEmpty());
    }
}
