/*
 * Holds the AppDriver rule and the user steps shared by the e-ticket tests. The Israeli brand runs
 * in the Hebrew locale. The steps are: launching, opening screens from the drawer, logging in,
 * opening details, answering the cancel dialogs, reading texts and the QR code, and changing the
 * server's state directly over HTTP. Steps that may come first check app.activity and launch only
 * when needed, so they can be chained in any order. Dialogs are looked up by tag in the current
 * screen's child fragment manager.
 */
package com.jalnolor.app.mvc.jobs;

import static com.jalnolor.app.mvc.AppDriver.waitFor;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.AppDriver;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The steps a user takes on the e-ticket screens (Israeli brand, user Dana), shared by the e-ticket tests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class, qualifiers = "iw")
public abstract class EticketsSteps {

    /**
     * Each test gets a fresh app and test server from this rule.
     */
    @Rule public AppDriver app = new AppDriver();

    void launchHome() {
        app.launch();
        // Waits for the home fragment and a known film title, so later steps find loaded content.
        waitFor(() -> app.screen() instanceof HomeContainerFragment && app.texts().contains("The Long Harbour"));
    }

    void openMyEticketsAsGuest() {
        // Launches only when no earlier step has done so.
        if (app.activity == null) {
            launchHome();
        }
        drawer(R.id.view_etickets);
        // Waits until refreshing stops, so the list or empty message shown is final.
        waitFor(() -> !app.activity.<SwipeRefreshLayout>findViewById(R.id.swipeRefreshLayout).isRefreshing());
    }

    void logIn() {
        drawer(R.id.view_local_details);
        // The login form is in place once its username field exists.
        waitFor(() -> app.activity.findViewById(R.id.username_text) != null);
        ((EditText) app.activity.findViewById(R.id.username_text)).setText("dana@example.com");
        ((EditText) app.activity.findViewById(R.id.password_text)).setText("Harbour2026");
        app.activity.findViewById(R.id.login_button).performClick();
        // The e-tickets button exists only on the account page, so its appearance means login
        // succeeded.
        waitFor(() -> app.activity.findViewById(R.id.etickets_button) != null);
    }

    /** Logs in from the drawer's account entry and taps the account page's e-tickets button. */
    void logInAndOpenMyEtickets(String film) {
        if (app.activity == null) {
            launchHome();
        }
        logIn();
        app.activity.findViewById(R.id.etickets_button).performClick();
        waitFor(() -> app.texts().contains(film));
    }

    void openDetails(String film) {
        app.tap(film);
        // The quantity text ends in "..." while the details load, so this waits until it has been
        // filled.
        waitFor(() -> app.screen() instanceof EticketDetailsIconFragment && !text(R.id.quantity_text).endsWith("..."));
    }

    void cancelWithPassword(String password) {
        // Frames only as the clock moves: the loading dialog's endless animation would keep the looper busy
        ShadowChoreographer.setPaused(true);
        app.activity.findViewById(R.id.remove_ticket_button).performClick();
        // The order matters: first the confirmation dialog tagged "cancel_e-ticket", then the
        // password dialog.
        tapDialogButton("cancel_e-ticket", "Cancel ticket");
        waitFor(() -> dialog("password") != null);
        ((EditText) dialog("password").findViewById(R.id.password_text)).setText(password);
        tapDialogButton("password", "Cancel ticket");
    }

    /** Clicks the button with this text in the dialog the details screen shows under this tag. */
    void tapDialogButton(String tag, String text) {
        waitFor(() -> dialog(tag) != null);
        // button1 and button2 are an AlertDialog's positive and negative buttons; the one whose
        // text matches is clicked.
        for (int id : new int[] {android.R.id.button1, android.R.id.button2}) {
            Button button = dialog(tag).findViewById(id);
            if (text.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        // Reached only when neither button carries the text.
        fail("no button " + text + " in " + tag);
    }

    /** The shown dialog of the details screen with this tag, or null. */
    private Dialog dialog(String tag) {
        DialogFragment f = (DialogFragment) app.screen().getChildFragmentManager().findFragmentByTag(tag);
        // Null when the fragment is absent, its dialog is not yet created, or the dialog has been
        // dismissed, so waitFor keeps polling.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    String text(int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    private void drawer(int item) {
        ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppDriver.idle();
    }

    static String decodeQr(ImageView view) throws Exception {
        // The QR view is expected to hold a BitmapDrawable; any other drawable fails the cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The ARGB pixels are copied row by row so the QR reader can binarize them and decode the
        // text.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** Refunds a ticket of the user on the server, as another device of the user would. */
    void refundOnServer(String transactionId) throws Exception {
        // Gets a token with the user's credentials and a dummy recaptcha value; the regex cuts the
        // accessToken value out of the JSON reply.
        String token = post("yp/token", "grant_type=password&username=dana@example.com&password=Harbour2026&recaptchaToken=t", null)
                .replaceAll(".*\"accessToken\":\"([^\"]+)\".*", "$1");
        // Cancels on the server with that bearer token, so the app later finds the ticket already
        // refunded.
        post("cw/tickets/1/" + transactionId + "/cancel", "", token);
    }

    /**
     * The body is written and its stream closed before the reply is read. getInputStream throws on
     * an error status, so a failed request fails the test.
     */
    private String post(String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
