/*
 * Hosts the account area: a child container that shows the login page or the account page, chosen
 * by UserAppendix.isLoggedIn, and rebuilt after each login or logout. Child pages report back
 * through MyJalnolorSubListener. A credential request shows a blocking spinner, runs a SafetyNet
 * reCAPTCHA check and then hands email, password and token to MyJalnolorModel, while a Facebook
 * token goes to the model directly. The model answers through loginWasSuccessful or
 * loginHasFailed. Those close the spinner and log to Firebase Analytics; success also updates the
 * stored token and the activity's user status and swaps the page, while failure shows an error
 * dialog.
 */
package com.jalnolor.app.mvc.controllers.my_jalnolor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.jalnolor.app.mvc.controllers.my_jalnolor.sub_pages.LoginPageFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.sub_pages.MyAccountFragment;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.pages.my_jalnolor.MyJalnolorModel;
import com.jalnolor.app.mvc.model.pages.my_jalnolor.MyJalnolorModelListener;
import com.jalnolor.app.mvc.views.my_jalnolor.MyJalnolorSubListener;
import com.jalnolor.app.mvc.views.my_jalnolor.dialogs.MessageDialog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.firebase.analytics.FirebaseAnalytics;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;

public class MyJalnolorBaseFragment extends BaseFragment implements UserStatusChangeListener, MyJalnolorModelListener, MyJalnolorSubListener {

    // Debug info
    private String TAG = "Login-Recaptch";

    /**
     * Created in onCreateView, so child requests that reach the model must come after the view was
     * built; it gets this fragment as its listener.
     */
    private MyJalnolorControllerListener model;
    /**
     * Set by showLoadingAnimation and set back to null by dismissDialog; onDestroy closes whatever
     * is still showing.
     */
    private SpotsDialog loadingDialog;

    // constructor
    public MyJalnolorBaseFragment(){

    }


    /**
     * Contract for child pages: before being added they receive the activity link and this
     * fragment as the parent they report input to.
     */
    public interface MyJalnolorSubDelegation{

        void buildSharedData(WeakReference<LinkedToActivity> linkedToActivity, MyJalnolorSubListener parent);

    }

