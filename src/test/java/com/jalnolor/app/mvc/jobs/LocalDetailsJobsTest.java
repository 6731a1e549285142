/*
 * Exercises the account screens of the Israeli brand from end to end: logging in, signing up,
 * editing one detail at a time and logging out. These run against the driver's test server, which
 * serverDown and serverBackUp switch off and on. The tap variants leave the work of a click queued
 * on the main looper, so a test can tap again or recreate the activity before that work runs,
 * while signUp and edit idle it through. expectMessage closes every message dialog, so each
 * attempt starts from a clear screen. Several assertions read back from the server, the local
 * database or shared preferences, to check what was stored and not only what is shown.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.LocalDetailsEditIconFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.LocalDetailsSignupIconFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.service.LocalDetailsIconService;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.services.PreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dmax.dialog.SpotsDialog;

/** Israeli brand: My Yesplanet, sign up, editing the local details and logging out from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw")
public class LocalDetailsJobsTest {

    @Rule public AppDriver app = new AppDriver();

    /** Home (declining the push prompt), then "My details" in the drawer. */
    private void openMyDetails() {
        app.launch();
        // Waits for "Not now", which shows that home is up and the push prompt is open. The prompt
        // is declined before the drawer item is run.
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Not now"));
        app.tap("Not now");
        ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.view_local_details, 0);
        AppDriver.idle();
    }

    private void type(int id, String text) {
        ((EditText) app.activity.findViewById(id)).setText(text);
    }

    private void logIn(String email, String password) {
        type(R.id.username_text, email);
        type(R.id.password_text, password);
        app.tap("Log in");
    }

    /** Fills the sign-up form, ticks the privacy box when asked, and submits. */
    private void signUp(String first, String phone, String email, String repeat, String password, boolean agree) {
        // Idling after the tap lets the check or the server reply finish, so any message dialog is
        // already up when this returns.
        tapSignUp(first, phone, email, repeat, password, agree);
        AppDriver.idle();
    }

    /** As signUp, leaving the tap's work waiting for the main thread. */
    private void tapSignUp(String first, String phone, String email, String repeat, String password, boolean agree) {
        // The last name is always "Cohen", so a successful sign-up shows the first name followed
        // by that name.
        type(R.id.textview_localdetailsedit_firstname_data, first);
        type(R.id.textview_localdetailsedit_lastname_data, "Cohen");
        type(R.id.textview_localdetailsedit_phone_data, phone);
        type(R.id.textview_localdetailsedit_email_data, email);
        type(R.id.textview_localdetailsedit_email_repeat_data, repeat);
        type(R.id.textview_localdetailsedit_password_data, password);
        ((CheckBox) app.activity.findViewById(R.id.checkbox_localdetailsprivacy)).setChecked(agree);
        // The click listener runs at once, but anything it posts waits for the main looper, which
        // this method never runs.
        app.activity.findViewById(R.id.button_localdetailsedit_submit).performClick();
    }

    /** Waits for the message, checks the loading spinner is gone and closes the dialog. */
    private void expectMessage(String message) {
        waitFor(() -> app.texts().contains(message));
        // Checking the spinner here shows it was taken down when the answer arrived, on failure as
        // well as on success.
        assertFalse(spinnerUp());
        // The app's message dialogs close with either an OK or a Close button, so the tap uses
        // whichever one is shown.
        app.tap(app.texts().contains("OK") ? "OK" : "Close");
    }

    private void openSignUp() {
        openMyDetails();
        app.tap("Register");
    }

    @Test
    public void signUpChecksTheFormInOrderThenSignsUpAndLogsIn() throws Exception {
        openSignUp();
        // Each call corrects the previous failing input but leaves a later one wrong, which pins
        // the order of the checks: name, consent, phone, matching e-mails, e-mail format, then
        // password.
        signUp("", "050-7654321", "noa@example.com", "noa@example.com", "Lantern2026", true);
        expectMessage("Enter your first and last name.");
        signUp("Noa", "050-7654321", "noa@example.com", "noa@example.com", "Lantern2026", false);
        expectMessage("Accept the terms to sign up.");
        // This number is well formed and the right length but is still refused. The next call
        // shows that nine digits are refused too.
        signUp("Noa", "050-1234567", "noa@example.com", "noa@example.com", "Lantern2026", true);
        expectMessage("Enter your phone number.");
        signUp("Noa", "050765432", "noa@example.com", "noa@example.com", "Lantern2026", true);
        expectMessage("Enter your phone number.");
        signUp("Noa", "050-7654321", "noa@example.com", "noa@example.org", "Lantern2026", true);
        expectMessage("The e-mail addresses do not match.");
        signUp("Noa", "050-7654321", "noa@example", "noa@example", "Lantern2026", true);
        expectMessage("The e-mail address is not valid.");
        // The same password as the accepted one but all lower case is refused.
        signUp("Noa", "050-7654321", "noa@example.com", "noa@example.com", "lantern2026", true);
        expectMessage("The password is not valid.");
        signUp("Noa", "050-7654321", "dana@example.com", "dana@example.com", "Lantern2026", true);
        // A taken address is reported with the server's own message, shown as it comes.
        expectMessage("המשתמש כבר קיים במערכת");
        // With the server unreachable, sign-up answers with a generic "Check your details" rather
        // than a specific reason.
        app.serverDown();
        signUp("Noa", "050-7654321", "noa@example.com", "noa@example.com", "Lantern2026", true);
        expectMessage("Check your details");
        app.serverBackUp();

        signUp("Noa", "050-7654321", "noa@example.com", "noa@example.com", "Lantern2026", true);
        waitFor(() -> app.texts().contains("Noa Cohen"));
        assertTrue(UserAppendix.isLoggedIn);
        // The phone is stored in international form. For "050-7654321", the dash is dropped and
        // the leading 0 becomes +972, giving "+972507654321".
        assertEquals("+972507654321", new LocalDetailsIconService(app.activity).getItem().getPhoneNumber());
        assertTrue(app.activity.GetAppSharedPreferences().getBoolean("LOCAL_DETAILS_EXIST_TAG", false));
    }

    /**
     * A landline loses its trunk zero after +972, a second tap before the first one's spinner shows
     * leaves no spinner behind, and an answer that comes after a rotation does not crash the app.
     */
    @Test
    public void signUpFormatsALandlineOutlivesADoubleTapAndARotationWhileSending() throws Exception {
        openSignUp();
        app.serverDown();
        // The first submit stays queued while the second is made and idled, so both requests fail.
        // Two messages then have to be closed.
        tapSignUp("Noa", "03-7654321", "noa@example.com", "noa@example.com", "Lantern2026", true);
        signUp("Noa", "03-7654321", "noa@example.com", "noa@example.com", "Lantern2026", true);
        expectMessage("Check your details");
        expectMessage("Check your details");
        app.serverBackUp();
        signUp("Noa", "03-7654321", "noa@example.com", "noa@example.com", "Lantern2026", true);
        waitFor(() -> app.texts().contains("Noa Cohen"));
        // For a landline, "03-7654321" loses its dash and trunk zero to become "+97237654321".
        assertEquals("+97237654321", new LocalDetailsIconService(app.activity).getItem().getPhoneNumber());

        app.tap("Log out");
        waitFor(() -> app.texts().contains("Register"));
        app.tap("Register");
        // The new sign-up is sent and the activity is recreated before the answer is handled. The
        // answer must then reach a screen that is gone without throwing or leaving the spinner up.
        expectNoCrash(() -> {
            tapSignUp("Gil", "03-7654321", "gil@example.com", "gil@example.com", "Lantern2026", true);
            app.activity.recreate();
            AppDriver.idle();
            assertFalse(spinnerUp());
        });
    }

    private void edit(int field, String value) {
        tapSave(field, value);
        AppDriver.idle();
    }

    /** As edit, leaving the tap's work waiting for the main thread. */
    private void tapSave(int field, String value) {
        // The edit button is looked up inside the row of the given field. Idling lets its input
        // dialog show before typing.
        app.activity.findViewById(field).findViewById(R.id.imageview_editfield_editbutton).performClick();
        AppDriver.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext_localdetaildialog_input)).setText(value);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_localdetaildialog_submit).performClick();
    }

    @Test
    public void editDetailsChecksEachFieldSavesOnTheServerAndSavesConsentAtOnce() throws Exception {
        openMyDetails();
        logIn("dana@example.com", "Harbour2026");
        waitFor(() -> app.texts().contains("Dana Levi"));
        app.tap("Edit my details");
        assertTrue(app.screen() instanceof LocalDetailsEditIconFragment);

        // An empty last name fails with the generic fill-in message, not a message about that
        // field.
        edit(R.id.textview_localdetails_lastname_data, "");
        expectMessage("Fill in all fields.");
        edit(R.id.textview_localdetails_phone_data, "03-123456");
        expectMessage("Enter your phone number.");
        edit(R.id.textview_localdetails_email_data, "dana@example");
        expectMessage("The e-mail address is not valid.");
        // A valid phone is shown in international form and, through serverUser, is confirmed
        // stored that way on the server.
        edit(R.id.textview_localdetails_phone_data, "052-9876543");
        waitFor(() -> app.texts().contains("+972529876543"));
        assertEquals("+972529876543", serverUser().get("phoneNumber").getAsString());

        // Tapping the marketing label saves consent at once, with no submit. The spinner going
        // away marks the save as finished.
        app.tap("Send me news and offers");
        waitFor(() -> !spinnerUp());
        assertTrue(serverUser().getAsJsonObject("consents").get("marketingConsent").getAsBoolean());
        assertTrue(new LocalDetailsIconService(app.activity).getItem().getMarketingConsent());
    }

    /**
     * A landline loses its trunk zero after +972, a failed save is told and undone, and a save
     * whose answer comes after a rotation leaves no spinner and does not crash the app.
     */
    @Test
    public void editDetailsFormatsALandlineTellsOfAFailedSaveAndOutlivesARotationWhileSaving() throws Exception {
        openMyDetails();
        logIn("dana@example.com", "Harbour2026");
        waitFor(() -> app.texts().contains("Dana Levi"));
        app.tap("Edit my details");
        edit(R.id.textview_localdetails_phone_data, "03-7654321");
        waitFor(() -> app.texts().contains("+97237654321"));
        assertEquals("+97237654321", serverUser().get("phoneNumber").getAsString());

        app.serverDown();
        app.tap("Send me news and offers");
        // With the server down the consent save fails. The checkbox and the locally stored item
        // are both put back to not consenting.
        expectMessage("Something went wrong. Try again later.");
        assertFalse(((CheckBox) app.activity.findViewById(R.id.checkbox_localdetailsmarketing)).isChecked());
        assertFalse(new LocalDetailsIconService(app.activity).getItem().getMarketingConsent());

        app.serverBackUp();
        expectNoCrash(() -> {
            // tapSave leaves the submit queued, so the recreate below happens before the save's
            // answer is handled.
            tapSave(R.id.textview_localdetails_lastname_data, "Mizrahi");
            app.activity.recreate();
            AppDriver.idle();
            assertFalse(spinnerUp());
        });
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so the test lambdas can call helpers
     * that throw.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step, then the main thread for five seconds; an uncaught exception, which ends the app on a device, fails. */
    private static void expectNoCrash(Step step) throws Exception {
        // The handler can be called from any thread while the list is read here, so the list is a
        // copy-on-write one.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the step runs, so a crash during the step itself counts as well.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            step.run();
            long end = System.currentTimeMillis() + 5000;
            waitFor(() -> System.currentTimeMillis() > end);
        } finally {
            // Restored in finally, so a failing step does not leave this handler in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The list's text is the failure message, so the uncaught exceptions themselves are shown
        // when it fails.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    private static boolean spinnerUp() {
        // Only SpotsDialog instances count, so a message dialog shown at the same time does not
        // make this true. A dismissed spinner can stay in the shown list, which is why isShowing
        // is checked too.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SpotsDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** The signed-in user as the server holds it. */
    private JsonObject serverUser() throws Exception {
        // Calls the test server directly with the stored access token, bypassing the app, and
        // returns the "customer" object of the reply. An error status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + "yp/users/me").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + PreferencesManager.getInstance().getAccessToken());
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream())).getAsJsonObject().getAsJsonObject("customer");
    }

    @Test
    public void myYesplanetChecksTheLoginShowsTheAccountAndRegisterLeadsToSignUp() throws Exception {
        openMyDetails();
        // Both the address and the password are wrong here, but the password message is the one
        // shown.
        logIn("dana@example", "harbour2026");
        expectMessage("Invalid password");
        // A colon in the local part makes an otherwise complete address invalid.
        logIn("dana:x@example.com", "Harbour2026");
        expectMessage("Invalid e-mail");
        logIn("dana@example.com", "Harbour2027");
        // A wrong password is reported as a failed login. An unreachable server gets the different
        // generic message checked next.
        expectMessage("Login failed");
        app.serverDown();
        logIn("dana@example.com", "Harbour2026");
        expectMessage("Something went wrong. Try again later.");
        app.serverBackUp();
        logIn("dana@example.com", "Harbour2026");
        waitFor(() -> app.texts().contains("Dana Levi"));

        app.tap("Log out");
        waitFor(() -> app.texts().contains("Register"));
        app.tap("Register");
        assertTrue(app.screen() instanceof LocalDetailsSignupIconFragment);
    }

    @Test
    public void logoutFromTheDrawerClearsTheUsersTicketsFavouritesAndStoredLogin() {
        openMyDetails();
        logIn("dana@example.com", "Harbour2026");
        waitFor(() -> app.texts().contains("Dana Levi"));
        app.tap("My e-tickets");
        // Searches the joined text, because the film title can be part of a longer shown string.
        waitFor(() -> app.texts().toString().contains("The Long Harbour"));
        // Marks a favourite directly in the database, so the logout has something to clear.
        SQLCaller.getInstance().cinemaHandler.UpdateFavoriteForCinema(1, 1, 1);
        app.activity.onBackPressed();
        AppDriver.idle();

        ((NavigationView) app.activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.logout_button).performClick();
        AppDriver.idle();
        assertFalse(UserAppendix.isLoggedIn);
        // No active tickets are left for the account after logout.
        assertTrue(SQLCaller.getInstance().eticketHandler.getAllActiveEtickets("42").isEmpty());
        assertTrue(SQLCaller.getInstance().cinemaHandler.GetFavoritesCount() == 0);
        // Both stored login keys must be gone, not merely set to false.
        assertFalse(app.activity.GetAppSharedPreferences().contains("isLogin") || app.activity.GetAppSharedPreferences().contains("token_expiration"));
        assertTrue(app.texts().contains("Log in"));
    }
}
