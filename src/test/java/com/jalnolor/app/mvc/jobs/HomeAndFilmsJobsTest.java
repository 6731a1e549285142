/*
 * Drives the whole app under Robolectric through the home screen, the see-all films list, the
 * experience tabs and the Unlimited page, using the AppDriver rule to launch the activity, read
 * the shown texts and tap by label. The static helpers are shared steps. Each one acts on
 * app.activity and then runs the main looper, or waits, until its effect shows, so a test can
 * assert straight after it. Tests that change ValuesAppendix switches do so before waiting for
 * home, so the page count they check reflects the changed switch.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.idle;
import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.films_icon.FilmsIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** Home, all films, experience tabs and Unlimited. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw-w1200dp-h2000dp")
public class HomeAndFilmsJobsTest {

    /**
     * Each test gets its own driver. Most tests start through launch, but the recreation test sets
     * the driver's activity field itself.
     */
    @Rule public AppDriver app = new AppDriver();

    /**
     * Waits for the home fragment and also for the given film title, because the fragment can be
     * on screen before its list has loaded.
     */
    static void home(AppDriver app, String film) {
        app.launch();
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains(film));
    }

    /**
     * performIdentifierAction runs the item as if it had been chosen from the toolbar. Idling then
     * lets the screen it opens be committed.
     */
    static void menu(AppDriver app, int item) {
        ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Passing false to setQuery sets the text without submitting, so any filtering comes from the
     * query text changing. An empty string brings the full list back.
     */
    static void search(AppDriver app, String text) {
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        idle();
    }

    /**
     * Selects the tab, then waits until the pager has scrolled exactly one page width per
     * position. For example, position 2 on a pager 1000 pixels wide waits for a scroll of 2000.
     * getTabAt gives null for a position past the last tab, so such a call throws.
     */
    static void tab(AppDriver app, int position) {
        ((TabLayout) app.activity.findViewById(R.id.tabs)).getTabAt(position).select();
        // Robolectric draws no frames: the pager's smooth scroll to the tab is stepped here.
        ViewPager pager = app.activity.findViewById(R.id.main_viewpager);
        waitFor(() -> {
            // computeScroll advances the pending scroll one step on each poll. Without it, scrollX
            // would stay put and the condition would never be met.
            pager.computeScroll();
            return pager.getScrollX() == position * pager.getWidth();
        });
    }

    /** The shown texts after the given one. */
    static java.util.List<String> after(AppDriver app, String text) {
        // Uses the last occurrence of the marker, so a label that appears earlier on the screen is
        // skipped. If the marker is absent, lastIndexOf gives -1 and the whole list is returned.
        java.util.List<String> texts = app.texts();
        return texts.subList(texts.lastIndexOf(text) + 1, texts.size());
    }

    static String opened(AppDriver app) {
        // getNextStartedActivity removes the intent it returns, so each call sees a newer launch.
        // With nothing started it returns null and this line throws.
        return shadowOf(app.activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void homeShowsFilmsAndBannersSearchesAndOpensItsScreens() {
        home(app, "The Long Harbour");
        assertTrue(app.texts().contains("Paper Planets"));
        // The coming-soon title is hidden until the Coming soon filter is tapped, and the
        // now-booking titles disappear when it is.
        assertFalse(app.texts().contains("Night Orchard"));
        app.tap("Coming soon");
        assertTrue(app.texts().contains("Night Orchard"));
        assertFalse(app.texts().contains("Paper Planets"));
        app.tap("Now booking");
        // The upper-case query still finds the mixed-case title, so the match ignores case.
        search(app, "HARB");
        assertTrue(app.texts().contains("The Long Harbour"));
        assertFalse(app.texts().contains("Paper Planets"));
        // Clearing the query restores the full list before the banner steps.
        search(app, "");

        app.activity.findViewById(R.id.hero_img).performClick();
        assertEquals("https://cinema.example/harbour-premiere", opened(app));
        ViewPager hero = app.activity.findViewById(R.id.hero_slider);
        // Waits for the slider to reach its second banner after the first one was clicked.
        waitFor(() -> hero.getCurrentItem() == 1);

        app.tap("Paper Planets");
        waitFor(() -> app.screen() instanceof CinemasIconFragment);
        assertTrue(app.texts().contains("Two kids fold a universe."));
        // Going back to home before each button means each pageType check reads a cinemas page
        // newly opened from home.
        app.activity.onBackPressed();
        idle();
        app.activity.findViewById(R.id.daily_button).performClick();
        idle();
        assertEquals(CinemasIconFragment.PageType.BYDATE, ((CinemasIconFragment) app.screen()).pageType);
        app.activity.onBackPressed();
        idle();
        app.activity.findViewById(R.id.whats_now_button).performClick();
        idle();
        assertEquals(CinemasIconFragment.PageType.BYTIME, ((CinemasIconFragment) app.screen()).pageType);
    }

    @Test
    public void aNewHomeStartsOnItsFirstPage() {
        home(app, "The Long Harbour");
        // Leaves the first page, so the second home call can show that a new home starts on the
        // first page, where the search filters the film list.
        tab(app, 1);
        home(app, "The Long Harbour");
        search(app, "HARB");
        assertFalse(app.texts().contains("Paper Planets"));
        search(app, "");
        // A single back press finishes the activity.
        app.activity.onBackPressed();
        idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void recreatedHomeKeepsItsFilmTabAndItsBannersOpen() {
        // The activity is built here rather than through launch so the controller can recreate it.
        // The finally block takes it down.
        ActivityController<AppContainerActivity> controller = Robolectric.buildActivity(AppContainerActivity.class).setup();
        try {
            app.activity = controller.get();
            waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("The Long Harbour"));
            app.tap("Coming soon");
            // recreate rebuilds the activity from its saved state, so the driver's field must be
            // pointed at the new instance before reading views.
            controller.recreate();
            app.activity = controller.get();
            ViewPager hero = app.activity.findViewById(R.id.hero_slider);
            waitFor(() -> hero.getAdapter() != null && app.texts().contains("Night Orchard"));
            // The home view reports its selected tab half a second after it is made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Checked again after the extra second, so a late tab report that switched back to Now
            // booking would be caught.
            assertTrue(app.texts().contains("Night Orchard"));
            assertFalse(app.texts().contains("Paper Planets"));

            app.activity.findViewById(R.id.hero_img).performClick();
            assertTrue(opened(app).startsWith("https://cinema.example/"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void withNeitherCountriesNorExperiencesHomeIsTheOnlyPage() {
        // Set before home is launched, so the check sees the tab bar with experiences switched
        // off.
        ValuesAppendix.EXPERIENCES_AVAILABLE = false;
        home(app, "The Long Harbour");
        assertEquals(1, ((TabLayout) app.activity.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void seeAllHasTabsSearchAndTheAttributeFilter() {
        home(app, "The Long Harbour");
        menu(app, R.id.action_see_all);
        waitFor(() -> app.screen() instanceof FilmsIconFragment);
        // Before sorting, the films follow the list's own order. Tapping A-Z orders them by title.
        assertEquals(Arrays.asList("The Long Harbour", "Paper Planets", "Desert Lanterns"), after(app, "A-Z"));
        app.tap("A-Z");
        assertEquals(Arrays.asList("Desert Lanterns", "Paper Planets", "The Long Harbour"), after(app, "A-Z"));
        search(app, "lant");
        assertEquals(Arrays.asList("Desert Lanterns"), after(app, "A-Z"));
        search(app, "");
        // The sort action opens the attribute filter. Picking an attribute leaves only the films
        // that have it.
        menu(app, R.id.action_sort);
        app.tap("IMAX");
        assertEquals(Arrays.asList("The Long Harbour"), after(app, "A-Z"));
    }

    @Test
    public void experienceTabsListTheirFilms() {
        home(app, "The Long Harbour");
        tab(app, 1);
        // On the first experience tab, the texts after the sort label are its one film followed by
        // a Home label.
        assertEquals(Arrays.asList("Desert Lanterns", "Home"), after(app, "A-Z"));
        app.tap("VIP");
        // Tapping an experience name opens its web page outside the app, as a started activity.
        assertTrue(opened(app).endsWith("/web/co.il//vip"));
        tab(app, 2);
        assertTrue(app.texts().contains("No films found."));
    }

    @Test
    @Config(qualifiers = "en-w1200dp-h2000dp")
    public void unlimitedPageOpensTermsAndSignUp() {
        // The en qualifier switches the language, and the country button picks the UK brand with
        // its own film list.
        app.launch();
        app.activity.findViewById(R.id.uk_button).performClick();
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Northern Line"));
        // With a user base the Unlimited page is the fourth tab. Without one, the next test finds
        // it at position 2.
        tab(app, 3);
        app.activity.findViewById(R.id.terms_button).performClick();
        assertTrue(opened(app).endsWith("/web/co.uk/unlimited/terms"));
        app.activity.findViewById(R.id.sign_up_unlimited).performClick();
        assertTrue(opened(app).endsWith("/web/co.uk/unlimited/register"));
    }

    @Test
    @Config(qualifiers = "en-w1200dp-h2000dp")
    public void withoutUserBaseUnlimitedIsTheThirdPage() {
        app.launch();
        app.activity.findViewById(R.id.uk_button).performClick();
        // Choosing the country reads the brand switches; this build has no user base.
        ValuesAppendix.USER_BASE_AVAILABLE = false;
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Northern Line"));
        tab(app, 2);
        app.activity.findViewById(R.id.terms_button).performClick();
        assertTrue(opened(app).endsWith("/web/co.uk/unlimited/terms"));
    }
}
