/*
 * Drives the film page and film reminders through AppDriver, in the Hebrew locale on a large
 * screen. It covers the page's header, synopsis dialog, trailer intent and cinema list for films
 * served by either backend, a retry after a failed fetch, and setting and removing a reminder for
 * a film no cinema shows. It checks visible texts and started intents, and reuses
 * HomeAndFilmsJobsTest's home, search and after helpers.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.idle;
import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static com.jalnolor.app.mvc.jobs.HomeAndFilmsJobsTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.base.webview_activity.WebViewActivity;
import com.jalnolor.app.mvc.controllers.film_remainder_icon.controller.FilmsRemainderIconFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;


/** The film page and film reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw-w1200dp-h2000dp")
public class FilmPageJobsTest {

    @Rule public AppDriver app = new AppDriver();

    /**
     * Back is followed by idle, so the previous screen is settled before the next check.
     */
    private void back() {
        app.activity.onBackPressed();
        idle();
    }

    @Test
    public void filmPageShowsItsHeaderInformationTrailerAndCinemasOfBothBackends() {
        home(app, "The Long Harbour");
        // Dismisses the prompt shown over the home screen so the film tiles can be tapped.
        app.tap("Not now");
        app.tap("The Long Harbour");
        waitFor(() -> app.texts().contains("Harbour Plaza"));
        // Texts 2 to 6 are the header in order: title, synopsis, the "Read more" link, running
        // time and release date.
        assertEquals(Arrays.asList("The Long Harbour", "A lighthouse keeper waits for a ship.", "Read more", "118 min", "20/11/2026"),
                app.texts().subList(2, 7));
        // No location is known, so each cinema's distance slot is empty.
        assertEquals(Arrays.asList("City Centre", "", "Harbour Plaza", ""), HomeAndFilmsJobsTest.after(app, "Favourites"));
        app.tap("Read more");
        assertTrue(app.texts().containsAll(Arrays.asList("Ana Levi, Tom Brun", "Mira Stone")));
        // "Read more" opens a dialog with the cast and crew, and its close button dismisses it.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        idle();
        assertFalse(app.texts().contains("Ana Levi, Tom Brun"));
        app.activity.findViewById(R.id.movie_trailer_button).performClick();
        // The trailer opens in WebViewActivity, with the video address passed in the "url" extra.
        Intent trailer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), trailer.getComponent().getClassName());
        assertEquals("https://video.example/harbour", trailer.getStringExtra("url"));
        back();
        // Desert Lanterns comes from the other backend and lists a different cinema.
        HomeAndFilmsJobsTest.search(app, "desert");
        app.tap("Desert Lanterns");
        waitFor(() -> app.texts().contains("Dune Mall"));
        assertEquals(Arrays.asList("Dune Mall", ""), HomeAndFilmsJobsTest.after(app, "Favourites"));
    }

    @Test
    public void failedFetchOffersRetry() throws Exception {
        home(app, "The Long Harbour");
        // With the server down, the cinema fetch fails and the error row becomes the retry target.
        app.serverDown();
        app.tap("Paper Planets");
        waitFor(() -> app.texts().contains("Something went wrong."));
        app.serverBackUp();
        // Tapping the error row fetches again, now against the restored server.
        app.tap("Something went wrong.");
        waitFor(() -> app.texts().contains("City Centre"));
        // Coming back to the page shows the loaded cinemas, not the earlier error.
        app.tap("City Centre");
        back();
        assertTrue(app.texts().contains("City Centre"));
        assertFalse(app.texts().contains("Something went wrong."));
    }

    @Test
    public void aFilmNobodyShowsTakesAReminderThatTheRemindersListShows() {
        home(app, "The Long Harbour");
        app.tap("Not now");
        app.tap("Coming soon");
        app.tap("Night Orchard");
        // The empty-cinema row's text includes a newline, and it is tapped as one text.
        String none = "No cinemas found.\nTap to set a film reminder.";
        waitFor(() -> app.texts().contains(none));
        app.tap(none);
        assertTrue(app.texts().contains("Remind me about this film?"));
        // Confirming sets the reminder, which the reminders screen opened from the drawer then
        // lists.
        app.tap("Yes");
        NavigationView drawer = app.activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.film_reminders, 0);
        idle();
        assertTrue(app.screen() instanceof FilmsRemainderIconFragment);
        waitFor(() -> app.texts().contains("Night Orchard"));
        back();
        // The same row now offers removal; confirming it leaves the reminders list empty.
        app.tap("No cinemas found.\nTap to remove the film reminder.");
        app.tap("Yes");
        drawer.getMenu().performIdentifierAction(R.id.film_reminders, 0);
        idle();
        waitFor(() -> app.texts().contains("No remainders set, you can add them individually in the coming soon films."));
    }
}
