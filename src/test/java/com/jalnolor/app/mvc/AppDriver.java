/*
 * A JUnit rule that runs the app under Robolectric against a local HTTP server loaded with the
 * sample data. before() moves the default time zone, starts the server and points the app's API
 * settings at it. after() ends every activity that launch() started, stops the server, and
 * restores the zone, the system property and RxJava's hooks. In between, a test calls launch(),
 * reads and taps the screen through texts() and tap(), which both walk the views collected by
 * shown(), and waits with waitFor() or idle(). holdBackgroundWork() and answer() let a test decide
 * when the app's io-scheduler work runs.
 */
package com.jalnolor.app.mvc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.network.manager.ApiConfig;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServer;

/**
 * Runs the app as a user meets it: the local server with the sample data, the launcher activity,
 * and the taps and texts of its screens. Used as a JUnit rule by the job tests.
 */
public class AppDriver extends ExternalResource {

    /**
     * serverBackUp() replaces this with a new server, so a reference taken earlier points at the
     * stopped one.
     */
    public LocalServer server;
    /**
     * The activity of the latest launch(). texts(), tap() and screen() all work on it, and a test
     * may also set it itself.
     */
    public AppContainerActivity activity;
    /**
     * Every controller launch() built, ended in order by after(). An activity started any other
     * way is not in this list.
     */
    private final List<ActivityController<AppContainerActivity>> started = new ArrayList<>();
    /**
     * Read when the rule is constructed, which is before before() changes the default, so after()
     * can put the run's own zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /** What would crash the app on a device: errors thrown in the app's callbacks. */
    public final List<Throwable> crashes = new ArrayList<>();
    /**
     * Handed out for the io scheduler once holdBackgroundWork() is called. Its clock is never
     * moved here, so answer() runs only work that is due at its starting time.
     */
    private final TestScheduler background = new TestScheduler();
    /**
     * Kept by serverDown() so that serverBackUp() can reopen the same port, whose address the app
     * already holds.
     */
    private int serverPort;

    /**
     * Worked example for the zone: at 20:00 UTC the offset is 13 - 20 = -7 hours, so local time is
     * 13:00. At 02:00 UTC the offset is +11, again 13:00. The offset always lies between -10 and
     * +13 hours. The property is set after the server starts because its value is the running
     * server's base address.
     */
    @Override
    protected void before() throws Throwable {
        // The sample screenings are an hour or two from now and must still be today's: the app and
        // the server run in a zone where it is now early afternoon, whatever the hour of the run.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(13 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        server = LocalServer.start(0, "stubs/data/sample.json");
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
        // Robolectric made the application before this rule, so its addresses are moved here.
        ApiConfig.applyServerSetting();
    }

    @Override
    protected void after() {
        // Ends each started activity as Android would, so that no timer or request of this test
        // reaches the next one.
        for (ActivityController<AppContainerActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty(ApiConfig.SERVER_PROPERTY);
        TimeZone.setDefault(zone);
        // Undoes holdBackgroundWork() and any other RxJava hook a test set, including the error
        // handler.
        RxJavaPlugins.reset();
    }

    /** The app's background work waits until answer(), so the user can act before it ends. */
    public void holdBackgroundWork() {
        // Errors RxJava cannot deliver go into crashes instead of the default handler, so a test
        // can assert on them. The scheduler handler makes every task the app puts on
        // Schedulers.io() queue in background until answer() runs it.
        RxJavaPlugins.setErrorHandler(crashes::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> background);
    }

    /**
     * Three rounds, each running the queued background tasks and then the main looper. This lets a
     * result handled on the main thread start further background work that the next round still
     * runs; work queued during the third round stays queued. Nothing runs here unless
     * holdBackgroundWork() was called first.
     */
    public void answer() {
        for (int i = 0; i < 3; i++) {
            background.triggerActions();
            idle();
        }
    }

    /** The backends stop answering, until serverBackUp() starts them again on the same port. */
    public void serverDown() {
        serverPort = server.port();
        server.stop();
    }

    public void serverBackUp() throws IOException {
        // The new server replaces the field, so after() stops this one.
        server = LocalServer.start(serverPort, "stubs/data/sample.json");
    }

    public AppContainerActivity launch() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its first screen is attached when launch returns. idle() then runs whatever it posted to
        // the main looper.
        ActivityController<AppContainerActivity> controller = Robolectric.buildActivity(AppContainerActivity.class).setup();
        started.add(controller);
        // Each launch replaces activity, while earlier activities stay alive in started until
        // after().
        activity = controller.get();
        idle();
        return activity;
    }

    public Fragment screen() {
        // The fragment in R.id.main_container, or null when there is none. Tests compare its type
        // to tell which screen is up.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static void idle() {
        // Runs every main-looper task that is due now, without moving the looper's clock. Delayed
        // tasks wait for waitFor()'s idleFor().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's requests are answered, for at most 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time. Each round sleeps 20 ms of real time, so threads
        // outside the looper, such as the server's, get time to answer. Meanwhile it moves the
        // looper's own clock on by 100 ms. A condition that is already true returns at once, with
        // no idling.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Texts on screen: shown text views inside the visible area, open dialogs first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        // The order follows shown(): dialogs first, then the activity, each depth-first with
        // parents before children. Buttons count too, since Button extends TextView.
        for (View view : shown()) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** Taps the shown view with this text, or its nearest clickable parent. */
    public void tap(String text) {
        View target = null;
        for (View view : shown()) {
            // The first match in shown() order wins, so a dialog's "Close" is chosen over an
            // activity view with the same text. contentEquals compares characters, so styled text
            // matches as well.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                target = view;
                break;
            }
        }
        assertNotNull("no shown view says " + text, target);
        // Climbs until it reaches a clickable view or the root, whose parent is not a View. If
        // nothing on the way is clickable, the root itself gets performClick().
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        // Runs what the click posted, so the next screen or dialog is in place when tap returns.
        idle();
    }

    private List<View> shown() {
        List<View> views = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the list from its end, so the last dialog in it is searched first. isShowing()
        // skips dialogs that are no longer open.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing()) {
                shown(dialog.getWindow().getDecorView(), views);
            }
        }
        // The activity's views are appended after every dialog's views, in the same list.
        return shown(activity.getWindow().getDecorView(), views);
    }

    private static List<View> shown(View view, List<View> views) {
        // A view counts only when it and all its ancestors are visible and some part of it lies on
        // screen. This is why the booking tests use a 2000dp-tall screen.
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), views);
            }
        }
        return views;
    }
}
