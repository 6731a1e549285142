/*
 * Runs the main e-ticket jobs end to end on the steps inherited from EticketsSteps: the ticket
 * list for a guest and for a logged-in user, the details screen with its QR code and outside app
 * intents, and cancelling behind a password. Each test starts from a fresh AppDriver and the test
 * server's initial tickets.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketsIconFragment;
import com.jalnolor.app.mvc.services.PreferencesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** My e-tickets, e-ticket details and cancelling, run in the Israeli brand as a user would. */
public class EticketsJobsTest extends EticketsSteps {

    @Test
    public void myEticketsListsTheBookingsSortedAndRefetchesThemWithARefreshedToken() throws Exception {
        // A guest has no stored tickets, so the empty message shows and pull-to-refresh stays
        // disabled.
        openMyEticketsAsGuest();
        assertTrue(app.texts().contains("You have no e-tickets."));
        assertFalse(app.activity.findViewById(R.id.swipeRefreshLayout).isEnabled());

        // Going back first leaves the list; the activity already exists, so the login step skips
        // launching.
        app.activity.onBackPressed();
        logInAndOpenMyEtickets("The Long Harbour");
        List<String> texts = app.texts();
        // The sorted order puts Paper Planets above The Long Harbour.
        assertTrue(texts.indexOf("Paper Planets") < texts.indexOf("The Long Harbour"));
        assertTrue(app.activity.findViewById(R.id.swipeRefreshLayout).isEnabled());

        // Refunded elsewhere, then pulled with an expired token: the token is refreshed and the list fetched again
        refundOnServer("T8002");
        // An invalid stored token makes the refresh's first authenticated call fail, which forces
        // the token-refresh path.
        PreferencesManager.getInstance().setAccessToken("expired");
        ((SwipeRefreshLayout.OnRefreshListener) app.screen()).onRefresh();
        waitFor(() -> !app.texts().contains("Paper Planets"));
        assertTrue(app.texts().contains("The Long Harbour"));
        // The stored token was replaced, which proves the refresh actually happened.
        assertFalse("expired".equals(PreferencesManager.getInstance().getAccessToken()));
    }

    @Test
    public void eticketDetailsShowTheQrSeatsAndTypesAndOpenMapWazeAndCalendar() throws Exception {
        // A fake navigation app package, installed after login and before the details open, so the
        // details screen finds it installed.
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        waze.applicationInfo = new ApplicationInfo();
        waze.applicationInfo.packageName = "com.waze";
        logInAndOpenMyEtickets("The Long Harbour");
        shadowOf(app.activity.getPackageManager()).installPackage(waze);
        openDetails("The Long Harbour");

        assertEquals("Tickets: 2\u00D7ADULT", text(R.id.tickets_type_text));
        assertTrue(text(R.id.seats_type_text).endsWith("F9, F10"));
        // The QR bitmap is decoded and must carry the booking reference.
        assertEquals("REF8001", decodeQr((ImageView) app.activity.findViewById(R.id.qr_code)));

        app.activity.findViewById(R.id.cinema_address_text).performClick();
        assertTrue(shadowOf(app.activity).getNextStartedActivity().getDataString().startsWith("geo:"));
        app.activity.findViewById(R.id.waze_button).performClick();
        assertTrue(shadowOf(app.activity).getNextStartedActivity().getDataString().startsWith("waze://?ll="));
        // From here on, an intent no activity can handle fails to start, so the calendar button
        // reaches the app's fallback toast.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.activity.findViewById(R.id.add_calendar_button).performClick();
        assertEquals("No app can open this.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingAsksConfirmationAndPasswordThenRefundsTheTicket() throws Exception {
        logInAndOpenMyEtickets("The Long Harbour");
        openDetails("The Long Harbour");

        // A wrong password yields an error dialog, and the ticket is kept.
        cancelWithPassword("wrong-password");
        waitFor(() -> app.texts().contains("Wrong password. The ticket was not cancelled."));
        tapDialogButton("resultDialog1", "Close");

        cancelWithPassword("Harbour2026");
        waitFor(() -> app.texts().contains("Your ticket was cancelled."));
        tapDialogButton("resultDialog1", "Close");
        // A successful cancel returns to the list, which is refetched without the cancelled
        // ticket.
        waitFor(() -> app.screen() instanceof MyEticketsIconFragment && app.texts().contains("Paper Planets"));
        assertFalse(app.texts().contains("The Long Harbour"));
    }
}
