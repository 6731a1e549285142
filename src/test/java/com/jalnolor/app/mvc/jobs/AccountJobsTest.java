/*
 * End-to-end account cases driven through AppDriver: logging in and out of My Jalnolor, its error
 * dialogs, the Facebook and register paths, the push-notifications prompt, and the Israeli brand's
 * login. Helpers walk to the account page (country, declining the prompt, then a tab or the
 * drawer), fill the form and wait for dialogs. For logins answered after the app has closed,
 * launchToClose() keeps the controller so the case can destroy the activity itself. holdRequests()
 * and answer() hold the app's io work in a TestScheduler until then, collecting failures in
 * crashes.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.material.navigation.NavigationView;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment;
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketsIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.service.LocalDetailsIconService;
import com.jalnolor.app.mvc.controllers.my_jalnolor.sub_pages.LoginPageFragment;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dmax.dialog.SpotsDialog;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * My Jalnolor and the push-notifications prompt (UK brand); the Israeli brand's My
 * Yesplanet where its login answers come late.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class)
public class AccountJobsTest {

    @Rule public AppDriver app = new AppDriver();

    /** Failures in the app's request callbacks, which would end the app. */
    private final List<Throwable> crashes = new ArrayList<>();

    /**
     * Default locale, so launch lands on the country screen that myJalnolorFromTheCountry() starts
     * from.
     */
    private void openMyJalnolor() {
        app.launch();
        myJalnolorFromTheCountry();
    }

    /** UK brand: the country, home (declining the push prompt), then the My Jalnolor tab. */
    private void myJalnolorFromTheCountry() {
        app.activity.findViewById(R.id.uk_button).performClick();
        // Waits for the push prompt's "Not now", which shows on first use, and declines it so the
        // prompt no longer covers the tabs.
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Not now"));
        app.tap("Not now");
        app.tap("My Jalnolor");
        // Robolectric draws no frames: the pager's smooth scroll to the tab is stepped here.
        ViewPager pager = app.activity.findViewById(R.id.main_viewpager);
        // computeScroll() moves the pager one step of its scroll. waitFor's 100 ms clock advance
        // between calls lets the scroll reach its end, after which the page's "Log in" is in view.
        waitFor(() -> {
            pager.computeScroll();
            return app.texts().contains("Log in");
        });
    }

    private void logIn(String email, String password) {
        ((EditText) app.activity.findViewById(R.id.username_text)).setText(email);
        ((EditText) app.activity.findViewById(R.id.password_text)).setText(password);
        // The fields are set directly rather than typed. tap() idles only once, so a server answer
        // still needs waitFor.
        app.tap("Log in");
    }

    /** Waits for the error dialog, checks the loading spinner is gone and closes the dialog. */
    private void expectError(String title) {
        waitFor(() -> app.texts().contains(title));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // When the error title appears, no SpotsDialog may still be showing: the spinner must
            // close before or together with the error.
            assertFalse(dialog instanceof SpotsDialog && dialog.isShowing());
        }
        // Closing the dialog leaves the form ready for the next attempt.
        app.tap("Close");
    }

    private SharedPreferences prefs() {
        // The activity's own preferences, where the cases write the token expiry and read the
        // push-prompt flag.
        return app.activity.GetAppSharedPreferences();
    }

    /**
     * True while any spinner dialog is open. Used where a case checks straight after a tap, with
     * no dialog to wait for.
     */
    private static boolean spinnerUp() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SpotsDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** Starts the app as AppDriver does, with its controller kept here so that a case can close it. */
    private ActivityController<AppContainerActivity> launchToClose() {
        // Not added to AppDriver's started list, so after() does not end this activity a second
        // time once the case has destroyed it.
        ActivityController<AppContainerActivity> controller = Robolectric.buildActivity(AppContainerActivity.class).setup();
        app.activity = controller.get();
        AppDriver.idle();
        return controller;
    }

    /** Israeli brand: home (declining the push prompt), then "My details" in the drawer. */
    private void openMyYesplanet() {
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Not now"));
        app.tap("Not now");
        ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.view_local_details, 0);
        // The drawer item is triggered through its menu without opening the drawer. idle() runs
        // the fragment change it posts.
        AppDriver.idle();
    }

    /**
     * From here the app's requests wait in the returned scheduler until answered. Frames then come
     * only as the clock is moved on, so that a spinner waiting for them does not keep idle() busy.
     */
    private TestScheduler holdRequests() {
        ShadowChoreographer.setPaused(true);
        // Undeliverable errors go to this class's crashes, not AppDriver's.
        RxJavaPlugins.setErrorHandler(crashes::add);
        TestScheduler held = new TestScheduler();
        // Every task the app schedules on Schedulers.io() from now on queues in held.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        return held;
    }

    /** Answers the held requests, and those they lead to; later requests go on at once again. */
    private static void answer(TestScheduler held) {
        // Three rounds, as in AppDriver.answer(), so an answer that starts a further request is
        // carried through. Clearing the handler afterwards restores the real Schedulers.io(),
        // while the error handler stays in place until releaseRequests().
        for (int i = 0; i < 3; i++) {
            held.triggerActions();
            AppDriver.idle();
        }
        RxJavaPlugins.setIoSchedulerHandler(null);
    }

    @After
    public void releaseRequests() {
        // JUnit runs this before the rule's after(), so RxJava's hooks are back to default before
        // the remaining activities are ended.
        RxJavaPlugins.reset();
    }

    @Test
    public void myJalnolorLogsInOpensETicketsAndDetailsThenLogsOut() {
        openMyJalnolor();
        logIn("dana@example.com", "Harbour2026");
        // The signed-in name shows only after the login answer; the e-mail is then checked without
        // waiting.
        waitFor(() -> app.texts().contains("Dana Levi"));
        assertTrue(app.texts().contains("dana@example.com"));

        app.tap("My e-tickets");
        assertTrue(app.screen() instanceof MyEticketsIconFragment);
        // Back returns to the account page, and idle() lets the fragment change finish before the
        // next tap.
        app.activity.onBackPressed();
        AppDriver.idle();

        app.tap("Edit my details");
        Fragment page = app.screen();
        assertTrue(page instanceof BookingIconFragment);
        // The token must travel in the POST body and stay out of the page address.
        assertFalse(page.getArguments().getString("url").contains(UserAppendix.getUserLongJwtToken()));
        assertTrue(page.getArguments().getString("postData").startsWith("token=" + UserAppendix.getUserLongJwtToken() + "&reCaptcha=recaptcha-"));
        app.activity.onBackPressed();
        AppDriver.idle();

        // After logging out, the form's "Log in" shows again and the process-wide flag is cleared.
        app.tap("Log out");
        waitFor(() -> app.texts().contains("Log in"));
        assertFalse(UserAppendix.isLoggedIn);
    }

    @Test
    public void myJalnolorLoginErrorsShowTheirDialogAndCloseTheSpinner() {
        openMyJalnolor();
        // Four failures in a row on the same form: a malformed address, an empty password, a wrong
        // password, and finally no server at all. Each attempt must close its own dialog before
        // the next one starts.
        logIn("dana.example.com", "Harbour2026");
        expectError("Invalid e-mail");
        logIn("dana@example.com", "");
        expectError("Invalid password");
        logIn("dana@example.com", "Harbour2027");
        expectError("Login failed");
        // With the server stopped, the request fails outright and gets the generic message.
        app.server.stop();
        logIn("dana@example.com", "Harbour2026");
        expectError("Something went wrong. Try again later.");
        // None of the four attempts left the user signed in.
        assertFalse(UserAppendix.isLoggedIn);
    }

    /** An expired token stops editing the details (dialog code 5). */
    @Test
    public void myJalnolorEditDetailsNeedsAnUnexpiredToken() {
        openMyJalnolor();
        logIn("dana@example.com", "Harbour2026");
        waitFor(() -> app.texts().contains("Dana Levi"));
        // currentTimeMillis()/1000 is the current time in seconds, so subtracting 1 puts the
        // expiry one second in the past.
        prefs().edit().putLong("token_expiration", System.currentTimeMillis() / 1000 - 1).apply();
        // Loads the new expiry from the preferences into the signed-in user's state.
        UserAppendix.getInstance().setLongTokenExpirationTimestamp(prefs());
        app.tap("Edit my details");
        expectError("Could not open your details.");
    }

    /** The SDK's login starts; its result is handed to the registered callback as after sign-in. */
    @Test
    public void myJalnolorLogsInWithFacebook() {
        openMyJalnolor();
        // As the SDK's init provider does at start (Robolectric starts no content providers).
        FacebookSdk.sdkInitialize(app.activity.getApplicationContext());
        app.tap("Log in with Facebook");
        // The Facebook button starts FacebookActivity for a result. That result is never delivered
        // here, so the case calls the fragment's callback itself below.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(app.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        LoginPageFragment page = null;
        // The login page sits two fragment levels down: the home container's tab fragments, then
        // their children. The last LoginPageFragment found is used.
        for (Fragment tab : app.screen().getChildFragmentManager().getFragments()) {
            for (Fragment sub : tab.getChildFragmentManager().getFragments()) {
                if (sub instanceof LoginPageFragment) page = (LoginPageFragment) sub;
            }
        }
        // Only the token string differs between the two results. The first gives "Login failed";
        // the second, sent after that dialog is closed, signs Dana in.
        page.onSuccess(new LoginResult(new AccessToken("fb-token-unknown", "app", "u1", null, null, null, null, null, null, null),
                Collections.singleton("email"), Collections.emptySet()));
        expectError("Login failed");
        page.onSuccess(new LoginResult(new AccessToken("fb-token-dana", "app", "u1", null, null, null, null, null, null, null),
                Collections.singleton("email"), Collections.emptySet()));
        waitFor(() -> app.texts().contains("Dana Levi"));
    }

    @Test
    public void myJalnolorOpensResetPasswordAndRegisterPages() {
        openMyJalnolor();
        app.tap("Reset password");
        // Both links open a page whose url argument ends in its path. Back returns to the form
        // between them.
        assertTrue(app.screen().getArguments().getString("url").endsWith("/reset-password"));
        app.activity.onBackPressed();
        AppDriver.idle();
        app.tap("Register");
        assertTrue(app.screen().getArguments().getString("url").endsWith("/register"));
    }

    /** The register page hands over the new account's details; its password stays out of the preferences. */
    @Test
    public void myJalnolorSignUpLogsInWithoutStoringThePassword() throws Exception {
        openMyJalnolor();
        app.tap("Register");
        WebView web = app.activity.findViewById(R.id.webView);
        // What the page client does once the register page has loaded: the form script carries the bridge's key
        ((BookingIconFragment) app.screen()).initRegister(web);
        // The bridge key is a quoted run of 36 hex digits and dashes in the last evaluated script.
        // (?s) lets . cross line ends. A script without such a run would leave the whole script as
        // the key.
        String key = shadowOf(web).getLastEvaluatedJavascript().replaceAll("(?s).*'([-0-9a-f]{36})'.*", "$1");
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method save = bridge.getClass().getMethod("saveUserCredentials", String.class, String.class);
        // setAccessible lets reflection make the call even when the bridge's class is not public.
        save.setAccessible(true);
        // URL-encoded form data, as the page sends it, together with the key read from the
        // injected script.
        save.invoke(bridge, "email1=dana%40example.com&pwd1=Harbour2026", key);
        // After saving, no preference value may equal the password.
        assertFalse(prefs().getAll().containsValue("Harbour2026"));

        Method registered = bridge.getClass().getMethod("userSuccessfullyRegister", String.class, boolean.class);
        registered.setAccessible(true);
        // An empty JSON object and false end the registration. The saved user is then signed in,
        // which shows as the name appearing.
        registered.invoke(bridge, "{}", false);
        AppDriver.idle();
        waitFor(() -> app.texts().contains("Dana Levi"));
    }

    /** Israeli brand: reCAPTCHA passes with an empty token; no login starts, and the spinner closes. */
    @Test
    @Config(qualifiers = "iw")
    public void myYesplanetEmptyReCaptchaTokenClosesTheSpinner() {
        app.launch();
        openMyYesplanet();
        // The next reCAPTCHA token is made empty before the login starts.
        SafetyNetClient.nextTokenResult = "";
        logIn("dana@example.com", "Harbour2026");
        // Checked straight after the tap, because no login starts that could be waited for.
        assertFalse(spinnerUp());
    }

    /** The app is closed while a login is on its way: its answer reaches a page that has left its activity, and is dropped. */
    @Test
    public void myJalnolorLoginAnsweredAfterTheAppClosedIsDropped() {
        ActivityController<AppContainerActivity> closing = launchToClose();
        myJalnolorFromTheCountry();
        TestScheduler held = holdRequests();
        // The login request is queued in held. The activity is destroyed before the request runs,
        // so its answer arrives for a page without an activity.
        logIn("dana@example.com", "Harbour2027");
        closing.pause().stop().destroy();
        answer(held);
        // Nothing reached RxJava's error handler while the late answer was handled.
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Israeli brand: the app is closed while a login is on its way. */
    private void closeDuringMyYesplanetLogin(String password) {
        // Same order as the UK case: hold the requests, log in, destroy the activity, then answer.
        ActivityController<AppContainerActivity> closing = launchToClose();
        openMyYesplanet();
        TestScheduler held = holdRequests();
        logIn("dana@example.com", password);
        closing.pause().stop().destroy();
        answer(held);
    }

    @Test
    @Config(qualifiers = "iw")
    public void myYesplanetFailedLoginAnsweredAfterTheAppClosedIsDropped() {
        closeDuringMyYesplanetLogin("Harbour2027");
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    @Config(qualifiers = "iw")
    public void myYesplanetLoginAnsweredAfterTheAppClosedKeepsTheUsersDetails() {
        closeDuringMyYesplanetLogin("Harbour2026");
        assertEquals(Collections.emptyList(), crashes);
        // The successful answer still stored the details: a new service built on the closed
        // activity reads the e-mail back.
        assertEquals("dana@example.com", new LocalDetailsIconService(app.activity).getItem().getEmailAddress());
    }

    @Test
    public void pushPromptShowsOnFirstUseThenAfterItsWaitAndNotNowIsRemembered() {
        app.launch();
        app.activity.findViewById(R.id.uk_button).performClick();
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Get news and offers"));
        app.tap("Not now");
        // Declining stores user_press_not_now, which keeps the prompt off the second launch.
        assertTrue(prefs().getBoolean("user_press_not_now", false));

        app.launch();
        waitFor(() -> app.screen() instanceof HomeContainerFragment);
        // The second launch reaches home with no country click, and no prompt appears.
        assertFalse(app.texts().contains("Not now"));

        // 15 days is 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, computed as a long because of the
        // L. Moving the last check that far back makes the third launch show the prompt again,
        // with its later title.
        long fifteenDaysAgo = System.currentTimeMillis() - 15L * 24 * 3600 * 1000;
        prefs().edit().putLong("check_again_notifications", fifteenDaysAgo).apply();
        app.launch();
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Turn on notifications?"));
    }
}
