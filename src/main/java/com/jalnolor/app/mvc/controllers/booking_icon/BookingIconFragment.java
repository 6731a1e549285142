/*
 * Runs a booking flow inside a WebView and turns a completed purchase into an e-ticket. The
 * factory methods pack the URL, request method, title, zero-padded site id and screen into the
 * arguments, and onCreateView rebuilds its state from them. It then either loads the page or, when
 * a ticket is already stored in the arguments, goes straight to the rating prompt or back. The
 * nested WebViewClient reports loaded resources and finished pages back through a weak reference.
 * Completion URLs trigger injected JavaScript whose answer arrives in receiveInputJSON, and order
 * lookup requests are fetched through the order API; both paths end in
 * successfullyFetchedEticketDetails. Dialogs that cannot be shown once state is saved are parked
 * as flags in the arguments and replayed by onActivityResumedFragments.
 */
package com.jalnolor.app.mvc.controllers.booking_icon;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconFragment;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconModelMethods;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.data_types.EticketDetailItem;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModel;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModelFetchListener;
import com.jalnolor.app.mvc.network.cw_orders.OrderApiController;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.jalnolor.app.mvc.views.booking_icon.BookingIconView;
import com.jalnolor.app.mvc.views.booking_icon.BookingIconViewListener;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.ConfirmationDialog;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.ConfirmationDialogListener;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.RatingDialogFragment;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.RatingDialogFragmentInterface;
import com.jalnolor.app.mvc.views.my_jalnolor.dialogs.MessageDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.parceler.Parcels;

/**
 * Implements the web client callbacks, the view callbacks, both dialog listeners and the e-ticket
 * fetch listener, so every outcome of the booking flow comes back into this one instance.
 */
