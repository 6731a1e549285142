/*
 * Shows one e-ticket's details and runs its cancellation. On creation the ticket is read from the
 * fragment arguments and its known fields and QR code are bound to the view at once. The
 * ticket-type, quantity and seat labels start as placeholders until the details arrive, either
 * already in the arguments or fetched through the model. Cancelling walks through a confirmation
 * dialog, a password dialog, reCAPTCHA, login validation and then the model's cancel call. Result
 * dialogs are deferred through the arguments when state is already saved, and the arguments bundle
 * doubles as state that survives fragment recreation.
 */
package com.jalnolor.app.mvc.controllers.eticket_details;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.eticket_details.dialogs.PasswordInputDialog;
import com.jalnolor.app.mvc.controllers.eticket_details.dialogs.PasswordInputDialogListener;
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketsIconFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorControllerListener;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.data_types.EticketDetailItem;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModel;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModelActionsListener;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModelFetchListener;
import com.jalnolor.app.mvc.model.pages.my_jalnolor.MyJalnolorModel;
import com.jalnolor.app.mvc.model.pages.my_jalnolor.MyJalnolorModelListener;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.ConfirmationDialog;
import com.jalnolor.app.mvc.views.booking_icon.dialogs.ConfirmationDialogListener;
import com.jalnolor.app.mvc.views.eticket_details.EticketDetailsIconView;
import com.jalnolor.app.mvc.views.eticket_details.EticketDetailsIconViewListener;
import com.jalnolor.app.mvc.views.my_jalnolor.dialogs.MessageDialog;
import com.jalnolor.app.mvc.views.my_jalnolor.dialogs.MessageDialogListener;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.glxn.qrgen.android.QRCode;

import org.parceler.Parcels;

