/*
 * Launches the whole app against the local server and checks where start-up leads for each brand.
 * With the iw qualifier the app goes straight to the home screen; with the default one it asks for
 * the country first. It also checks the start-up retry path by stopping the server before launch
 * and restarting it on the same port.
 */
package com.jalnolor.app.mvc.controllers.base.activity;

import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.first_stage.CountrySelectionFragment;
import com.jalnolor.app.mvc.controllers.first_stage.InitialLoadingIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class)
public class AppContainerActivityTest {

    @Rule
    public AppDriver app = new AppDriver();

    @Test
    @Config(qualifiers = "iw")
    public void israeliBrandLoadsIntoHomeWithBothSourcesFilmsAndBanners() {
        app.launch();
        // Waiting for a film title as well as the fragment makes sure the films answer has
        // arrived. The second title is then checked without waiting.
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("The Long Harbour"));
        assertTrue(app.texts().contains("Desert Lanterns"));
        // Counted from the slider's adapter, which holds every banner, not only the one in view:
        // two here against one for the UK territory.
        assertEquals(2, ((ViewPager) app.activity.findViewById(R.id.hero_slider)).getAdapter().getCount());
    }

    @Test
    public void ukBrandAsksForTheCountryFirstAndLoadsThatTerritory() {
        app.launch();
        // Checked straight after launch with no wait, because the country screen needs no answer
        // from the server.
        assertTrue(app.screen() instanceof CountrySelectionFragment);

        app.activity.findViewById(R.id.uk_button).performClick();
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Northern Line"));
        // Only the chosen territory's films are shown.
        assertFalse(app.texts().contains("The Long Harbour"));
        assertEquals(1, ((ViewPager) app.activity.findViewById(R.id.hero_slider)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "iw")
    public void loadingEndsInRetryWhileTheServerIsDownAndRetryLoadsOnceItIsUp() throws Exception {
        app.serverDown();
        app.launch();
        View retry = app.activity.findViewById(R.id.retry_button);
        // The retry button turning enabled shows that the failed load has given up. The loading
        // screen is still the one shown.
        waitFor(retry::isEnabled);
        assertTrue(app.screen() instanceof InitialLoadingIconFragment);

        app.serverBackUp();
        retry.performClick();
        // Checked right after the click, before any looper run, so the click itself disables the
        // button.
        assertFalse(retry.isEnabled());
        waitFor(() -> app.screen() instanceof HomeContainerFragment);
    }
}
