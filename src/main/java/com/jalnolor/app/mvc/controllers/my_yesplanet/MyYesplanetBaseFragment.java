/*
 * Shows either a login page or an account page inside a child container and runs the login round
 * trip for the login page. The page is picked from the static UserAppendix.isLoggedIn flag, and
 * the sub page gets this fragment as its MyYesplanetSubListener. A login request raises a loading
 * dialog, runs a SafetyNet reCAPTCHA check and passes the credentials with the token to the model.
 * Results return through loginWasSuccessful or loginHasFailed, which close the dialog, save or
 * report the outcome, log analytics and switch the page. The loadingDialog field is the state
 * shared between opening and closing that dialog.
 */
package com.jalnolor.app.mvc.controllers.my_yesplanet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.application.CinYPApplication;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.base.addons_interfaces.UserStatusChangeListener;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.service.LocalDetailsIconService;
import com.jalnolor.app.mvc.controllers.my_yesplanet.sub_pages.LoginPageFragment;
import com.jalnolor.app.mvc.controllers.my_yesplanet.sub_pages.MyAccountFragment;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.pages.my_yesplanet.MyYesplanetModel;
import com.jalnolor.app.mvc.model.pages.my_yesplanet.MyYesplanetModelListener;
import com.jalnolor.app.mvc.views.my_jalnolor.dialogs.MessageDialog;
import com.jalnolor.app.mvc.views.my_yesplanet.MyYesplanetSubListener;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;

//------------------------------------------------------//

public class MyYesplanetBaseFragment extends BaseFragment implements UserStatusChangeListener, MyYesplanetModelListener, MyYesplanetSubListener {

    /**
     * Created in onCreateView; the only use is the reCAPTCHA success callback, which hands it the
     * credentials and token.
     */
    private MyYesplanetControllerListener model;
    /**
     * Holds the dialog opened by showLoadingAnimation until dismissDialog nulls it; null means no
     * dialog is being tracked.
     */
    private SpotsDialog loadingDialog;
    /**
     * Made in onCreateView and used by loginWasSuccessful to store the signed-in user locally.
     */
    private LocalDetailsIconService service;

    /**
     * Tag for the Log.d lines written when the reCAPTCHA call fails.
     */
    private String TAG = "Login-Recaptch";


    /**
     * Both sub pages implement this. changeSubPageBasedOnLoginStatus casts to it without a check,
     * and its catch handles only IllegalStateException, so a sub page without it would throw
     * ClassCastException.
     */
    public interface MyYesplanetSubDelegation {
        void buildSharedData(WeakReference<LinkedToActivity> linkedToActivity, MyYesplanetSubListener parent);
    }

    /**
     * The flag goes into the arguments Bundle so it is read back in onCreateView after recreation.
     * True gives the burger button and false gives the X button.
     */
    public static MyYesplanetBaseFragment newInstance(boolean isEmbedded) {
        MyYesplanetBaseFragment fragment = new MyYesplanetBaseFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEmbeddedInContainer", isEmbedded);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean IsPartOfHomePage() {
        return true;
    }