    /**
     * The flag travels in the arguments bundle so it survives the fragment being re-created, and
     * onCreateView reads it back; true gives the burger button, false the X.
     */
    public static MyJalnolorBaseFragment newInstance(boolean isEmbeddedInContainer){

        final MyJalnolorBaseFragment fragment = new MyJalnolorBaseFragment();
        final Bundle args = new Bundle();

        args.putBoolean("isEmbeddedInContainer", isEmbeddedInContainer);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {

        final Bundle arguments = getArguments();

        if(arguments != null){
            // Without arguments the inherited flag keeps the value it already has.
            isEmbeddedInContainer = arguments.getBoolean("isEmbeddedInContainer");
        }

        final View view = inflater.inflate(R.layout.my_jalnolor_container, container, false);

        // A new model is made each time the view is built, with this fragment as its listener.
        this.model = new MyJalnolorModel(getResources(), this);

        // The transaction commits asynchronously, so the container in the layout just inflated is
        // in place when the child page is added.
        this.changeSubPageBasedOnLoginStatus();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes a spinner still on screen so it does not stay up after the page is gone.
        if (this.loadingDialog != null){
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Swaps the child page by login state. The isAdded check skips calls that arrive while
     * detached; after state was saved the swap still commits, as onCreateView picks the page
     * again if that state is restored.
     */
    private void changeSubPageBasedOnLoginStatus(){

        if (isAdded()){
            try{

                final MyJalnolorSubDelegation subPage;

                // Read at call time, so the login callbacks update the activity's user status
                // before calling here, and logout relies on the flag already being cleared.
                if (UserAppendix.isLoggedIn){
                    subPage = new MyAccountFragment();
                }
                else{
                    subPage = new LoginPageFragment();
                }

                // The child must get its parent links before the transaction, because it keeps
                // them only as weak references and reads them when the user acts.
                subPage.buildSharedData(this.linkedToActivity, this);

                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
                // replace removes whichever child was shown before, so the container holds at most
                // one of the two pages.
                transaction.replace(R.id.my_jalnolor_container, (Fragment)subPage).commitAllowingStateLoss();

            }
            catch(IllegalStateException ignored){}
        }

    }

    // MyJalnolorModelListener
    @Override
    public void loginWasSuccessful(UserAppendix user, boolean isEmailLogin){

        // Callbacks can arrive after the fragment has left its activity; then nothing here runs,
        // and onDestroy is what closes the spinner.
        if(isAdded()){
            ((CinYPApplication)getActivity().getApplication()).fetchAppResources();
            dismissDialog();
            final SharedPreferences sharedPreferences = retainActivityInterface().GetAppSharedPreferences();

            // The new long token is stored through the app's shared preferences before the
            // activity is told the user status.
            UserAppendix.getInstance().setNewLongToken(sharedPreferences);
            retainActivityInterface().ConfigureAppCurrentUserStatus(true, user, true);
            // Swapping after the status update makes isLoggedIn select the account page.
            changeSubPageBasedOnLoginStatus();
            // Analytics logging runs last, after the page swap.
            logLogin(isEmailLogin);
        }
    }

    /**
     * Same sequence as the overload above, but the activity receives the token string instead of a
     * user object.
     */
    @Override
    public void loginWasSuccessful(String token, boolean isEmailLogin)
    {
        if(isAdded())
        {
            ((CinYPApplication) getActivity().getApplication()).fetchAppResources();
            dismissDialog();
            final SharedPreferences sharedPreferences = retainActivityInterface().GetAppSharedPreferences();
            UserAppendix.getInstance().setNewLongToken(sharedPreferences);
            retainActivityInterface().ConfigureAppCurrentUserStatus(true, token, true);
            changeSubPageBasedOnLoginStatus();
            logLogin(isEmailLogin);
        }

    }

    /** Marks the user as logged in for analytics and logs the login with its method. */
    private void logLogin(boolean isEmailLogin) {
        FirebaseAnalytics.getInstance(getActivity()).setUserProperty(getString(R.string.Logged_In_text), getString(R.string.true_text));
        final Bundle bundle = new Bundle();
        // Any login that is not by email is logged with the Facebook method text.
        if (isEmailLogin) {
            bundle.putString(getString(R.string.method_text), getString(R.string.email_text));
        } else {
            bundle.putString(getString(R.string.method_text), getString(R.string.facebook_text));
        }

        // Logged under the event name login, with the method as the one parameter.
        FirebaseAnalytics.getInstance(getActivity()).logEvent("login", bundle);
    }

    /**
     * isEmailMethod is a Boolean so the one-argument overload can pass null, and both null and
     * false log the Facebook method; for example, a local validation failure from
     * LoginPageFragment arrives with null and is logged that way.
     */
    @Override
    public void loginHasFailed(int errorCode, Boolean isEmailMethod) {



        // Analytics is logged outside the try and separately from the dialog, which has its own
        // isAdded check.
        if(isAdded()){
            String loginFailedEvent = getString(R.string.login_failed_text);
            String loginMethodKey = getString(R.string.login_method_text);
            String emailMethod = getString(R.string.method_email_text);
            String facebookMethod = getString(R.string.method_facebook_text);
            Bundle params = new Bundle();
            if(isEmailMethod != null && isEmailMethod ){
                params.putString(loginMethodKey, emailMethod);
            }else{
                params.putString(loginMethodKey, facebookMethod);
            }
            FirebaseAnalytics.getInstance(getActivity()).logEvent(loginFailedEvent, params);
        }
        // Showing a dialog can throw IllegalStateException after state was saved; that is
        // swallowed and no dialog appears.
        try{

            if (isAdded()){

                this.dismissDialog();

                final int titleID;
                final int messageID;

                // Code 1 (email fails the pattern) and code 2 (empty password) come from
                // LoginPageFragment's local check, and 5 from MyAccountFragment when the edit page
                // cannot open. -7200 has its own login-failed texts, and any other value falls to
                // the generic error.
                switch (errorCode){

                    case 1:
                        titleID = R.string.my_jalnolor_error_invalid_email_title;
                        messageID = R.string.my_jalnolor_error_invalid_email_message;
                        break;
                    case 2:
                        titleID = R.string.my_jalnolor_error_invalid_password_title;
                        messageID = R.string.my_jalnolor_error_invalid_password_message;
                        break;
                    case -7200:
                        titleID = R.string.my_jalnolor_error_login_failed_title;
                        messageID = R.string.my_jalnolor_error_login_failed_message;
                        break;
                    case 5:
                        titleID = R.string.my_jalnolor_edit_personal_details_error_title;
                        messageID = R.string.my_jalnolor_edit_personal_details_error_message;
                        break;
                    default:
                        titleID = R.string.my_jalnolor_error_unknown_error_title;
                        messageID = R.string.my_jalnolor_error_unknown_error_message;
                        break;
                }


                final MessageDialog dialog = MessageDialog.newInstance(this.getString(titleID), this.getString(messageID));
                // Null while detached, in which case no dialog is shown.
                final FragmentManager manager = this.getFragmentManager();

                if (manager != null){
                    // Shown on this fragment's own manager under the tag error.
                    dialog.show(manager, "error");
                }
            }

        }
        catch(IllegalStateException ignored){}
    }

    @Override
    public void loginHasFailed(int errorCode)
    {
        loginHasFailed(errorCode, null);
    }


    // UserStatusChangeListener
    @Override
    public void UserHasLoggedOut() {
        // Marks the cinemas page to refresh the next time it appears, then swaps to the login
        // page.
        CinemasIconFragment.shouldUpdateCinemaOnAppear = true;
        this.changeSubPageBasedOnLoginStatus();
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {

        // Uses the flag that newInstance stored and onCreateView read.
        if(this.isEmbeddedInContainer){
            return AppContainerActivity.MenuTopLeftButtonType.BURGER;
        }

        return AppContainerActivity.MenuTopLeftButtonType.X;
    }

    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return false;
    }

    @Override
    public boolean IsPartOfHomePage() {
        return true;
    }


    // Dialog
    private void showLoadingAnimation(String loadingText){

        // Without a view there is no context and so no spinner; dismissDialog then finds null and
        // does nothing.
        if (this.getView() != null){
            this.loadingDialog = new SpotsDialog(this.getView().getContext(), loadingText, R.style.userLoadingDialogTheme);
            // The key listener returns true for every key, so back cannot close the spinner; only
            // dismissDialog or onDestroy do.
            this.loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            this.loadingDialog.show();
        }
    }

    private void dismissDialog(){

        // The field is cleared only while attached; when detached, onDestroy closes the dialog
        // instead.
        if (isAdded() && this.loadingDialog != null){
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }

    }

    // MyJalnolorSubListener
    @Override
    public void requestAuthenticationValidation(String email, String password) {
        // The spinner stays up until the reCAPTCHA step or the model's reply closes it.
        this.showLoadingAnimation(getString(R.string.my_jalnolor_login_authenticating));

        this.runReCaptcha(email, password);
    }

    private void runReCaptcha(String email, String password){

        // The check runs against the hosting activity and its result comes back later through the
        // task's listeners, possibly after the page is gone.
        SafetyNet.getClient(getActivity()).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY").addOnSuccessListener(response -> {

            // Indicates communication with reCAPTCHA service was successful.
            String userResponseToken = response.getTokenResult();
            // An empty token sends nothing to the model and closes the spinner.
            if (!userResponseToken.isEmpty()) {

                // Pass the credentials together with the reCAPTCHA token to the model.
                this.model.requestAuthenticationValidation(email, password, userResponseToken);

            }
            else{
                dismissDialog();
            }

        }).addOnFailureListener(e -> {
            // Every failure closes the spinner and is only logged; no error dialog is shown and
            // the model is not called.
            dismissDialog();

            if (e instanceof ApiException) {
                // An error occurred when communicating with the
                // reCAPTCHA service. Refer to the status code to
                // handle the error appropriately.
                ApiException apiException = (ApiException) e;
                int statusCode = apiException.getStatusCode();
                // Failures are written to the log under this fragment's TAG.
                Log.d(TAG, "Error: " + CommonStatusCodes
                        .getStatusCodeString(statusCode));
            } else {
                // A different, unknown type of error occurred.
                Log.d(TAG, "Error: " + e.getMessage());
            }
        });

    }

    @Override
    public void receivedFacebookAccessToken(String accessToken) {

        this.showLoadingAnimation(getString(R.string.my_jalnolor_login_facebook_authentication));
        // No reCAPTCHA step here: the Facebook token goes straight to the model.
        this.model.requestAuthenticationUsingFacebookToken(accessToken);

    }

}
