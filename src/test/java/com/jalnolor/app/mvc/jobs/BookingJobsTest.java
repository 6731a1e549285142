/*
 * Drives a booking from the home screen to the booking WebView, then plays the page's part. It
 * calls the page client's hooks, the chrome client and the JavaScript bridge directly, since
 * Robolectric's WebView loads no pages. bookTomorrow() picks a cinema and a screening, page()
 * waits for the booking URL, and lookUpOrder() and order() supply the order request and body. Each
 * case checks the stored e-ticket, the dialogs, or the URL built for each backend and sign-in
 * state. The tall iw-h2000dp screen keeps long lists inside the visible area that texts() and
 * tap() search.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.idle;
import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.screens.book_by_date.BookByDateFragment;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.services.PreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** Buying in the booking page, the test playing the page's part. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw-h2000dp")
public class BookingJobsTest {

    /**
     * The Israeli booking page path. Its token ends in null while signed out and in a titan- token
     * once signed in.
     */
    private static final String MAPI_PAGE = "/web/co.il/booking/1_Res/5002?token=";

    @Rule public AppDriver app = new AppDriver();

    private void home() {
        app.launch();
        // "Book by date" on screen means the home content has loaded.
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Book by date"));
    }

    /** Book by date at a cinema, tomorrow's screening at that time. */
    private void bookTomorrow(int button, String cinema, String time) {
        // button is the home control to start from: by date or by cinema.
        app.activity.findViewById(button).performClick();
        idle();
        waitFor(() -> app.texts().contains(cinema));
        app.tap(cinema);
        // The date page shows either the wanted time or "Today" without it. Only in the second
        // case does the date selector switch to tomorrow; if the time is already listed, that
        // listing is tapped without changing the day.
        waitFor(() -> app.screen() instanceof BookByDateFragment && (app.texts().contains("Today") || app.texts().contains(time)));
        if (!app.texts().contains(time)) {
            app.activity.findViewById(R.id.date_selector_button).performClick();
            idle();
            app.tap("Tomorrow");
        }
        app.tap(time);
    }

    /** The order lookup the page client makes when the booking page asks for the order. */
    private void lookUpOrder(String bookingId, String orderId) {
        Uri url = Uri.parse(app.server.baseUrl() + "orders/OrderById?bookingId=" + bookingId + "&orderId=" + orderId);
        // Only getUrl() carries information; the other methods describe a plain GET from a
        // subframe with no gesture.
        client().shouldInterceptRequest(web(), new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private WebView web() {
        return app.activity.findViewById(R.id.webView);
    }

    private String page() {
        // Waits until the booking fragment, its WebView and a loaded URL are all present.
        waitFor(() -> app.screen() instanceof BookingIconFragment && web() != null && shadowOf(web()).getLastLoadedUrl() != null);
        return shadowOf(web()).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private String order() throws Exception {
        // Fetched over real HTTP from the local server, so the bridge receives the server's own
        // JSON for order B9002.
        try (InputStream in = new URL(app.server.baseUrl() + "orders/OrderById?bookingId=B9002&orderId=O9002").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void confirmedBookingIsCapturedByThePageScriptAndOpensAsAnEticket() throws Exception {
        home();
        bookTomorrow(R.id.daily_button, "Harbour Plaza", "20:30");
        // Signed out, so the token is the text null.
        assertTrue(page().endsWith(MAPI_PAGE + "null"));

        ShadowChoreographer.setPaused(true); // else each frame of the endless spinner advances the clock and idle() never ends
        // Loading the confirmation resource makes the client inject its capture script through a
        // javascript: URL. The wait ends once that is the last loaded URL.
        client().onLoadResource(web(), app.server.baseUrl() + "web/co.il/confirmation/booking");
        waitFor(() -> shadowOf(web()).getLastLoadedUrl().startsWith("javascript:"));
        String key = shadowOf(web()).getLastLoadedUrl().replaceAll("(?s).*'([-0-9a-f]{36})'.*", "$1");
        Object bridge = shadowOf(web()).getJavascriptInterface("android");
        Method receive = bridge.getClass().getMethod("receiveInputJson", String.class, String.class, String.class);
        receive.setAccessible(true);
        // The order JSON, a booking reference and the key, as the page script would pass them.
        receive.invoke(bridge, order(), "REF9002", key);

        waitFor(() -> app.texts().contains("Booking complete"));
        // The e-ticket is stored under B9002 before "View e-ticket" opens it.
        assertNotNull(SQLCaller.getInstance().eticketHandler.getEticket("B9002", null));
        app.tap("View e-ticket");
        waitFor(() -> app.screen() instanceof EticketDetailsIconFragment);
    }

    @Test
    public void orderByIdRequestIsCapturedThenTheRatingPromptFollowsAndBackAsksToDiscard() {
        home();
        bookTomorrow(R.id.daily_button, "Harbour Plaza", "20:30");
        page();

        // The client takes over a tel: link (returns true) and hands it on as an intent with the
        // same data.
        assertTrue(client().shouldOverrideUrlLoading(web(), "tel:0400000001"));
        assertEquals("tel:0400000001", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // Back asks whether to discard the booking; "Stay" keeps the page.
        app.activity.onBackPressed();
        idle();
        app.tap("Stay");
        assertTrue(app.screen() instanceof BookingIconFragment);

        // The intercepted lookup for order B9001 ends in the completion dialog and a stored
        // e-ticket.
        lookUpOrder("B9001", "O9001");
        waitFor(() -> app.texts().contains("Booking complete"));
        assertNotNull(SQLCaller.getInstance().eticketHandler.getEticket("B9001", null));
        app.tap("Back");
        // Leaving the completion dialog brings up the rating prompt.
        assertTrue(app.texts().contains("Rate the app"));
    }

    @Test
    public void bookingPageUrlPerBackendWithTheTitanTokenOnceLoggedIn() {
        home();
        ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.view_local_details, 0);
        // Signs in through the drawer's details page. The e-tickets button appears only once the
        // login is answered.
        idle();
        ((EditText) app.activity.findViewById(R.id.username_text)).setText("dana@example.com");
        ((EditText) app.activity.findViewById(R.id.password_text)).setText("Harbour2026");
        app.activity.findViewById(R.id.login_button).performClick();
        waitFor(() -> app.activity.findViewById(R.id.etickets_button) != null);
        app.activity.onBackPressed();
        idle();
        bookTomorrow(R.id.daily_button, "Dune Mall", "22:00");
        // Dune Mall's booking goes to an external ticketing site, with the Hebrew language id and
        // the web sale channel.
        assertEquals("https://tickets3.cinema.example/site/101?code=BPX7002&languageId=he-IL&saleChannelCode=web", page());

        app.activity.onBackPressed();
        idle();
        // "Leave" discards the open booking so a second one can start.
        app.tap("Leave");
        bookTomorrow(R.id.cinema_selector_button, "Harbour Plaza", "20:30");
        // The page URL is the failure message. Once signed in, the token is a titan- one.
        assertTrue(page(), page().contains(MAPI_PAGE + "titan-"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void ukBrandAsksToLogInBeforeBookingAndNotNowGoesOn() {
        app.launch();
        app.activity.findViewById(R.id.uk_button).performClick();
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("Northern Line"));
        bookTomorrow(R.id.daily_button, "Riverside", "19:45");
        // The whole text list is the failure message, showing what was on screen instead.
        assertTrue(app.texts().toString(), app.texts().contains("Log in?"));
        app.tap("Not now");

        // Declining the login still opens the UK booking page.
        assertTrue(page().contains("/web/co.uk/booking/3_Res/5006?token="));
    }

    @Test
    public void loginFormIsSavedByThePageScriptWithItsTokenAndTheBookingIsStillCaptured() throws Exception {
        home();
        bookTomorrow(R.id.daily_button, "Harbour Plaza", "20:30");
        page();

        // What the page client does once the login page has loaded
        ((BookingIconFragment) app.screen()).initRegister(web());
        String key = shadowOf(web()).getLastEvaluatedJavascript().replaceAll("(?s).*'([-0-9a-f]{36})'.*", "$1");
        Object bridge = shadowOf(web()).getJavascriptInterface("android");
        Method save = bridge.getClass().getMethod("saveUserCredentials", String.class, String.class);
        save.setAccessible(true);
        // With an access token in the login page's data, the username, password and token are all
        // kept in PreferencesManager.
        save.invoke(bridge, "email1=dana%40example.com&pwd1=Harbour2026&accessToken=yp-access-7", key);
        PreferencesManager prefs = PreferencesManager.getInstance();
        assertEquals("dana@example.com", prefs.getRegisteredUsername());
        assertEquals("Harbour2026", prefs.getRegisteredPassword());
        assertEquals("yp-access-7", prefs.getAccessToken());

        // Frames are paused for the endless spinner, as in the first case.
        ShadowChoreographer.setPaused(true);
        client().onLoadResource(web(), app.server.baseUrl() + "web/co.il/confirmation/booking");
        waitFor(() -> shadowOf(web()).getLastLoadedUrl().startsWith("javascript:"));
        key = shadowOf(web()).getLastLoadedUrl().replaceAll("(?s).*'([-0-9a-f]{36})'.*", "$1");
        Method receive = bridge.getClass().getMethod("receiveInputJson", String.class, String.class, String.class);
        receive.setAccessible(true);
        receive.invoke(bridge, order(), "REF9002", key);
        waitFor(() -> app.texts().contains("Booking complete"));
    }

    @Test
    public void failedOrderLookupTellsTheEticketWasNotLoaded() {
        home();
        bookTomorrow(R.id.daily_button, "Harbour Plaza", "20:30");
        page();

        // An unknown order ends in "E-ticket not loaded" and keeps the booking page.
        lookUpOrder("B9999", "O9999");
        waitFor(() -> app.texts().contains("E-ticket not loaded"));
        assertTrue(app.screen() instanceof BookingIconFragment);
    }

    @Test
    public void socialLoginPopupThatClosesItselfLeavesTheBookingPage() {
        home();
        bookTomorrow(R.id.daily_button, "Harbour Plaza", "20:30");
        page();

        WebView.WebViewTransport transport = web().new WebViewTransport();
        // The transport travels in the message's obj, and onCreateWindow puts the popup WebView
        // into it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Arguments: not a dialog, started by a user gesture.
        assertTrue(shadowOf(web()).getWebChromeClient().onCreateWindow(web(), false, true, message));
        WebView popup = transport.getWebView();
        // The popup has been attached to a parent.
        assertNotNull(popup.getParent());

        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // Closing from inside the popup removes it from its parent.
        assertNull(popup.getParent());
    }
}