    //========================================================================//
    //========================LifeCycle Override Stuff========================//
    //========================================================================//

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // If no arguments were set, isEmbeddedInContainer keeps the value it inherits from
        // BaseFragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.isEmbeddedInContainer = bundle.getBoolean("isEmbeddedInContainer");
        }

        service = new LocalDetailsIconService(getContext());
        View view = inflater.inflate(R.layout.my_jalnolor_container, container, false);
        // The model must exist before any login request reaches runReCaptcha, because the success
        // callback calls it directly.
        model = new MyYesplanetModel(getResources(), this);
        changeSubPageBasedOnLoginStatus();
        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes a dialog still open here, for example one that dismissDialog skipped because the
        // fragment was no longer added, so its window does not outlive the fragment.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    //=======================================================================//
    //========================Custom Methods=================================//
    //=======================================================================//

    private void changeSubPageBasedOnLoginStatus(){
        // Picks the sub page from the static UserAppendix.isLoggedIn flag and hands it the
        // activity link and this fragment as its listener before committing. The commit goes
        // through after state was saved too; onCreateView picks the page again if that state is
        // restored.
        if (isAdded()) {
            try {
                Fragment subFragment;
                // The flag is read each time this runs, so calling it again after a login or
                // logout picks the page that matches the current value.
                if (UserAppendix.isLoggedIn){
                    subFragment = new MyAccountFragment();
                }else{
                    subFragment = new LoginPageFragment();
                }

                ((MyYesplanetSubDelegation)subFragment).buildSharedData(linkedToActivity, this);

                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
                // replace removes whatever page is in the container, so repeated calls leave one
                // sub page.
                fragmentTransaction.replace(R.id.my_jalnolor_container, subFragment).commitAllowingStateLoss();
            } catch (IllegalStateException ignored){

            }
        }
    }

    @Override
    public void loginWasSuccessful(UserAppendix userAppendix) {

        // The user is written to the local store, through the service made with the view, before
        // the isAdded check, so this runs even when the fragment is no longer attached.
        int userId;
        try {
            // A non-numeric id such as "abc", or a null id, throws NumberFormatException and is
            // stored as user id 0.
            userId = Integer.valueOf(userAppendix.id);
        } catch (NumberFormatException e){
            e.printStackTrace();
            userId = 0;
        }
        // marketingConsent is unboxed here, so it must be non-null.
        service.addItemSync(userId,
                userAppendix.name,
                userAppendix.last_name,
                userAppendix.email,
                userAppendix.phone,
                userAppendix.marketingConsent.booleanValue());

        // The remaining steps need the activity, its application and the string resources.
        if (isAdded()){
            ((CinYPApplication)getActivity().getApplication()).fetchAppResources();

            // The dialog closes first. The long token is then saved to the shared preferences and
            // the activity is told the user is logged in, and only after that is the sub page
            // picked again.
            dismissDialog();
            userAppendix.setNewLongToken(retainActivityInterface().GetAppSharedPreferences());
            retainActivityInterface().ConfigureAppCurrentUserStatus(true, userAppendix, true);
            changeSubPageBasedOnLoginStatus();

            // Sets the logged-in user property to the true string and logs the standard LOGIN
            // event. The method parameter is always the email string.
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());

            analytics.setUserProperty(getString(R.string.Logged_In_text), getString(R.string.true_text));

            Bundle logParams = new Bundle();
            logParams.putString(getString(R.string.method_text), getString(R.string.email_text));
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, logParams);
        }

    }

    /**
     * Passing null sends the failure to the non-email method branch of the analytics below.
     */
    @Override
    public void loginHasFailed(int code) {
        loginHasFailed(code, null);
    }


    @Override
    public void loginHasFailed(int code, Boolean isEmailLogin) {

        // The analytics need the host, so they run only while attached.
        if (isAdded()){
            Bundle params = new Bundle();
            // Only Boolean.TRUE counts as an email login; both null and false go to the other
            // method string.
            if (isEmailLogin != null && isEmailLogin){
                params.putString(getString(R.string.login_method_text), getString(R.string.method_email_text));
            } else {
                params.putString(getString(R.string.login_method_text), getString(R.string.method_facebook_text));
            }
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.login_failed_text), params);
        }

        try {
            if (isAdded()){

                dismissDialog();
                // Unknown-error texts are the default. Codes 1 and 2 are the ones
                // LoginPageFragment.ValidateCredentials returns, so code 2 shows the
                // invalid-password title with the password error message. Any code not listed,
                // such as 3, keeps the unknown-error texts.
                int title = R.string.my_jalnolor_error_unknown_error_title;
                int message = R.string.my_jalnolor_error_unknown_error_message;

                switch (code) {
                    case 1:
                        title = R.string.my_jalnolor_error_invalid_email_title;
                        message = R.string.my_jalnolor_error_invalid_email_message;
                        break;
                    case 2:
                        title = R.string.my_jalnolor_error_invalid_password_title;
                        message = R.string.local_details_edit_error_dialog_password_error;
                        break;
                    case 5:
                        title = R.string.my_jalnolor_edit_personal_details_error_title;
                        message = R.string.my_jalnolor_edit_personal_details_error_message;
                        break;
                    case -7200:
                        title = R.string.my_jalnolor_error_login_failed_title;
                        message = R.string.my_jalnolor_error_login_failed_message;
                        break;
                    default:
                        break;
                }

                MessageDialog dialog = MessageDialog.newInstance(getString(title), getString(message));
                // Uses the manager this fragment belongs to, not the child manager, so the dialog
                // appears above the whole page. If no manager is present, no dialog is shown.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    dialog.show(fragmentManager, "error");
                }
            }
        } catch (IllegalStateException ignored){
        }
    }

    /**
     * Does nothing while detached and leaves the field set, so onDestroy can still close the
     * dialog. Nulling the field makes later calls do nothing.
     */
    @Override
    public void dismissDialog() {
        if (this.isAdded() && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        // True comes from newInstance's argument; false or a missing Bundle gives the X button.
        if (isEmbeddedInContainer) {
            return AppContainerActivity.MenuTopLeftButtonType.BURGER;
        } else {
            return AppContainerActivity.MenuTopLeftButtonType.X;
        }
    }

    private void showLoadingAnimation(final String loadingText){
        // Without a view no dialog is made, and loadingDialog keeps its previous value.
        if (getView() != null) {
            loadingDialog = new SpotsDialog(getView().getContext(), loadingText, R.style.userLoadingDialogTheme);
            // Every key event is consumed, including back, so only dismissDialog or onDestroy can
            // close the dialog.
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return true; // Consume the event
                }
            });

            loadingDialog.show();
        }
    }

    @Override
    public void UserHasLoggedOut() {
        // Sets CinemasIconFragment's static flag and then picks the sub page again from
        // UserAppendix.isLoggedIn.
        CinemasIconFragment.shouldUpdateCinemaOnAppear = true;
        changeSubPageBasedOnLoginStatus();
    }

    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return false;
    }


    //CallBack
    @Override
    public void requestAuthenticationValidation(String email, String password) {
        // The loading dialog goes up before the reCAPTCHA check starts. The failure path and an
        // empty token close it through dismissDialog.
        showLoadingAnimation(getString(R.string.my_jalnolor_login_authenticating));
        runReCaptcha(email,password);
    }

    private void runReCaptcha(String email, String password) {


        // getActivity must be non-null here, so this needs the fragment to be attached. Listeners
        // added without an executor run on the main thread, so they can touch the dialog and the
        // model directly.
        SafetyNet.getClient(getActivity()).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                        // Indicates communication with reCAPTCHA service was
                        // successful.
                        String userResponseToken = response.getTokenResult();
                        // An empty token ends the flow here without calling the model, and closes
                        // the loading dialog.
                        if (!userResponseToken.isEmpty()) {
                            // email and password are captured by the anonymous listener, and the
                            // model receives them with the token.
                            model.requestAuthenticationValidation(email, password,userResponseToken);
                        } else {
                            dismissDialog();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The dialog is closed whatever the error type. This path only logs and
                        // shows no error dialog.
                        dismissDialog();
                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service. Refer to the status code to
                            // handle the error appropriately.
                            ApiException apiException = (ApiException) e;
                            // getStatusCodeString turns the numeric status into its constant name
                            // for the log.
                            int statusCode = apiException.getStatusCode();
                            Log.d(TAG, "Error: " + CommonStatusCodes
                                    .getStatusCodeString(statusCode));
                        } else {
                            // A different, unknown type of error occurred.
                            Log.d(TAG, "Error: " + e.getMessage());
                        }
                    }
                });
    }

}
//------------------------------------------------------------------------------------//
//------------------------------------------------------------------------------------//