@SuppressWarnings("ConstantConditions")
public class BookingIconFragment extends BaseFragment
        implements BookingIconCustomWebViewListener, BookingIconViewListener,
        ConfirmationDialogListener, EticketDetailsIconModelFetchListener, RatingDialogFragmentInterface {

    private static final String TAG = BookingIconFragment.class.getSimpleName();

    /**
     * Keys in the arguments bundle. The fetched ticket is kept under this key across recreation,
     * and the pending flags below mark dialogs that could not be shown because state was already
     * saved.
     */
    private static final String TRANSACTION_ETICKET_BUNDLE_KEY = "transaction_eticket";
    private static final String PENDING_ETICKET_DIALOG_BUNDLE_KEY = "pending_eticket_dialog";
    /**
     * Only the stored key strings matter, not the constant names. Changing a string breaks bundles
     * written with the old key.
     */
    private static final String PENDING_ERROR_DIALOG_BUNDLE_KEY = "PENDING_MESSAGE_DIALOG_BUNDLE_KEY";
    private static final String ERROR_DIALOG_TITLE_BUNDLE_KEY = "MESSAGE_DIALOG_TITLE_BUNDLE_KEY";
    private static final String ERROR_DIALOG_MESSAGE_BUNDLE_KEY = "MESSAGE_DIALOG_MESSAGE_BUNDLE_KEY";

    /**
     * Shared-preference keys, kept across sessions: the running count of fetched tickets, and
     * whether the rating prompt may still be shown.
     */
    private static final String TICKET_COUNT_SHARED_KEY = "TICKET_COUNT_BUNDLE_KEY";
    private static final String CONTINUE_TO_PRESENT_RATING_DIALOG_SHARED_KEY = "CONTINUE_TO_PRESENT_RATING_DIALOG_SHARED_KEY";

    /**
     * Static, so all instances share it. It is used only when the web client intercepts order
     * lookup requests.
     */
    private static OrderApiController orderApi = new OrderApiController();

    private BookingIconViewReceiveActions mvcView;
    /**
     * A random id created with each view and formatted into the injected scripts. Page callbacks
     * hand a key back, and that key overwrites this field.
     */
    private String jsListenerIdentifierKey;
    /**
     * Defaults to GET. createInitialData overwrites it from the arguments.
     */
    private RequestMethod method = RequestMethod.GET;
    private String url;
    private String postData;
    private String siteId;
    /**
     * Read from the "eventDate" argument.
     */
    private int eventTimestamp;
    /**
     * Formatted as text into the fetch-error message.
     */
    private int transactionId;
    private Screen selectedScreen;
    /**
     * When true, back or close opens a confirmation dialog instead of leaving. It is cleared once
     * a ticket has been fetched.
     */
    private boolean shouldApproveQuiting;

    /**
     * Lets the confirmation-page fetch run only once per instance, even though many resources from
     * that page match.
     */
    private boolean firstTime = true;
    private boolean intercepting = false;

    /**
     * Static so the static nested client can reach it. Each onCreateView replaces it, so the most
     * recently created fragment's model serves every client.
     */
    static EticketDetailsIconModelMethods eticketsIconModel;
    /**
     * Non-null only after a ticket has been fetched or restored from the arguments.
     */
    private Eticket resultEticket;

    /**
     * Writes every launch parameter into the arguments so createInitialData can rebuild the
     * fragment after recreation. The method is stored as its numeric id, and the site id as
     * zero-padded text: 42 with a padding width of 5 becomes "00042".
     */
    public static BookingIconFragment newInstance(String url, RequestMethod method, String title, int siteId, int eventTimestamp, Screen selectedScreen, boolean shouldApproveQuiting) {
        BookingIconFragment purchaseFragment = new BookingIconFragment();
        Bundle bundle = new Bundle();
        BaseFragment.injectBaseFragmentPropertiesToBundle(bundle, false, null);
        bundle.putString("url", url);
        bundle.putInt("method", method.getId());
        bundle.putString("title", title);
        bundle.putString("siteId", padWithZeros(siteId));
        bundle.putInt("eventDate", eventTimestamp);
        bundle.putParcelable("selectedScreen", Parcels.wrap(selectedScreen));
        bundle.putBoolean("shouldApproveQuiting", shouldApproveQuiting);
        purchaseFragment.setArguments(bundle);
        return purchaseFragment;
    }

    /**
     * Booking entry point: a GET request with the exit confirmation turned on.
     */
    public static BookingIconFragment newInstance(String url, String title, int siteId, int eventTimestamp, Screen selectedScreen) {
        return newInstance(url, RequestMethod.GET, title, siteId, eventTimestamp, selectedScreen, true);
    }

    /**
     * Plain page entry: site id -1, no screen, and no exit confirmation. Links opened from inside
     * the booking page use it.
     */
    public static BookingIconFragment newInstance(String url, String title) {
        return newInstance(url, RequestMethod.GET, title, -1, 0, null, false);
    }

    /**
     * Reloads all state from the bundle. It runs on view creation and again on every activity
     * resume, so values written into the arguments (the ticket, the quit flag) win over the
     * current fields. Missing keys give null, 0 or false, and an unknown method id falls back to
     * GET.
     */
    private void createInitialData(Bundle bundle) {
        url = bundle.getString("url");
        postData = bundle.getString("postData");
        toolbarTitle = bundle.getString("title");
        method = RequestMethod.buildFromTag(bundle.getInt("method", RequestMethod.GET.getId()));
        siteId = bundle.getString("siteId");
        eventTimestamp = bundle.getInt("eventDate");
        selectedScreen = Parcels.unwrap(bundle.getParcelable("selectedScreen"));
        shouldApproveQuiting = bundle.getBoolean("shouldApproveQuiting");
        // Present only after addEticketToBundle has stored a fetched ticket.
        resultEticket = Parcels.unwrap(bundle.getParcelable(TRANSACTION_ETICKET_BUNDLE_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            populateBaseFragmentProperties(arguments);
            createInitialData(arguments);

            // A new key per view creation. The view and every injected script are built with it.
            jsListenerIdentifierKey = UUID.randomUUID().toString();
            try {
                // The client receives this fragment in both of its listener roles: page callbacks
                // and e-ticket fetch results.
                mvcView = new BookingIconView(layoutInflater, viewGroup, new BookingCustomClient(this, this), this, jsListenerIdentifierKey);
                eticketsIconModel = new EticketDetailsIconModel(getResources());

                // Must run before the branch below, so the initial load already uses the viewer
                // URL.
                url = wrapPdfUrlInViewer(url);
                Log.e("URL: ", url);

                // With no stored ticket, the booking starts. A stored ticket means the view is
                // being rebuilt after a finished purchase, so the page is blanked and the user
                // gets the rating prompt, or goes back when it is not due.
                if (resultEticket == null) {
                    if (shouldApproveQuiting) {
                        reportBookingStatusToAnswer("begin");
                    }
                    initialLoad();
                } else {
                    reportBookingStatusToAnswer("complete");
                    mvcView.loadUrl("about:blank");

                    if (!showRatingDialogIfNeeded()) {
                        getFragmentManager().popBackStack();
                    }
                }
            } catch (Exception ex) {
                // Every exception is swallowed here. mvcView then stays null, and the return below
                // yields no root view.
                if (ex.getMessage() != null && ex.getMessage().contains("webview")) {
                    Log.d(TAG, ex.getLocalizedMessage());
                }

            }
        }
        // Must run before onResume, onPause and the client's onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(getContext());
        return mvcView != null ? mvcView.getRootView() : null;
    }

    @Override
    public void onPause() {
        // Skipped when view construction failed, which keeps the WebView calls off a null view.
        if (mvcView != null) {
            mvcView.pauseWebView();
            CookieSyncManager.getInstance().stopSync();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mvcView != null) {
            // Mirrors onPause in reverse order: cookie sync resumes before the WebView.
            CookieSyncManager.getInstance().startSync();
            mvcView.resumeWebView();
        }
    }

    /**
     * Stores the ticket in the arguments so a recreated fragment takes the completed branch of
     * onCreateView. The quit flag is set to the opposite of having a ticket, so a null ticket
     * turns the exit confirmation back on.
     */
    private void addEticketToBundle(Eticket eticket) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putParcelable(TRANSACTION_ETICKET_BUNDLE_KEY, Parcels.wrap(eticket));
            bundle.putBoolean("shouldApproveQuiting", eticket == null);
        }
    }

    /**
     * For POST, postData comes from the "postData" argument.
     */
    private void initialLoad() {
        switch (method){
            case GET:
                mvcView.loadUrl(url);
                break;
            case POST:
                mvcView.postUrl(url, postData);
                break;
        }
    }

    /**
     * siteId holds zero-padded text and is parsed back to an int, so "00042" becomes 42. A
     * non-numeric value throws NumberFormatException. The model answers through this fragment's
     * fetch-listener methods.
     */
    private void requestEticketDetails(String inputJson, String inputJsonExtra) {
        eticketsIconModel.convertEticketDetailsFromInputJSON(inputJson, inputJsonExtra, Integer.parseInt(siteId), this);
    }

    /**
     * Fragment transactions are not allowed once state is saved. In that case the title and
     * message are parked in the arguments, and onActivityResumedFragments shows them later.
     */
    private void showDialog(String title, String message) {
        if (!isSavedInstanceStateDone()) {
            MessageDialog.newInstance(title, message).show(getChildFragmentManager(), "resultDialog1");
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                bundle.putBoolean(PENDING_ERROR_DIALOG_BUNDLE_KEY, true);
                bundle.putString(ERROR_DIALOG_TITLE_BUNDLE_KEY, title);
                bundle.putString(ERROR_DIALOG_MESSAGE_BUNDLE_KEY, message);
            }
        }
    }

    /**
     * Returns true only when the dialog was actually shown. Callers pop back when it returns
     * false, while the dialog's own callbacks pop back after the user answers.
     */
    private boolean showRatingDialogIfNeeded() {
        LinkedToActivity activity = retainActivityInterface();
        boolean shouldShowRatingDialog = false;
        if (activity != null && isAdded()) {
            SharedPreferences preferences = activity.GetAppSharedPreferences();
            // Stays true until the user approves or declines rating. Postponing leaves it set.
            if (preferences.getBoolean(CONTINUE_TO_PRESENT_RATING_DIALOG_SHARED_KEY, true)) {
                int currentTicketCount = preferences.getInt(TICKET_COUNT_SHARED_KEY, 0);
                try {
                    // A non-numeric resource value means no dialog.
                    int numberOfTicketsForDialog = Integer.parseInt(getString(R.string.number_of_tickets_to_present_rating_dialog));
                    // The count already includes the current ticket, so subtracting one lets the
                    // first ticket trigger the dialog. With a configured value of 3, counts 1, 4
                    // and 7 show it; a count of 0 gives -1 % 3 = -1, which does not.
                    if ((currentTicketCount - 1) % numberOfTicketsForDialog == 0) {
                        new RatingDialogFragment()
                                .show(getChildFragmentManager(), "rating_dialog");
                        shouldShowRatingDialog = true;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return shouldShowRatingDialog;
    }

    /**
     * Left-pads the id to the selected country's width, so 42 with width 5 gives "00042". Without
     * country selection or a selected country, the width is 0 and the plain number is returned.
     * Ids already at least that long are returned unchanged.
     */
    public static String padWithZeros(int siteID) {
        int paddedLength = 0;
        if (ValuesAppendix.COUNTRY_SELECTION_AVAILABLE && ValuesAppendix.COUNTRY != null) {
            paddedLength = ValuesAppendix.COUNTRY.getPaddingToZerosNumber();
        }
        String siteIdText = String.valueOf(siteID);

        // With width 0 this always returns, so the format string is only built for positive
        // widths.
        if (siteIdText.length() >= paddedLength) return siteIdText;

        return String.format("%0" + paddedLength + "d", siteID);
    }

    /**
     * A read-modify-write on shared preferences. apply updates the in-memory value immediately, so
     * a later showRatingDialogIfNeeded sees the new count.
     */
    private void increaseTicketsCount() {
        LinkedToActivity activity = retainActivityInterface();
        if (activity != null) {
            SharedPreferences preferences = activity.GetAppSharedPreferences();
            int ticketsBought = preferences.getInt(TICKET_COUNT_SHARED_KEY, 0);
            preferences.edit().putInt(TICKET_COUNT_SHARED_KEY, ticketsBought + 1).apply();
        }
    }

    /**
     * Each configured entry is a regular expression that must match the whole URL. After the first
     * match, no further patterns are compiled. getResources throws IllegalStateException on a
     * detached fragment, and that case counts as no match.
     */
    @Override
    public boolean shouldOpenInExternalBrowserBasedOnUrl(String url) {
        boolean matches = false;
        try {
            String[] specialURLs = getResources().getStringArray(R.array.booking_icon_special_urls);
            for (String specialURL : specialURLs) {
                if (!matches) {
                    matches = Pattern.compile(specialURL).matcher(url).matches();
                }
            }
        } catch (IllegalStateException e) {
        }
        return matches;
    }

    /**
     * Called for every resource the page loads. The isAdded check keeps getString and the view out
     * of use once the fragment is detached.
     */
    @Override
    public void requestInputJsonFromWebView(String url) {
        if (isAdded()) {
            // On the payment step, the fetch script is injected five seconds later, for every
            // matching resource.
            if (url.contains("shoppingCart/addPayment")) {
                // The RxJava timer fires off the main thread, so the script load is posted to the
                // view's thread.
                Single.timer(5, TimeUnit.SECONDS).subscribe(aLong -> {
                    mvcView.post(() -> {
                        mvcView.loadUrl("javascript:" +
                                getString(R.string.javascript_ticket_fetch_bp,
                                        jsListenerIdentifierKey));
                    });
                });
            }
            // Any of these markers means the confirmation page is loading. firstTime makes sure
            // the loading message and the fetch script run only once. The script reports back
            // through receiveInputJSON or failedToReceiveInputJSON.
            if ((url.contains("qr-code") || url.contains("successfull.png") || url.contains("/confirmation/booking") || url.contains("CompletePageRes.aspx")) && firstTime) {
                mvcView.showLoadingAnimation(getString(R.string.eticket_found_new_loading_message));
                Single.timer(2, TimeUnit.SECONDS).subscribe(aLong -> {
                    mvcView.post(() -> mvcView.loadUrl("javascript:" +
                            getString(R.string.javascript_ticket_fetch,
                                    jsListenerIdentifierKey,
                                    jsListenerIdentifierKey)));
                });
                firstTime = false;
            }
        }
    }

    /**
     * Hands the URL to the hosting activity to open outside this WebView.
     */
    @Override
    public void openIntent(String url) {
        LinkedToActivity activity = retainActivityInterface();
        activity.OpenIntent(url);
    }

    @Override
    public void setPreTitleText() {
        toolbarTitle = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            toolbarTitle = bundle.getString("title");
        }
    }

    /**
     * Returns the inverse of DiscardWebPage: true while the exit dialog is shown instead of
     * leaving, and false when no confirmation is needed.
     */
    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return !DiscardWebPage();
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.X;
    }

    @Override
    public String GetToolbarTitle() {
        return toolbarTitle;
    }

    /**
     * Replays dialogs that were parked while state was saved; if both flags are set, the ticket
     * dialog wins. createInitialData runs first, so resultEticket is the ticket stored in the
     * arguments.
     */
    @Override
    public void onActivityResumedFragments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            createInitialData(bundle);
            if (bundle.getBoolean(PENDING_ETICKET_DIALOG_BUNDLE_KEY)) {
                successfullyFetchedEticketDetails(resultEticket);
            } else if (bundle.getBoolean(PENDING_ERROR_DIALOG_BUNDLE_KEY)) {
                showDialog(bundle.getString(ERROR_DIALOG_TITLE_BUNDLE_KEY), bundle.getString(ERROR_DIALOG_MESSAGE_BUNDLE_KEY));
            }
            // All four keys are removed after each resume, so each parked dialog is replayed at
            // most once.
            bundle.remove(PENDING_ETICKET_DIALOG_BUNDLE_KEY);
            bundle.remove(PENDING_ERROR_DIALOG_BUNDLE_KEY);
            bundle.remove(ERROR_DIALOG_TITLE_BUNDLE_KEY);
            bundle.remove(ERROR_DIALOG_MESSAGE_BUNDLE_KEY);
        }
    }

    /**
     * Returns true when the page may be left without asking. Otherwise it shows the exit dialog
     * tagged "exit-booking", and the answer arrives in confirmationGranted or confirmationDenied.
     */
    private boolean DiscardWebPage() {
        if (shouldApproveQuiting) {
            ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(getString(R.string.purchase_webpage_roadblock_title), getString(R.string.purchase_webpage_roadblock_message), getString(R.string.purchase_webpage_roadblock_discard), getString(R.string.purchase_webpage_roadblock_cancel));
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Objects.requireNonNull(confirmationDialog.getDialog().getWindow()).getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                }
                confirmationDialog.show(getChildFragmentManager(), "exit-booking");
                return false;
            } catch (Exception ex) {
                confirmationDialog = ConfirmationDialog.newInstance(getString(R.string.purchase_webpage_roadblock_title), getString(R.string.purchase_webpage_roadblock_message), getString(R.string.purchase_webpage_roadblock_discard), getString(R.string.purchase_webpage_roadblock_cancel));
                confirmationDialog.show(getChildFragmentManager(), "exit-booking");
                return false;
            }
        }
        return true;
    }

    /**
     * Tags match the ones passed to show(). "exit-booking" logs an abandoned booking and leaves.
     * "e-ticket-fetch" opens the ticket details for the fetched ticket.
     */
    @Override
    public void confirmationGranted(String tag) {
        switch (tag) {
            case "exit-booking":
                FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.abandoned_booking_text), null);

                reportBookingStatusToAnswer("discard");
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case "e-ticket-fetch":
                if (resultEticket != null) {
                    EticketDetailsIconFragment eticketDetailsFragment = EticketDetailsIconFragment.newInstance(resultEticket, true);
                    LinkedToActivity activity = retainActivityInterface();
                    activity.CommitMainTransactionDefault(eticketDetailsFragment);
                }
                break;
        }
    }

    /**
     * Cancelling the exit dialog keeps the page open. Declining to view the ticket leads to the
     * rating prompt, or back when it is not due.
     */
    @Override
    public void confirmationDenied(String tag) {
        switch (tag) {
            case "exit-booking":
                break;
            case "e-ticket-fetch":
                if (!showRatingDialogIfNeeded()) {
                    getFragmentManager().popBackStack();
                }
                break;
        }

    }

    /**
     * Any URL containing ".pdf" is appended as is to an online document viewer URL, so the WebView
     * shows a rendered page instead of a download.
     */
    private String wrapPdfUrlInViewer(String url) {
        if (url.contains(".pdf")) {
            url = "http://docs.google.com/gview?embedded=true&url=" + url;
        }
        return url;
    }

    /**
     * Links that do not match the external patterns open in a new plain instance of this fragment
     * (empty title, no exit confirmation), which slides in from the bottom.
     */
    @Override
    public void handleNavigationOfCustomUrl(String url) {
        if (shouldOpenInExternalBrowserBasedOnUrl(url)) {
            openIntent(url);
        } else {
            retainActivityInterface().CommitMainTransaction(newInstance(url, ""), R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
        }

    }

    /**
     * Script callback carrying the page's ticket data and payment data. Both go to the model,
     * which answers through successfullyFetchedEticketDetails or a failure method.
     */
    @Override
    public void receiveInputJSON(String inputJSON, String payment, String jsListenerIdentifierKey) {
        this.jsListenerIdentifierKey = jsListenerIdentifierKey;
        requestEticketDetails(inputJSON, payment);
    }

    /**
     * Routed to the same error dialog as a failed conversion.
     */
    @Override
    public void failedToReceiveInputJSON(String jsListenerIdentifierKey) {

        this.jsListenerIdentifierKey = jsListenerIdentifierKey;
        failedToFetchEticketDetails("");
    }

    @Override
    public void failedToGoBack(String jsListenerIdentifierKey) {

    }

    /**
     * Stores the returned key and logs the success event by its resource text.
     */
    @Override
    public void handleMessage(String jsListenerIdentifierKey) {
        this.jsListenerIdentifierKey = jsListenerIdentifierKey;
        Log.d(TAG, getString(R.string.Reset_my_password_success_text));
        FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.Reset_my_password_success_text), null);

    }

    /**
     * A payload that contains "-1" anywhere is treated as a failed registration and ignored.
     * Otherwise it records which kind of login the app should perform next and leaves this page.
     */
    @Override
    public void userSuccessfullyRegister(String inputJSON, boolean facebook) {

        if (inputJSON.contains("-1")) return;

        try {
            // A failure in the analytics call is only logged to Crashlytics, so the login flags
            // below are still set.
            FirebaseAnalytics.getInstance(getContext()).logEvent(getString(R.string.Signup_success_text), null);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log(String.format("Signup_success_text - %s", ex.getMessage()));
        }

        if (facebook) {
            Log.d(TAG, "isFacebook = true");
            PreferencesManager.getInstance().setShouldLoginFBUser(true);
        } else {
            Log.d(TAG, "isFacebook = false");
            PreferencesManager.getInstance().setShouldLoginRegularUser(true);
        }

        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The page sends its form as a URL-encoded query string. Fields are read by their form names,
     * and only non-empty values overwrite what is stored.
     */
    @Override
    public void saveUserCredentials(String inputJSON, String jsListenerIdentifierKey) {
        this.jsListenerIdentifierKey = jsListenerIdentifierKey;
        Map<String, String> map = getQueryMap(inputJSON);
        String username = map.get("email1");
        String password = map.get("pwd1");
        String token = map.get("accessToken");

        Log.d(TAG, String.format("username=%s", username));

        PreferencesManager manager = PreferencesManager.getInstance();
        if (username != null && !username.isEmpty())
            manager.setRegisteredUsername(username);
        if (password != null && !password.isEmpty())
            manager.setRegisteredPassword(password);
        if (token != null && !token.isEmpty())
            manager.setAccessToken(token);

    }

    /**
     * Splits on "&" and then on "=": "a=1&b=x%40y" gives a→1 and b→x@y. Only values are
     * URL-decoded. A key without "=" maps to "", a repeated key keeps its last value, and text
     * after a second "=" in a pair is dropped. A null query throws.
     */
    public static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            String[] pair = param.split("=");
            String name = pair.length > 0 ? pair[0] : "";
            String value = "";
            if (pair.length > 1)
                value = pair[1];
            // Both branches decode as UTF-8. The StandardCharsets constant needs API 19, so older
            // devices pass the name as a literal.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * Also reached with the stored ticket when onActivityResumedFragments replays a parked dialog.
     */
    @Override
    public void successfullyFetchedEticketDetails(Eticket response) {
        reportBookingStatusToAnswer("complete");

        // From here on, leaving needs no confirmation. The stored ticket makes a recreated
        // fragment skip the booking page.
        shouldApproveQuiting = false;
        resultEticket = response;

        increaseTicketsCount();
        addEticketToBundle(response);

        // The UI steps need an attached fragment. The count and the bundle update above run in any
        // case.
        if (isAdded()) {
            mvcView.hideLoadingAnimation();
            if (!isSavedInstanceStateDone()) {
                ConfirmationDialog eticketConfirmationDialog = ConfirmationDialog
                        .newInstance(getString(R.string.eticket_found_new_successfully_fetched_title),
                                getString(R.string.eticket_found_new_successfully_fetched_message),
                                getString(R.string.eticket_found_new_successfully_fetched_view_button),
                                getString(R.string.eticket_found_new_successfully_fetched_back_button));
                // The "e-ticket-fetch" tag routes the user's answer to confirmationGranted or
                // confirmationDenied.
                eticketConfirmationDialog.show(getChildFragmentManager(), "e-ticket-fetch");
            } else {
                // State is already saved, so the dialog is flagged for onActivityResumedFragments.
                Bundle bundle = getArguments();
                if (bundle != null) {
                    bundle.putBoolean(PENDING_ETICKET_DIALOG_BUNDLE_KEY, true);
                }
            }
        }

        // These analytics run outside the isAdded check and read resultEticket, so a null response
        // fails at getPrice.
        final Bundle bundle = new Bundle();
        bundle.putDouble("value", resultEticket.getPrice());
        bundle.putString("currency", getString(R.string.israeli_shekel_code));
        bundle.putString("transaction_id", resultEticket.getTransactionId());
        FirebaseAnalytics.getInstance(getActivity()).logEvent("ecommerce_purchase", bundle);

        Bundle quantityBundle = new Bundle();
        quantityBundle.putInt("quantity", resultEticket.getTicketQuantity());
        quantityBundle.putString("transaction_id", resultEticket.getTransactionId());
        FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.ticket_quantity_text), quantityBundle);


        // The push-open marker is cleared by the first purchase after it, so only that purchase is
        // logged as coming from a push.
        if (PreferencesManager.getInstance().didUserOpenPush()) {
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.push_purchase_text), bundle);
            PreferencesManager.getInstance().removeUserOpenPush();
        }

        mvcView.hideLoadingAnimation();
    }

    /**
     * Groups detail items by code and logs one event per non-empty group, with its summed price
     * and quantity; unknown codes are ignored. Two ADULT items at 10.0 × 2 and 12.5 × 1 give value
     * 22.5 and quantity 3. One bundle is reused, and each event overwrites value and quantity.
     */
    private void logTicketTypeToFirebase(Eticket response) {
        final Bundle bundle = new Bundle();
        bundle.putString("currency", getString(R.string.british_pound_code));

        List<EticketDetailItem> detailItems = response.getDetailItems();
        List<EticketDetailItem> unlimitedTickets = new ArrayList<>();
        List<EticketDetailItem> adultTickets = new ArrayList<>();
        List<EticketDetailItem> childTickets = new ArrayList<>();
        List<EticketDetailItem> familyTickets = new ArrayList<>();
        List<EticketDetailItem> seniorTickets = new ArrayList<>();
        List<EticketDetailItem> studentTickets = new ArrayList<>();

        double value = 0.0;
        int quantity = 0;

        for (EticketDetailItem item : detailItems) {
            // A string switch throws NullPointerException for a null code.
            switch (item.getCode()) {
                case "UNLIMITED":
                    unlimitedTickets.add(item);
                    break;
                case "ADULT":
                    adultTickets.add(item);
                    break;
                case "CHILD":
                    childTickets.add(item);
                    break;
                case "FAMILY":
                    familyTickets.add(item);
                    break;
                case "SENIOR":
                    seniorTickets.add(item);
                    break;
                case "STUDENT":
                    studentTickets.add(item);
                    break;
            }
        }

        String ticket_type = getString(R.string.purchase_unlimited_text);
        for (EticketDetailItem item : unlimitedTickets) {
            value += item.getPrice();
            quantity += item.getQuantity();
        }
        if (unlimitedTickets.size() > 0) {
            bundle.putDouble("value", value);
            bundle.putInt("quantity", quantity);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(ticket_type, bundle);
            // Totals are reset after each logged group so the next group starts from zero. An
            // empty group logs nothing and leaves them at zero anyway.
            value = 0.0;
            quantity = 0;
        }

        ticket_type = getString(R.string.purchase_adult_text);
        for (EticketDetailItem item : adultTickets) {
            value += item.getPrice();
            quantity += item.getQuantity();
        }
        if (adultTickets.size() > 0) {
            bundle.putDouble("value", value);
            bundle.putInt("quantity", quantity);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(ticket_type, bundle);
            value = 0.0;
            quantity = 0;
        }

        ticket_type = getString(R.string.purchase_child_text);
        for (EticketDetailItem item : childTickets) {
            value += item.getPrice();
            quantity += item.getQuantity();
        }
        if (childTickets.size() > 0) {
            bundle.putDouble("value", value);
            bundle.putInt("quantity", quantity);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(ticket_type, bundle);
            value = 0.0;
            quantity = 0;
        }

        ticket_type = getString(R.string.purchase_family_text);
        for (EticketDetailItem item : familyTickets) {
            value += item.getPrice();
            quantity += item.getQuantity();
        }
        if (familyTickets.size() > 0) {
            bundle.putDouble("value", value);
            bundle.putInt("quantity", quantity);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(ticket_type, bundle);
            value = 0.0;
            quantity = 0;
        }

        ticket_type = getString(R.string.purchase_senior_text);
        for (EticketDetailItem item : seniorTickets) {
            value += item.getPrice();
            quantity += item.getQuantity();
        }
        if (seniorTickets.size() > 0) {
            bundle.putDouble("value", value);
            bundle.putInt("quantity", quantity);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(ticket_type, bundle);
            value = 0.0;
            quantity = 0;
        }

        ticket_type = getString(R.string.purchase_student_text);
        for (EticketDetailItem item : studentTickets) {
            value += item.getPrice();
            quantity += item.getQuantity();
        }
        if (studentTickets.size() > 0) {
            bundle.putDouble("value", value);
            bundle.putInt("quantity", quantity);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(ticket_type, bundle);
        }
    }

    /**
     * Skipped when the fragment is detached, because getString needs an attached fragment.
     */
    private void showEticketFetchErrorDialog() {
        if (isAdded()) {
            showDialog(getString(R.string.eticket_found_new_failed_to_fetch_title),
                    getString(R.string.eticket_found_new_failed_to_fetch_message, transactionId + ""));
        }
    }

    /**
     * The loading animation started for the confirmation page is hidden before the error dialog
     * appears.
     */
    @Override
    public void failedToFetchEticketDetails(String inputJSON) {
        if (isAdded()) {
            mvcView.hideLoadingAnimation();
            showEticketFetchErrorDialog();
        }
    }

    /**
     * Reached from the client's order lookup error path, with the same error dialog.
     */
    @Override
    public void failedDueToNetworkError(String response) {
        if (isAdded()) {
            mvcView.hideLoadingAnimation();
            showEticketFetchErrorDialog();
        }
    }

    /**
     * Tries the store app's market URI first, and falls back to the web store page when no
     * activity can handle it. Either way the prompt is turned off for good and this page is left.
     */
    @Override
    public void ratingDialogApproved() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket = addFlagsToRatingDialogIntent(goToMarket);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        stopPresentingRatingDialogToUser();

        getFragmentManager().popBackStack();
    }

    /**
     * Turns the prompt off for good, the same as approving, then leaves.
     */
    @Override
    public void ratingDialogDenied() {
        stopPresentingRatingDialogToUser();

        getFragmentManager().popBackStack();
    }

    /**
     * Leaves the preference untouched, so the prompt appears again at the next matching ticket
     * count.
     */
    @Override
    public void ratingDialogPostponed() {
        getFragmentManager().popBackStack();
    }

    /**
     * NO_HISTORY and MULTIPLE_TASK are always set. CLEAR_WHEN_TASK_RESET is added only from
     * Lollipop on.
     */
    private Intent addFlagsToRatingDialogIntent(Intent goToMarket) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        return goToMarket;
    }

    private void stopPresentingRatingDialogToUser() {
        LinkedToActivity activity = retainActivityInterface();
        if (activity != null) {
            activity.GetAppSharedPreferences().edit().putBoolean(CONTINUE_TO_PRESENT_RATING_DIALOG_SHARED_KEY, false).apply();
        }
    }

    /**
     * Runs on the login page: it opens the register tab, then runs the request-intercepting
     * script, formatted with the current listener key.
     */
    @Override
    public void initRegister(WebView view) {
        if (isAdded()) {
            mvcView.runJS(getString(R.string.js_open_register_tab));
            mvcView.runJS(getString(R.string.js_intercept_post_requests, jsListenerIdentifierKey));
        }
    }

    private void reportBookingStatusToAnswer(String bookingStatus) {
    }

    @Override
    public boolean isDrawerLocked() {
        return true;
    }

    /**
     * Static, and holds the fragment only weakly for page callbacks, so callbacks stop once the
     * fragment is gone. The fetch listener, by contrast, is held strongly.
     */
    private static class BookingCustomClient extends WebViewClient {
        private EticketDetailsIconModelFetchListener eticketDetailsIconModelFetchListener;
        WeakReference<BookingIconCustomWebViewListener> bookingIconFragmentWeakReference;
        /**
         * Login-page setup runs once per client, even if login pages load again.
         */
        private boolean shouldInitRegister = true;


        BookingCustomClient(BookingIconCustomWebViewListener bookingIconCustomWebViewListener, EticketDetailsIconModelFetchListener eticketDetailsIconModelFetchListener) {
            bookingIconFragmentWeakReference = new WeakReference<>(bookingIconCustomWebViewListener);
            this.eticketDetailsIconModelFetchListener = eticketDetailsIconModelFetchListener;
        }


        /**
         * Called off the main thread. Only order lookup URLs are acted on. Returning null lets the
         * WebView load the request normally, while the order is fetched separately on the io
         * scheduler and passed to the model on the main thread.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!request.getUrl().toString().contains("OrderById")) {
                    return super.shouldInterceptRequest(view, request);
                }

                // The order lookup URL carries the booking id and the order id as query values
                String[] queryParts = request.getUrl().toString().split("=");
                // Splitting on "=": for a URL ending "?a=B&b=O", part 1 is "B&b" and part 2 is
                // "O". So the booking id is part 1 up to "&", and the order id is part 2. A URL
                // with fewer than two "=" throws ArrayIndexOutOfBoundsException.
                String orderId = queryParts[2];

                String bookingId = queryParts[1].split("&")[0];

                Log.d(TAG, "shouldInterceptRequest: " + orderId + " " + bookingId);

                // A failed fetch is reported as a network error, which shows the fetch-error
                // dialog.
                orderApi.getOrderById(bookingId, orderId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eticket -> eticketsIconModel.getEticketAndContinue(eticket, eticketDetailsIconModelFetchListener),
                                error -> eticketDetailsIconModelFetchListener.failedDueToNetworkError(error.getMessage()));

            }
            return null;
        }

        /**
         * Returning false lets the WebView load the URL itself. It returns true only when the URL
         * was handed to the activity to open outside. A fragment that is already gone means normal
         * loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            BookingIconCustomWebViewListener bookingIconFragment = bookingIconFragmentWeakReference.get();
            if (bookingIconFragment == null) {
                return false;
            }
            if (bookingIconFragment.shouldOpenInExternalBrowserBasedOnUrl(url)) {
                bookingIconFragment.openIntent(url);
                return true;
            }
            String host = Uri.parse(url).getHost();
            if (host != null) {
                if (!host.equals("m.facebook.com") && host.equals("www.facebook.com")) {
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Registration setup waits until a login page has fully loaded (progress 100).
            if (url.contains("login") && view.getProgress() == 100) {
                if (shouldInitRegister) {
                    BookingIconCustomWebViewListener bookingIconFragment = bookingIconFragmentWeakReference.get();
                    if (bookingIconFragment != null) {
                        bookingIconFragment.initRegister(view);
                        shouldInitRegister = false;
                    }
                }
            }

            // Cookies are saved after every page: with flush from Lollipop on, and through the
            // sync manager before that.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }

        /**
         * Every resource URL is forwarded so the fragment can spot payment and confirmation pages.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            BookingIconCustomWebViewListener bookingIconFragment = bookingIconFragmentWeakReference.get();
            if (bookingIconFragment != null) {
                bookingIconFragment.requestInputJsonFromWebView(url);
            }
        }
    }

    /**
     * The ids are what gets stored in the arguments bundle, so they must stay stable. Unknown ids
     * decode to GET.
     */
    public enum RequestMethod {
        GET(0),
        POST(1);

        private final int id;

        RequestMethod(int id) {
            this.id = id;
        }

        static RequestMethod buildFromTag(int tag){
            switch (tag) {
                case 0:
                default:
                    return GET;
                case 1:
                    return POST;
            }
        }

        public int getId() {
            return id;
        }
    }
}
