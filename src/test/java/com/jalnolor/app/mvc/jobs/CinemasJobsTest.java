/*
 * Drives the whole app through AppDriver under Robolectric, in the Hebrew locale on a large
 * screen, from the home screen to the cinema list, to a cinema's films and through the navigation
 * drawer. Results are checked on the visible texts. Navigation helpers come from
 * HomeAndFilmsJobsTest. The location flags in LocationAppendix are reset before every test so that
 * each one starts with no known location and no computed distances.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.idle;
import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static com.jalnolor.app.mvc.jobs.HomeAndFilmsJobsTest.after;
import static com.jalnolor.app.mvc.jobs.HomeAndFilmsJobsTest.home;
import static com.jalnolor.app.mvc.jobs.HomeAndFilmsJobsTest.menu;
import static com.jalnolor.app.mvc.jobs.HomeAndFilmsJobsTest.opened;
import static com.jalnolor.app.mvc.jobs.HomeAndFilmsJobsTest.search;
import static com.jalnolor.app.mvc.jobs.HomeAndFilmsJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketsIconFragment;
import com.jalnolor.app.mvc.controllers.films_icon.FilmsIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.my_yesplanet.MyYesplanetBaseFragment;
import com.jalnolor.app.mvc.model.global.prefs.LocationAppendix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The cinema list, a cinema's films and the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw-w1200dp-h2000dp")
public class CinemasJobsTest {

    /**
     * Launches the app and gives access to its activity, the current screen fragment, the visible
     * texts and the test server.
     */
    @Rule public AppDriver app = new AppDriver();

    @Before
    public void forgetLocation() {
        // Marks location as not yet asked for, so the permission path runs again in this test.
        LocationAppendix.firstTime = true;
        LocationAppendix.isLocationAvailable = false;
        LocationAppendix.updatedDistances = false;
    }

    /**
     * Launches without the home helper, because the English tests must first pick a country on the
     * opening screen. It waits for the home container, switches to the second tab (index 1), then
     * taps the named cinema and expects the films-per-cinema fragment.
     */
    private void ukWhatsOn(int countryButton, String cinema) {
        app.launch();
        app.activity.findViewById(countryButton).performClick();
        waitFor(() -> app.screen() instanceof HomeContainerFragment);
        tab(app, 1);
        waitFor(() -> app.texts().contains(cinema));
        app.tap(cinema);
        assertTrue(app.screen() instanceof FilmsIconFragment);
    }

    @Test
    public void cinemaListSortsSearchesFiltersAndKeepsFavourites() {
        // Permission is granted before a fix is simulated, so the list can compute distances
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fixed network fix; every distance asserted below is measured from this point.
        Location eilat = new Location(LocationManager.NETWORK_PROVIDER);
        eilat.setLatitude(29.56);
        eilat.setLongitude(34.95);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(eilat);
        home(app, "The Long Harbour");
        app.tap("Book by date");
        waitFor(() -> app.texts().contains("Dune Mall"));
        // The default order is nearest first: 0.3 km, then 280.4 km, then 361.0 km. after(app,
        // "Favourites") returns the texts that follow the Favourites tab label, so each name is
        // paired with its distance.
        assertEquals(Arrays.asList("Dune Mall", "0.3 km", "City Centre", "280.4 km", "Harbour Plaza", "361.0 km"), after(app, "Favourites"));
        app.tap("A-Z");
        // A-Z reorders by name, and each distance moves with its cinema.
        assertEquals(Arrays.asList("City Centre", "280.4 km", "Dune Mall", "0.3 km", "Harbour Plaza", "361.0 km"), after(app, "Favourites"));
        // Lowercase "dune" still matches "Dune Mall", so the search ignores case.
        search(app, "dune");
        assertEquals(Arrays.asList("Dune Mall", "0.3 km"), after(app, "Favourites"));
        // Clearing the search restores the full list before the attribute filter is applied.
        search(app, "");
        menu(app, R.id.action_sort);
        // The sort menu also offers attribute filters; IMAX leaves only Harbour Plaza.
        app.tap("IMAX");
        assertEquals(Arrays.asList("Harbour Plaza", "361.0 km"), after(app, "Favourites"));
        // Only one row is shown, so the single favourite button found belongs to Harbour Plaza.
        app.activity.findViewById(R.id.favorite_button).performClick();
        idle();
        app.tap("Favourites");
        assertEquals(Arrays.asList("Harbour Plaza", "361.0 km"), after(app, "Favourites"));
        app.activity.onBackPressed();
        idle();
        // Reopening the list after going back checks what is remembered between visits.
        app.tap("Book by date");
        // It now opens on the favourites tab, unfiltered.
        assertEquals(Arrays.asList("Harbour Plaza", "361.0 km"), after(app, "Favourites"));
    }

    @Test
    public void refusingLocationLeavesTheListWithoutDistances() {
        // No permission is granted here, so opening the list makes the activity request it.
        home(app, "The Long Harbour");
        app.tap("Book by date");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The denial is fed back with the request's own code and permissions, as the system would
        // deliver it.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(LocationAppendix.isLocationAvailable);
        app.tap("A-Z");
        // An empty string stands in each row's distance slot when no location is known.
        assertEquals(Arrays.asList("City Centre", "", "Dune Mall", "", "Harbour Plaza", ""), after(app, "Favourites"));
    }

    @Test
    @Config(qualifiers = "en-w1200dp-h2000dp")
    public void aCinemasFilmsComeFromTheServerWithItsInfoLink() {
        // Riverside has films on the server, and its info link comes from the server data as
        // given.
        ukWhatsOn(R.id.uk_button, "Riverside");
        waitFor(() -> app.texts().contains("Northern Line"));
        app.tap("Cinema");
        assertEquals("https://cinema.example/riverside", opened(app));
    }

    @Test
    @Config(qualifiers = "en-w1200dp-h2000dp")
    public void aCinemaWithNoFilmsSaysSoAndBuildsItsInfoLinkFromItsName() {
        // Liffey Quay has no films. Its link is built from its name with the space turned into a
        // hyphen: "Liffey Quay" becomes "Liffey-Quay".
        ukWhatsOn(R.id.ireland_button, "Liffey Quay");
        waitFor(() -> app.texts().contains("No films found."));
        app.tap("Cinema");
        assertTrue(opened(app).endsWith("/web/ie/cinemas/Liffey-Quay"));
    }

    @Test
    public void drawerOpensLinksAndScreensAndShowsTheUser() {
        home(app, "The Long Harbour");
        NavigationView drawer = app.activity.findViewById(R.id.nav_view);
        // Runs the menu item as if the user chose it, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.accessibility_item, 0);
        assertTrue(opened(app).endsWith("/web/accessibility"));
        drawer.getMenu().performIdentifierAction(R.id.view_etickets, 0);
        idle();
        assertTrue(app.screen() instanceof MyEticketsIconFragment);
        drawer.getMenu().performIdentifierAction(R.id.view_local_details, 0);
        idle();
        assertTrue(app.screen() instanceof MyYesplanetBaseFragment);
        ((EditText) app.activity.findViewById(R.id.username_text)).setText("dana@example.com");
        ((EditText) app.activity.findViewById(R.id.password_text)).setText("Harbour2026");
        // Login completes asynchronously, so the drawer header is polled until it shows the name
        // the server returns.
        app.tap("Log in");
        TextView user = drawer.getHeaderView(0).findViewById(R.id.username);
        waitFor(() -> "Dana Levi".contentEquals(user.getText()));
    }
}
