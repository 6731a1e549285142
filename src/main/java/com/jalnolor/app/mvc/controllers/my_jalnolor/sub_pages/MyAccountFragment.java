/*
 * Shows the signed-in user's name, region and email and handles the account page's buttons. Logout
 * is passed to the activity, and the e-tickets button opens the tickets page. Editing details
 * first checks that the user's token has not expired. It then runs a SafetyNet reCAPTCHA check and
 * opens the account-management web page by POST, carrying the long token and the reCAPTCHA token.
 * An expired token or a failed reCAPTCHA call reports code 5 to the parent, which shows the
 * edit-details error dialog.
 */
package com.jalnolor.app.mvc.controllers.my_jalnolor.sub_pages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment;
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketsIconFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorBaseFragment;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.jalnolor.app.mvc.views.my_jalnolor.MyJalnolorSubListener;
import com.jalnolor.app.mvc.views.my_jalnolor.sub_pages.MyAccountView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public class MyAccountFragment extends BaseFragment implements MyJalnolorBaseFragment.MyJalnolorSubDelegation, View.OnClickListener{

    // Debug info
    private String TAG = "MMA-Recaptch";

    /**
     * Set by buildSharedData; the edit-details paths use it to report error code 5 to the parent.
     */
    private WeakReference<MyJalnolorSubListener> baseParentReference;

    // lifecycle
    public MyAccountFragment(){

    }

    // interface
    @Override
    public void buildSharedData(WeakReference<LinkedToActivity> linkedToActivity, MyJalnolorSubListener parent) {

        // This page's GetTopLeftButtonType does not read the flag and returns null.
        this.isEmbeddedInContainer = true;
        this.SetParentInterface(linkedToActivity);

        this.baseParentReference = new WeakReference<>(parent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {

        final String fullName;
        final String address;
        final String username;

        final UserAppendix sharedUser = UserAppendix.getInstance();

        // If the shared user is null, all three texts are empty strings.
        if (sharedUser != null){
            final String addressResponse = sharedUser.region;
            final String usernameResponse = sharedUser.email;

            // A missing or empty region shows the address-error text instead, while name and email
            // are used as they are.
            if (addressResponse == null || addressResponse.equals("")) {
                address = this.getString(R.string.my_jalnolor_address_error);
            } else {
                address = addressResponse;
            }

            // The title string is a format taking first and last name in that order; String.format
            // writes a null part as the text null.
            fullName = String.format(this.getString(R.string.my_jalnolor_user_title), sharedUser.name, sharedUser.last_name);
            username = usernameResponse;
        }
        else{
            fullName = "";
            address = "";
            username = "";
        }

        final MyAccountView view = new MyAccountView(inflater, container, this, fullName, address, username);

        return view.getRootView();
    }


    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        // Returns null, unlike the login page, which picks burger or X.
        return null;
    }

    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return false;
    }

    @Override
    public void onClick(View v) {

        // Clicks on any other id are ignored.
        switch (v.getId()){

            case R.id.logout_button:
                this.retainActivityInterface().UserHasLoggedOut();
                break;
            case R.id.etickets_button:

                final MyEticketsIconFragment fragment = new MyEticketsIconFragment();
                this.retainActivityInterface().CommitMainTransactionDefault(fragment);
                // The click is logged after the tickets page is committed.
                FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.My_etickets_click_text), null);

                break;
            case R.id.edit_user_details_button:

                // Both a null user and an expired token report code 5 without any reCAPTCHA call.
                if (UserAppendix.getInstance() != null && UserAppendix.getInstance().checkIfUserTokenHasntExpired()){
                    this.runReCaptchaAndOpenMMAPage();
                }
                else{
                    this.baseParentReference.get().loginHasFailed(5);
                }

                break;
        }

    }

    private void openMMAPage(){

        String endpoint = this.getString(R.string.my_jalnolor_login_edit_user_details);
        String eventTitle = this.getString(R.string.Manage_my_account_click_text);

        if (PreferencesManager.getInstance().getRegalSessionToken() != null){

            final BookingIconFragment fragment = BookingIconFragment.newInstance(String.format("%s%s", ValuesAppendix.LOGIN_BASE_URL,
                                                                                                                                                                                                                    this.getString(R.string.regal_account_suffix)),
                                                                                                                                                             endpoint);

            this.retainActivityInterface().CommitMainTransaction(fragment, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(eventTitle, null);
        }
        else{
            this.baseParentReference.get().loginHasFailed(5);
        }
    }

    /**
     * Runs reCAPTCHA first. On success it opens LOGIN_BASE_URL by POST, passing the long JWT and
     * the reCAPTCHA token in the POST body.
     */
    private void runReCaptchaAndOpenMMAPage(){

        // Both strings are read before the asynchronous call, while the fragment is still
        // attached.
        String endpoint = this.getString(R.string.my_jalnolor_login_edit_user_details);
        String eventTitle = this.getString(R.string.Manage_my_account_click_text);

        // The result arrives later through the task's listeners, so the success path checks
        // isAdded before touching the activity.
        SafetyNet.getClient(getActivity()).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY").addOnSuccessListener(response -> {

            // Indicates communication with reCAPTCHA service was
            // successful.
            String userResponseToken = response.getTokenResult();

            // With an empty token, or once this page has left its activity, nothing opens and no
            // error is shown.
            if (!userResponseToken.isEmpty() && isAdded()) {

                final BookingIconFragment fragment = BookingIconFragment.newInstance(ValuesAppendix.LOGIN_BASE_URL,
                        BookingIconFragment.RequestMethod.POST,
                        endpoint, 0, 0, null, false);
                // Added to the arguments after newInstance built them and before the transaction
                // commits, so the page finds postData when it is created; the body looks like
                // token=<long token>&reCaptcha=<reCAPTCHA token>&recaptchaApi=android.
                fragment.getArguments().putString("postData", String.format("token=%s&reCaptcha=%s&recaptchaApi=android",
                        UserAppendix.getUserLongJwtToken(),
                        userResponseToken));

                // Logged as the manage-account click only after the page is committed.
                this.retainActivityInterface().CommitMainTransaction(fragment, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
                FirebaseAnalytics.getInstance(getActivity()).logEvent(eventTitle, null);
            }

        }).addOnFailureListener(e -> {

            if (e instanceof ApiException) {
                // An error occurred when communicating with the
                // reCAPTCHA service. Refer to the status code to
                // handle the error appropriately.
                ApiException apiException = (ApiException) e;
                int statusCode = apiException.getStatusCode();
                Log.d(TAG, "Error: " + CommonStatusCodes
                        .getStatusCodeString(statusCode));
            } else {
                // A different, unknown type of error occurred.
                Log.d(TAG, "Error: " + e.getMessage());
            }

            // Any failure of the reCAPTCHA call, after logging, shows the edit-details error
            // through the parent as code 5.
            this.baseParentReference.get().loginHasFailed(5);

        });

    }

}
