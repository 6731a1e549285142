/*
 * Checks the rules the e-ticket jobs rest on. Some tests write tickets straight into the local
 * database through SQLCaller, with show times set relative to now, then view them as a guest or a
 * user. Others make the server or the recaptcha check fail and check what the user sees. The
 * details screen's delivery warnings, QR visibility and cancel button visibility are read directly
 * from their views.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconFragment;
import com.jalnolor.app.mvc.model.global.data_types.EticketDetailItem;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.sql.SQLCaller;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The rules the e-ticket jobs rest on: purging by time, the cancel conditions, the server's errors. */
public class EticketsRulesTest extends EticketsSteps {

    @Test
    public void storedTicketsMoreThanADayPastTheirShowArePurgedAndDeliveryMethodsShapeTheDetails() {
        // The app is launched before storing, so the rows are in place before the list is first
        // opened.
        launchHome();
        // G1's show was 49 hours ago, more than a day past; G2's was 20 hours ago, less than a
        // day; G3's is 30 hours ahead. None has a user id, so all are guest tickets.
        store(ticket("G1", "Night Orchard", 2, -49, null, "1"), ticket("G2", "Paper Planets", 2, -20, null, "61"),
                ticket("G3", "The Long Harbour", 1, 30, null, "1"));
        openMyEticketsAsGuest();

        List<String> texts = app.texts();
        assertFalse(texts.contains("Night Orchard"));
        assertTrue(texts.indexOf("Paper Planets") < texts.indexOf("The Long Harbour"));
        // Two rows remain in the database, so the purge deletes the old ticket rather than only
        // hiding it.
        assertEquals(2, SQLCaller.getInstance().eticketHandler.getAllActiveEtickets(null).size());

        // Collected at the box office: a warning and no QR code; a guest's ticket cannot be cancelled
        openDetails("The Long Harbour");
        assertEquals("Collect your tickets at the box office.", text(R.id.delivery_method_warning));
        assertEquals(View.GONE, app.activity.findViewById(R.id.qr_code).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.remove_ticket_button).getVisibility());
    }

    @Test
    public void aUsersTicketWhoseShowHasStartedCannotBeCancelledAndTheAtmWarningKeepsTheQr() {
        launchHome();
        // The show started one hour ago, and the ticket carries a user id, so it belongs to the
        // logged-in user.
        store(ticket("U1", "Paper Planets", 2, -1, "42", "61"));
        logInAndOpenMyEtickets("Paper Planets");
        openDetails("Paper Planets");

        assertEquals("Collect your tickets at the ticket machine.", text(R.id.delivery_method_warning));
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.qr_code).getVisibility());
        // The QR code stays visible, but the cancel button is hidden because the show has started.
        assertEquals(View.GONE, app.activity.findViewById(R.id.remove_ticket_button).getVisibility());
    }

    @Test
    public void theServersRefusalToCancelIsShownAndTheTicketStays() throws Exception {
        logInAndOpenMyEtickets("The Long Harbour");
        openDetails("The Long Harbour");
        // The ticket is refunded on the server first, so the app's own cancel request is refused.
        refundOnServer("T8001");
        cancelWithPassword("Harbour2026");
        waitFor(() -> app.texts().contains("The booking details are not valid."));
        tapDialogButton("resultDialog1", "Close");
        // After the refusal the app stays on the details screen.
        assertTrue(app.screen() instanceof EticketDetailsIconFragment);
    }

    @Test
    public void aFailedRecaptchaCheckHidesTheLoadingAndTellsTheUser() {
        logInAndOpenMyEtickets("The Long Harbour");
        openDetails("The Long Harbour");
        // A static failure makes the recaptcha client fail; finally clears it so later tests get a
        // working client even when the wait times out.
        SafetyNetClient.failure = new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR));
        try {
            cancelWithPassword("Harbour2026");
            waitFor(() -> app.texts().contains("Something went wrong."));
        } finally {
            SafetyNetClient.failure = null;
        }
        tapDialogButton("resultDialog1", "Close");
        // The loading dialog's text is gone once the error is shown.
        assertFalse(app.texts().contains("Checking your password\u2026"));
        assertTrue(app.screen() instanceof EticketDetailsIconFragment);
    }

    @Test
    public void aLoggedInUserIsToldTheServerCouldNotBeReachedWhenItFails() {
        launchHome();
        logIn();
        // The server is stopped only after login, so it is the ticket fetch that fails.
        app.server.stop();
        app.activity.findViewById(R.id.etickets_button).performClick();
        waitFor(() -> app.texts().contains("Could not reach the server. Try again later."));
    }

    private static Eticket ticket(String id, String film, int siteId, int hoursFromNow, String userId, String delivery) {
        // Hours are not zero-padded in this pattern. The long literal keeps the offset from
        // overflowing int; past about 596 hours an int product would overflow.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'H:m:s", Locale.ENGLISH)
                .format(System.currentTimeMillis() + hoursFromNow * 3_600_000L);
        // Each ticket gets exactly one detail item, one ADULT seat B3, so the details screen has
        // something to list.
        return new Eticket(id, "REF-" + id, film, siteId, false, date, 5003, "HO00001002", "12", "2", userId, delivery,
                Collections.singletonList(new EticketDetailItem(1, id, userId, "ADULT", "ADULT", 1, "B3", 42)));
    }

    private static void store(Eticket... tickets) {
        // Ticket rows are written first, then each ticket's detail items.
        SQLCaller.getInstance().eticketHandler.InsertList(Arrays.asList(tickets), true);
        for (Eticket t : tickets) {
            SQLCaller.getInstance().eticketDetailsHandler.InsertList(t.getDetailItems(), true);
        }
    }
}
