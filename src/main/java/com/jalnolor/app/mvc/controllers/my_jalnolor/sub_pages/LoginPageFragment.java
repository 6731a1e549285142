/*
 * Shows the login form and turns its events into requests to the parent account page. Email and
 * password are checked locally first: valid pairs go to the parent, and invalid ones are reported
 * to it as error code 1 or 2. Facebook login runs through the SDK's LoginManager and a
 * CallbackManager fed from onActivityResult, and success hands the access token to the parent.
 * Reset-password and register open web pages in the main container. onResume replays a one-time
 * Facebook or credential login that was flagged in PreferencesManager.
 */
package com.jalnolor.app.mvc.controllers.my_jalnolor.sub_pages;

import android.content.Intent;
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
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorBaseFragment;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.jalnolor.app.mvc.views.my_jalnolor.MyJalnolorSubListener;
import com.jalnolor.app.mvc.views.my_jalnolor.sub_pages.LoginView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginPageFragment extends BaseFragment implements MyJalnolorBaseFragment.MyJalnolorSubDelegation, LoginView.LoginViewInputEvents, FacebookCallback<LoginResult> {

    /**
     * Weak, so this page does not keep the parent alive; the handlers that use it do nothing when
     * get() returns null.
     */
    private WeakReference<MyJalnolorSubListener> baseParentReference;

    // Facebook
    private CallbackManager facebookCallbackManager;

    // lifecycle
    public LoginPageFragment(){

    }

    // interface
    @Override
    public void buildSharedData(WeakReference<LinkedToActivity> linkedToActivity, MyJalnolorSubListener parent) {

        // Set to true for every child page, so GetTopLeftButtonType returns the burger button.
        this.isEmbeddedInContainer = true;
        this.SetParentInterface(linkedToActivity);

        this.baseParentReference = new WeakReference<>(parent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {

        LoginView view = new LoginView(inflater, container, this);

        // Made once and kept across view rebuilds; facebookLoginClick registers with it and
        // onActivityResult feeds it, so both rely on onCreateView having run first.
        if (this.facebookCallbackManager == null){
            this.facebookCallbackManager = CallbackManager.Factory.create();
        }

        return view.getRootView();
    }

    /**
     * Returns 0 when both values are acceptable, 1 when the email fails the pattern, and otherwise
     * 2 when the password is empty; the email is checked first, so both bad gives 1.
     */
    private int ValidateCredentials(String email, String password){

        final Pattern pattern;
        final Matcher matcher;

        // Requires exactly one @ with at least one character on each side and no colon anywhere;
        // for example a@b passes, while a@b@c and a:b@c fail, and dots or domain form are not
        // checked.
        String emailPattern = "^[^@:]+@[^@:]+$";
        pattern = Pattern.compile(emailPattern);
        matcher = pattern.matcher(email);

       if (!matcher.matches()){

            return 1;

       }
       else if (password.equals("")){

            return 2;

       }

       return 0;
    }

    // LoginView.LoginViewInputEvents
    @Override
    public void loginButtonClick(String username, String password) {
       // The keyboard is hidden even when the parent is gone.
       this.retainActivityInterface().HideKeyboard();

       final MyJalnolorSubListener listener = baseParentReference.get();

       if (listener != null){
           final int errorCode = this.ValidateCredentials(username, password);

           if(errorCode == 0){
               listener.requestAuthenticationValidation(username, password);
           }
           else{
               // Local errors go through the same handler as server errors, so they show the same
               // kind of dialog.
               listener.loginHasFailed(errorCode);
           }
       }
    }

    @Override
    public void resetPasswordClick() {

        // Opens the base URL plus the reset endpoint in BookingIconFragment, with slide-up enter
        // and slide-down exit animations.
        this.retainActivityInterface().CommitMainTransaction(BookingIconFragment.newInstance(ValuesAppendix.BASE_URL + this.getString(R.string.reset_password_endpoint), this.getString(R.string.my_jalnolor_reset_password_title)),
                                                                                                                                                                 R.animator.slide_in_bottom, R.animator.fade_out,
                                                                                                                                                                R.animator.fade_in, R.animator.slide_out_bottom);

    }

    @Override
    public void registerAccountClick() {

        // A failure in analytics is only logged to Crashlytics, so opening the register page still
        // goes ahead.
        try {
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
            firebaseAnalytics.logEvent(this.getString(R.string.Signup_click_text), null);
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().log(String.format("Signup_click_text - %s", e.getMessage()));
        }

        this.retainActivityInterface().CommitMainTransaction(BookingIconFragment.newInstance(ValuesAppendix.BASE_URL + this.getString(R.string.register_endpoint),
                                                                                                                                                                  this.getString(R.string.my_jalnolor_register_title)),
                                                                                                                                                                   R.animator.slide_in_bottom, R.animator.fade_out,
                                                                                                                                                                    R.animator.fade_in, R.animator.slide_out_bottom);
    }

    @Override
    public void facebookLoginClick() {

        final LoginManager manager = LoginManager.getInstance();
        // Registers this fragment on each click, and the login is started from the fragment so the
        // result arrives in its onActivityResult.
        manager.registerCallback(this.facebookCallbackManager, this);

        manager.logInWithReadPermissions(this, Arrays.asList("email"));
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {

        if (this.isEmbeddedInContainer){
            return AppContainerActivity.MenuTopLeftButtonType.BURGER;
        }

        return AppContainerActivity.MenuTopLeftButtonType.X;
    }

    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return false;
    }

    // Activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the SDK can call onSuccess, onCancel or onError.
        this.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // FacebookCallback
    @Override
    public void onSuccess(LoginResult loginResult) {

        final MyJalnolorSubListener listener = this.baseParentReference.get();

        if (listener != null){
            // Only the token string is passed on; the parent shows a spinner and sends it to the
            // model.
            listener.receivedFacebookAccessToken(loginResult.getAccessToken().getToken());
        }

    }

    @Override
    public void onCancel() {
        // Cancel and error are only logged, and the user sees no message.
        Log.w("facebooklogin", "cancel");
    }

    @Override
    public void onError(FacebookException exception) {
        Log.w("facebooklogin", "failure");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PreferencesManager shared;
        shared = PreferencesManager.getInstance();

        // Both flags are read once and cleared before acting, so each replay runs at most once per
        // time a flag is set.
        boolean fbUserExists = shared.getShouldLoginFBUser();
        boolean regularUserExists = shared.getShouldLoginRegularUser();

        if(fbUserExists) {
            shared.setShouldLoginFBUser(false);
            facebookLoginClick();
        }

        if(regularUserExists) {

            shared.setShouldLoginRegularUser(false);

            String email = shared.getRegisteredUsername();
            String password = shared.getRegisteredPassword();

            // Null or empty values skip the login, but the stored credentials are removed either
            // way.
            if(email != null && password != null

                &&

            !email.isEmpty() && !password.isEmpty()){
                loginButtonClick(email, password);
            }

            shared.removeUserCredentials();
        }
    }
}
