package com.jalnolor.app.mvc.controllers.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.first_stage.CountrySelectionFragment;
import com.jalnolor.app.mvc.controllers.first_stage.InitialLoadingIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.network.manager.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class)
public class AppContainerActivityTest {

    private LocalServer server;
    private AppContainerActivity activity;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(0, "stubs/data/sample.json");
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiConfig.SERVER_PROPERTY);
    }

    @Test
    @Config(qualifiers = "iw")
    public void israeliBrandLoadsIntoHomeWithBothSourcesFilmsAndBanners() {
        launch();
        waitFor(() -> screen() instanceof HomeContainerFragment && texts().contains("The Long Harbour"));
        assertTrue(texts().contains("Desert Lanterns"));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.hero_slider)).getAdapter().getCount());
    }

    @Test
    public void ukBrandAsksForTheCountryFirstAndLoadsThatTerritory() {
        launch();
        assertTrue(screen() instanceof CountrySelectionFragment);

        activity.findViewById(R.id.uk_button).performClick();
        waitFor(() -> screen() instanceof HomeContainerFragment && texts().contains("Northern Line"));
        assertFalse(texts().contains("The Long Harbour"));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.hero_slider)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "iw")
    public void loadingEndsInRetryWhileTheServerIsDownAndRetryLoadsOnceItIsUp() throws Exception {
        int port = server.port();
        server.stop();
        launch();
        View retry = activity.findViewById(R.id.retry_button);
        waitFor(retry::isEnabled);
        assertTrue(screen() instanceof InitialLoadingIconFragment);

        server = LocalServer.start(port, "stubs/data/sample.json");
        retry.performClick();
        assertFalse(retry.isEnabled());
        waitFor(() -> screen() instanceof HomeContainerFragment);
    }

    private void launch() {
        activity = Robolectric.buildActivity(AppContainerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Runs the main looper while the app's requests are answered, for at most 60 s. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Texts on screen: shown text views inside the visible area. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