public class EticketDetailsIconFragment extends BaseFragment implements
        EticketDetailsIconViewListener,
        EticketDetailsIconModelActionsListener,
        EticketDetailsIconModelFetchListener,
        ConfirmationDialogListener,
        PasswordInputDialogListener,
        MyJalnolorModelListener,
        MessageDialogListener{

    /**
     * Keys into the arguments bundle, which also carries state across fragment recreation; the
     * quoted strings are the real keys, so changing one loses any value already stored under the
     * old string.
     */
    private static final String TICKET_BUNDLE_KEY = "TICKET_BUNLDE_KEY",
            IS_TICKET_CANCELED_BUNDLE_KEY = "IS_TICKET_CANCELED_BUNDLE_KEY",
            IS_ETICKET_DETAILS_FETCHED_ALREADY_BUNDLE_KEY = "IS_ETICKET_DETAILS_FETCHED_ALREADY_BUNDLE_KEY",
            PENDING_ERROR_DIALOG_BUNDLE_KEY = "PENDING_MESSAGE_DIALOG_BUNDLE_KEY",
            ERROR_DIALOG_TITLE_BUNDLE_KEY = "MESSAGE_DIALOG_TITLE_BUNDLE_KEY",
            ERROR_DIALOG_MESSAGE_BUNDLE_KEY = "MESSAGE_DIALOG_MESSAGE_BUNDLE_KEY";

    /**
     * Built in onCreateView with this fragment as its listener, so its clicks arrive in the click
     * methods below.
     */
    private EticketDetailsIconViewMethods view;
    /**
     * Fetches details and cancels tickets, reporting back to this fragment through the fetch and
     * actions listener interfaces it implements.
     */
    private EticketDetailsIconModelMethods model;
    /**
     * Validates the password during cancellation and answers through the MyJalnolorModelListener
     * methods loginWasSuccessful and loginHasFailed.
     */
    private MyJalnolorControllerListener loginModel;
    /**
     * Ticket unwrapped from the arguments in onCreateView; the toolbar title and every click
     * handler read it.
     */
    private Eticket eticket;

    private String TAG = "Etickets-Recpatch";


    /**
     * Subscriptions from detail processing, disposed and cleared in onStop so no computed labels
     * are delivered after the fragment stops.
     */
    private List<Disposable> disposableList = new ArrayList<>();


    /**
     * Builds the arguments: the base-fragment properties, the parceled ticket and whether its
     * details were fetched already; when that flag is true, onCreateView skips the network
     * request.
     */
    public static EticketDetailsIconFragment newInstance(Eticket eticket, boolean isEticketDetailsFetched) {
        EticketDetailsIconFragment fragment = new EticketDetailsIconFragment();

        Bundle bundle = new Bundle();
        injectBaseFragmentPropertiesToBundle(bundle,
                false,
                null);

        bundle.putParcelable(TICKET_BUNDLE_KEY,
                Parcels.wrap(eticket));

        bundle.putBoolean(IS_ETICKET_DETAILS_FETCHED_ALREADY_BUNDLE_KEY,
                isEticketDetailsFetched);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must run before any binding in onCreateView, since every bind call reads the eticket field.
     */
    private void createInitialData(Bundle inputData){
        this.eticket = Parcels.unwrap(inputData.getParcelable(TICKET_BUNDLE_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view exists even without arguments, so a root view is always returned; the models
        // and bindings below only run when arguments are present.
        this.view = new EticketDetailsIconView(inflater, container, this);

        Bundle bundle = getArguments();

        if (bundle != null){

            populateBaseFragmentProperties(bundle);
            createInitialData(bundle);

            // Both models are recreated on every view creation; loginModel gets this fragment as
            // its listener.
            model = new EticketDetailsIconModel(getResources());
            loginModel = new MyJalnolorModel(getResources(), this);

            this.view.bindThumbnail(eticket.getFilmCode(), 0);
            this.view.bindCertificationIcon(ValuesAppendix.GetClassificationRating(eticket.getCertificationCode()));
            this.view.bindDate(getString(R.string.eticket_date_label), eticket.getEventDateInFormat());
            this.view.bindTime(getString(R.string.eticket_time_label), eticket.getEventTimeInFormat());
            // Placeholder text until successfullyFetchedEticketDetails or
            // failedToFetchEticketDetails replaces it.
            setDetailSpecificLabels("...", "...", "...");

            // Fallback text shown when the ticket has no associated cinema.
            String name = "Null";
            String address = "Null";
            Cinema cinemaReference = eticket.getAssociatedCinema();

            if (cinemaReference != null){
                name = eticket.getAssociatedCinema().name;
                address = eticket.getAssociatedCinema().address;
            }

            this.view.bindCinemaName(getString(R.string.eticket_cinema_name_label), name);
            this.view.bindCinemaAddress(getString(R.string.eticket_cinema_address_label), address);
            this.view.bindScreenNum(getString(R.string.eticket_screen_num_label), eticket.getScreenNum());
            this.view.bindBookingReference(getString(R.string.eticket_booking_reference_label), eticket.getReferenceNumber());

            // Delivery method ids "1" and "61" each pick their own warning string; any other id
            // passes null to the view, and a null id skips the call entirely.
            if (eticket.getDeliveryMethodId() != null){

                String warningMessage = null;

                switch (eticket.getDeliveryMethodId()){

                    case "1":
                        warningMessage = getString(R.string.eticket_details_delivery_method_collect_at_cinema_warning);
                        break;

                    case "61":
                        warningMessage = getString(R.string.eticket_details_delivery_method_collect_at_atm_warning);
                        break;
                }

                this.view.presentDeliveryMethodWarningMessage(warningMessage);
            }

            // Tickets collected at the cinema get no QR code
            if(!(eticket.getDeliveryMethodId()!=null &&
                    eticket.getDeliveryMethodId().equals("1")) )
            {
                // A 300×300 pixel bitmap encoding the booking reference number; a null delivery
                // method id also gets one.
                Bitmap qrCodeBitmap = QRCode.from(eticket.getReferenceNumber()).withSize(300, 300).bitmap();

                this.view.bindQRCode(qrCodeBitmap);
            }




            // Whether Waze is installed decides which navigation buttons the view offers; see
            // isAppInstalled.
            this.view.setNavigationButtons(isAppInstalled("com.waze"));

            // Removal stays enabled only for tickets that have a user id and are marked
            // cancelable.
            if (eticket.getUserId() == null ||
                    eticket.isCancelable() == false){
                this.view.disableEticketRemovalButton();
            }

            // Details already fetched are processed from the arguments' ticket without a request;
            // otherwise the model fetches with isCache false and calls back one of the two fetch
            // listener methods.
            if (bundle.getBoolean(IS_ETICKET_DETAILS_FETCHED_ALREADY_BUNDLE_KEY)){
                successfullyFetchedEticketDetails(eticket);
            }
            else {
                model.requestEticketDetails(eticket.getSiteId(),
                        eticket.getUserId(),
                        eticket.getTransactionId(),
                        false,
                        this);
            }
        }

        return this.view.getRootView();
    }

    /**
     * Binds the three labels that depend on the detail items; called with placeholders, with the
     * computed strings, or with "N/A" on failure.
     */
    private void setDetailSpecificLabels(String ticketsQuantityString, String totalQuantityString, String seatsString) {

        this.view.bindTicketType(getString(R.string.eticket_tickets_type_label), ticketsQuantityString);
        this.view.bindQuantity(getString(R.string.eticket_quantity_label), totalQuantityString);
        this.view.bindSeatsType(getString(R.string.eticket_seats_type_label), seatsString);
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BACK;
    }

    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return false;
    }

    @Override
    public boolean isDrawerLocked() {
        return true;
    }

    @Override
    public String GetToolbarTitle() {
        // Reads eticket, so it depends on onCreateView having run with arguments.
        return eticket.getEventName();
    }

    @Override
    public void onActivityResumedFragments() {

        // Shows a result dialog that showDialog parked in the arguments while state was saved.
        Bundle bundle = getArguments();

        if (bundle != null) {

            if (bundle.getBoolean(PENDING_ERROR_DIALOG_BUNDLE_KEY)) {

                String title = bundle.getString(ERROR_DIALOG_TITLE_BUNDLE_KEY);
                String message = bundle.getString(ERROR_DIALOG_MESSAGE_BUNDLE_KEY);

                // Keys are removed before showing so the dialog appears once; if state is still
                // saved, showDialog parks it again.
                bundle.remove(PENDING_ERROR_DIALOG_BUNDLE_KEY);
                bundle.remove(ERROR_DIALOG_TITLE_BUNDLE_KEY);
                bundle.remove(ERROR_DIALOG_MESSAGE_BUNDLE_KEY);

                showDialog(title, message);
            }
        }
    }

    @Override
    public void shareEticketClick() {
    }

    @Override
    public void cinemaAddressClick() {

        Cinema cinema = eticket.getAssociatedCinema();

        if (cinema != null){

            // Locale.ENGLISH keeps the decimal point a period in every device locale; %f prints
            // six decimals, so latitude 32.08 and longitude 34.78 give
            // "geo:32.080000,34.780000?q=32.080000,34.780000(name)".
            String locationString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                    cinema.latitude,
                    cinema.longitude,
                    cinema.latitude,
                    cinema.longitude,
                    cinema.name);

            // The host activity opens the URI; nothing happens when the ticket has no cinema.
            retainActivityInterface().OpenIntent(locationString);
        }
    }

    @Override
    public void wazeButtonClick() {

        Cinema cinema = eticket.getAssociatedCinema();

        if (cinema != null){

            // Same locale reasoning as cinemaAddressClick; the URI asks Waze to navigate to the
            // cinema coordinates at zoom 10.
            String wazeUriString = String.format(Locale.ENGLISH, "waze://?ll=%f,%f&z=10&navigate=yes",
                    cinema.latitude,
                    cinema.longitude);

            retainActivityInterface().OpenIntent(wazeUriString);
        }
    }

    @Override
    public void addToCalendarClick() {

        // Fallbacks used when no cinema is attached to the ticket.
        String title = "#";
        String address = "#";
        Cinema cinema = eticket.getAssociatedCinema();
        // Duration is in seconds: two hours by default, or the film's duration in minutes times 60
        // when the full film instance is known.
        long duration = 2 * 60 * 60;

        if (cinema != null){
            title = eticket.getAssociatedCinema().name;
            address = eticket.getAssociatedCinema().address;
        }

        if (eticket.getAssociatedFilm() != null &&
                eticket.getAssociatedFilm().getFullInstance() != null){
            duration = eticket.getAssociatedFilm().getFullInstance().duration * 60;
        }

        final Intent eventIntent = new Intent(Intent.ACTION_EDIT);
        eventIntent.setType("vnd.android.cursor.item/event");
        // CalendarContract reads begin and end as epoch milliseconds; the end adds 20 minutes to
        // the duration, so a 100-minute film ends (6000 + 1200) × 1000 = 7,200,000 ms after the
        // start, and the default ends 8,400,000 ms after it.
        eventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                eticket.getEventDataSortedNum());
        eventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                (eticket.getEventDataSortedNum() +
                        ((duration + 20 * 60) * 1000)));
        eventIntent.putExtra(CalendarContract.Events.TITLE,
                calendarEventTitle(eticket.getEventName(), title));
        eventIntent.putExtra(CalendarContract.Events.DESCRIPTION,
                getString(R.string.eticket_calendar_details_syntax, eticket.getReferenceNumber()));
        eventIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                address);

        // Without an app that handles the edit intent, a toast is shown instead of the exception
        // escaping.
        try {
            getActivity().startActivity(eventIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
        }
    }

    private String calendarEventTitle(String eventName, String cinemaTitle){

        // Formats the event name and the cinema name, or "#", through a string resource.
        return getString(R.string.eticket_calendar_title_syntax, eventName, cinemaTitle);
    }

    @Override
    public void cancelEticketClick() {

        // Starts the cancellation chain; the tag passed to show is what confirmationGranted
        // switches on.
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                getString(R.string.eticket_cancel_confirm_dialog_title),
                getString(R.string.eticket_cancel_confirm_dialog_message),
                getString(R.string.eticket_cancel_confirm_dialog_approve_button),
                getString(R.string.purchase_webpage_roadblock_cancel));

        confirmationDialog.show(getChildFragmentManager(), "cancel_e-ticket");
    }

    @Override
    public void confirmationGranted(String tag) {

        switch (tag){

            case "cancel_e-ticket":
                // Second step: the password dialog, whose result arrives in
                // receivedPasswordFromDialog; other tags are ignored.
                new PasswordInputDialog().show(getChildFragmentManager(), "password");
                break;
        }
    }

    @Override
    public void confirmationDenied(String tag) {

    }

    /**
     * Final step of a successful cancel. The refund is logged to analytics even when the fragment
     * is no longer added; only the UI work is guarded by isAdded.
     */
    @Override
    public void successfullyCanceledEticket(Double price) {

        // Log the purchase refund on Firebase Analytics
        Bundle purchaseBundle = new Bundle();
        purchaseBundle.putDouble(FirebaseAnalytics.Param.VALUE
                , price);
        // The view's context, unlike the fragment's, is still there when the answer arrives after
        // the user left this screen.
        purchaseBundle.putString(FirebaseAnalytics.Param.CURRENCY
                , view.getRootView().getContext().getString(R.string.israeli_shekel_code));
        purchaseBundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID
                , eticket.getTransactionId());

        FirebaseAnalytics analytics =  FirebaseAnalytics.getInstance(view.getRootView().getContext());
        analytics.logEvent("purchase_refund"
                , purchaseBundle);

        if (isAdded()) {

            // Sets MyEticketsIconFragment's static flag and marks the arguments as cancelled,
            // which makes messageDialogDismissed pop this screen once the success dialog closes.
            MyEticketsIconFragment.shouldUpdateEticketsOnAppear = true;
            getArguments().putBoolean(IS_TICKET_CANCELED_BUNDLE_KEY, true);

            view.toggleLoadingMessageVisibility(false);

            showDialog(getString(R.string.eticket_cancel_success_title),
                    getString(R.string.eticket_cancel_success_message));
        }
    }

    /**
     * Also reached from loginHasFailed. The analytics event name is taken from a string resource,
     * and the UI steps are skipped when the fragment is detached.
     */
    @Override
    public void failedToCancelEticket(String errorMessage) {

        // Log the cancellation failure on Firebase Analytics
        Bundle purchaseBundle = new Bundle();
        purchaseBundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID
                , eticket.getTransactionId());

        FirebaseAnalytics analytics =  FirebaseAnalytics.getInstance(view.getRootView().getContext());
        analytics.logEvent(view.getRootView().getContext().getString(R.string.Cancel_eticket_error_text)
                , purchaseBundle);

        if (isAdded()) {

            view.toggleLoadingMessageVisibility(false);

            showDialog(getString(R.string.eticket_cancel_failure_title),
                    errorMessage);
        }
    }

    /**
     * Also called by the reCAPTCHA failure listener; it hides the loading overlay and reuses the
     * cancel-failure title.
     */
    @Override
    public void failedDueToNetworkError(String errorMessage) {

        if (isAdded()) {

            view.toggleLoadingMessageVisibility(false);

            showDialog(getString(R.string.eticket_cancel_failure_title),
                    errorMessage);
        }
    }

    /**
     * Shows a MessageDialog through the child fragment manager or, when the base class reports
     * saved state, parks the title and message in the arguments for onActivityResumedFragments,
     * because showing a dialog fragment after state is saved makes Android throw
     * IllegalStateException.
     */
    private void showDialog(String title, String message){

        if (isSavedInstanceStateDone() == false){

            MessageDialog resultDialog = MessageDialog.newInstance(title, message);

            resultDialog.show(getChildFragmentManager(), "resultDialog1");
        }
        else {

            // Keep the dialog pending until the activity resumes
            Bundle bundle = getArguments();

            if (bundle != null) {

                bundle.putBoolean(PENDING_ERROR_DIALOG_BUNDLE_KEY, true);
                bundle.putString(ERROR_DIALOG_TITLE_BUNDLE_KEY, title);
                bundle.putString(ERROR_DIALOG_MESSAGE_BUNDLE_KEY, message);
            }
        }
    }

    /**
     * Joins each counter as count, "×", name with ", " between entries, so [Adult 2, Child 1]
     * yields "2×Adult, 1×Child"; it is only called with a non-empty list, so the marker is always
     * preceded by a separator and removed with it.
     */
    private String buildTicketsQuantityString(List<EticketDetailsItemCountObject> ticketsCountList) {

        StringBuilder sb = new StringBuilder();

        for (int i=0;i<ticketsCountList.size();i++){

            EticketDetailsItemCountObject counter = ticketsCountList.get(i);

            sb.append(counter.getCount());
            sb.append("\u00D7");
            sb.append(counter.getName());
            sb.append(", ");
        }

        // Append an end marker so the trailing separator can be stripped
        sb.append("$#x7");
        return sb.toString().replace(", " + "$#x7", "");
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * is the only path that returns false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Disposing here stops pending detail processing from delivering into a stopped fragment;
     * clearing the list lets the next fetch start fresh.
     */
    @Override
    public void onStop() {

        if (disposableList != null){

            Disposable disposable;

            for (int i=0; i < disposableList.size();i++){

                disposable = disposableList.get(i);

                if (disposable != null &&
                        disposable.isDisposed() == false){
                    disposable.dispose();
                }
            }

            disposableList.clear();
        }

        super.onStop();
    }

    /**
     * Writes the detailed ticket and the fetched flag into the arguments so a recreated fragment
     * skips the request, then computes the three labels off the main thread; reached from the
     * model or directly from onCreateView.
     */
    @Override
    public void successfullyFetchedEticketDetails(Eticket eticket) {

        Bundle bundle = getArguments();

        if (bundle != null){
            bundle.putBoolean(IS_ETICKET_DETAILS_FETCHED_ALREADY_BUNDLE_KEY, true);
            bundle.putParcelable(TICKET_BUNDLE_KEY, Parcels.wrap(eticket));
        }

        // Computed on the io scheduler and delivered on the main thread; the result list holds
        // ticket types, total quantity and seats in that order, matching the indices read in
        // subscribe.
        Disposable disposable = Single.just(eticket)
                .subscribeOn(Schedulers.io())
                .map(eticketInput -> {

                    List<String> results = new ArrayList<>();

                    List<EticketDetailsItemCountObject> ticketsCountList = new ArrayList<>();
                    List<EticketDetailItem> items = eticket.getDetailItems();

                    String ticketsQuantityString = "";
                    String seatsString = "";
                    int totalQuantity = 0;

                    // With no items, the ticket-type and seat strings stay empty and the quantity
                    // becomes "0".
                    if (items != null && !items.isEmpty()){

                        for (EticketDetailItem item : items){

                            totalQuantity += item.getQuantity();
                            seatsString += item.getAdditionalData() +
                                    ", ";

                            boolean counterFound = false;

                            // Items are grouped by code: a match adds the quantity and moves the
                            // counter to the end, so items A(2), C(1), A(1) give [C 1, A 3] and
                            // the label "1×Child, 3×Adult".
                            for (int j=0;j<ticketsCountList.size() && !counterFound;j++){

                                EticketDetailsItemCountObject counter = ticketsCountList.get(j);

                                if (counter.getCode().equals(item.getCode())){

                                    counter.addCount(item.getQuantity());
                                    ticketsCountList.remove(j);
                                    ticketsCountList.add(counter);
                                    counterFound = true;
                                }
                            }

                            if (counterFound == false){
                                ticketsCountList.add(new EticketDetailsItemCountObject(item.getCode(),
                                        item.getName(),
                                        item.getQuantity()));
                            }
                        }

                        // Same end-marker approach as buildTicketsQuantityString: seats "A1" and
                        // "A2" become "A1, A2".
                        seatsString = seatsString + "$#x7";
                        seatsString = seatsString.replace(", " + "$#x7", "");

                        ticketsQuantityString = buildTicketsQuantityString(ticketsCountList);
                    }

                    results.add(ticketsQuantityString);
                    results.add(String.valueOf(totalQuantity));
                    results.add(seatsString);

                    return results;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                    // The result can arrive after detachment, so labels are only bound while the
                    // fragment is added.
                    if (isAdded()){
                        setDetailSpecificLabels(result.get(0), result.get(1), result.get(2));
                    }
                });

        disposableList.add(disposable);
    }

    @Override
    public void failedToFetchEticketDetails(String errorMessage) {

        // Shows the error and replaces the placeholders with "N/A"; ignored when detached.
        if (isAdded()){
            view.showSnackBarWithMessage(errorMessage);
            setDetailSpecificLabels("N/A", "N/A", "N/A");
        }
    }

    /**
     * Third step: with a user available, shows the authentication overlay and runs reCAPTCHA;
     * without one nothing further happens.
     */
    @Override
    public void receivedPasswordFromDialog(String password) {

        UserAppendix userAppendix = UserAppendix.getInstance();

        if (userAppendix != null) {

            this.view.bindLoadingMessageText(getString(R.string.eticket_cancel_password_dialog_authentication_message));
            this.view.toggleLoadingMessageVisibility(true);
            runReCaptcha(userAppendix, password);
        }
    }

    private void runReCaptcha(UserAppendix userAppendix,
                              String password)
    {
        // The reCAPTCHA result routes two ways: a non-empty token goes with the user's email and
        // the password to loginModel for validation, answered by loginWasSuccessful or
        // loginHasFailed, while any failure is logged and ends in failedDueToNetworkError.
        SafetyNet.getClient(getActivity())
                .verifyWithRecaptcha("RECAPTCHA_SITE_KEY_PLACEHOLDER")
                .addOnSuccessListener(
                        new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {

                                // Indicates communication with reCAPTCHA service was
                                // successful.
                                String userResponseToken = response.getTokenResult();
                                if (!userResponseToken.isEmpty()) {
                                    // Validate the credentials together with the
                                    // reCAPTCHA response token.
                                    loginModel.requestAuthenticationValidation(userAppendix.email, password, userResponseToken);
                                }
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service.
                            ApiException apiException = (ApiException) e;
                            int statusCode = apiException.getStatusCode();
                            Log.d(TAG, "Error: " + CommonStatusCodes
                                    .getStatusCodeString(statusCode));

                        } else {
                            // A different, unknown type of error occurred.


                            Log.d(TAG, "Error: " + e.getMessage());
                        }

                        // Hides the loading message and tells the user the ticket was not cancelled.
                        failedDueToNetworkError(getString(R.string.cinema_error));
                    }
                });
    }


    /**
     * Both loginWasSuccessful overloads do the same: swap the overlay text to the cancelling
     * message and ask the model to cancel by site and transaction id; the outcome arrives in
     * successfullyCanceledEticket, failedToCancelEticket or failedDueToNetworkError.
     */
    @Override
    public void loginWasSuccessful(String avatarURL, boolean upgraded) {

        this.view.toggleLoadingMessageVisibility(false);

        this.view.bindLoadingMessageText(getString(R.string.eticket_cancel_loading_message));
        this.view.toggleLoadingMessageVisibility(true);

        model.cancelEticket(eticket.getSiteId(), eticket.getTransactionId(), this);
    }

    /**
     * Same sequence as the other overload.
     */
    @Override
    public void loginWasSuccessful(UserAppendix userDetails, boolean upgraded) {

        this.view.toggleLoadingMessageVisibility(false);

        this.view.bindLoadingMessageText(getString(R.string.eticket_cancel_loading_message));
        this.view.toggleLoadingMessageVisibility(true);

        model.cancelEticket(eticket.getSiteId(), eticket.getTransactionId(), this);
    }

    /**
     * Authentication failure is reported as a cancellation failure, so it also logs the failure
     * analytics event.
     */
    @Override
    public void loginHasFailed(int errorResId, Boolean maybeNeedsOTP) {

        this.view.toggleLoadingMessageVisibility(false);

        failedToCancelEticket(getString(R.string.eticket_cancel_authentication_failure_message));
    }

    @Override
    public void messageDialogDismissed() {

        // After a successful cancel, dismissing the success dialog leaves this screen; after any
        // other dialog the screen stays.
        if (getArguments().getBoolean(IS_TICKET_CANCELED_BUNDLE_KEY)){
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Running total of ticket quantity per ticket code, with the name used in the label; count is
     * the only mutable field.
     */
    private static class EticketDetailsItemCountObject {

        private final String code;
        private final String name;
        private int count;

        EticketDetailsItemCountObject(String code, String name, int count){

            this.code = code;
            this.name = name;
            this.count = count;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        void addCount(int num){
            count+=num;
        }

        int getCount() {
            return count;
        }
    }
}
