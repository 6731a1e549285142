/*
 * Login sub page that builds a LoginView with itself as the receiver of input events. Credentials
 * are checked locally first. A pass forwards them to the parent for reCAPTCHA and authentication,
 * and a fail forwards the error code so the parent shows its dialog. The reset-password and
 * register actions open full pages through the activity interface. buildSharedData must run before
 * any click, since baseParentReference and the activity link are set there.
 */
package com.jalnolor.app.mvc.controllers.my_yesplanet.sub_pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.LocalDetailsSignupIconFragment;
import com.jalnolor.app.mvc.controllers.my_yesplanet.MyYesplanetBaseFragment;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.my_yesplanet.MyYesplanetSubListener;
import com.jalnolor.app.mvc.views.my_yesplanet.sub_pages.LoginView;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//-------------------------------------------------------//

public class LoginPageFragment extends BaseFragment implements MyYesplanetBaseFragment.MyYesplanetSubDelegation, LoginView.LoginViewInputEvents {

    /**
     * Weak, so this page does not keep its parent alive; if get returns null, the click is
     * dropped.
     */
    private WeakReference<MyYesplanetSubListener> baseParentReference;

    @Override
    public void buildSharedData(WeakReference<LinkedToActivity> linkedToActivity, MyYesplanetSubListener parent) {
        // Set to true here, so a page created by the base fragment reports the burger button.
        this.isEmbeddedInContainer = true;
        SetParentInterface(linkedToActivity);
        baseParentReference = new WeakReference<>(parent);
    }

    //========================================================================//
    //========================LifeCycle Override Stuff========================//
    //========================================================================//

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return new LoginView(inflater, container, this).getRootView();

    }

    //=======================================================================//
    //================Methods of LoginViewCallBackListener===================//
    //=======================================================================//


    @Override
    public void resetPasswordClick() {
        // Every "www" in BASE_URL becomes "account", and the reset endpoint string is appended
        // directly with no separator added.
        String url = String.format("%s%s",ValuesAppendix.BASE_URL.replace("www","account"),getString(R.string.reset_password_endpoint));
        BookingIconFragment bookingFragment = BookingIconFragment.newInstance(url,getString(R.string.my_jalnolor_reset_password_title));
        retainActivityInterface().CommitMainTransaction(bookingFragment, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);

    }

    @Override
    public void loginButtonClick(String email, String password) {
        retainActivityInterface().HideKeyboard();
        // 0 goes on as a login request. Any other code goes to the parent's one-argument
        // loginHasFailed, which picks the dialog text for 1 or 2.
        int errorCode = ValidateCredentials(email,password);
        if (errorCode == 0) {
            MyYesplanetSubListener listener = baseParentReference.get();
            if (listener != null) {
                listener.requestAuthenticationValidation(email, password);
            }
        } else {
            MyYesplanetSubListener listener = baseParentReference.get();
            if (listener != null) {
                listener.loginHasFailed(errorCode);
            }
        }
    }

    // Returns 0 when valid, 1 for a bad email, 2 for a bad password
    private int ValidateCredentials(String email, String password){

        // Exactly one @ with at least one character on each side and no colons anywhere: "a@b"
        // passes, while "a@b@c" and "a:b@c" fail.
        Pattern emailPattern = Pattern.compile("^[^@:]+@[^@:]+$");
        // At least 8 characters that include three of these four kinds: uppercase, lowercase,
        // digit, one of @$!%*?&. "Password1" passes (upper, lower, digit). "password1" fails with
        // only two kinds, and "Pa1!" fails on length.
        Pattern passwordPattern = Pattern.compile("^((?=.*[A-Z])(?=.*[a-z])(?=.*\\d)|(?=.*[a-z])(?=.*\\d)(?=.*[@$!%*?&])|(?=.*[A-Z])(?=.*\\d)(?=.*[@$!%*?&])|(?=.*[A-Z])(?=.*[a-z])(?=.*[@$!%*?&])).{8,}$");

        Matcher emailMatcher = emailPattern.matcher(email);
        Matcher passwordMatcher = passwordPattern.matcher(password);

        int errorCode = 0;

        // Email is checked first, so when both are invalid the result is 1.
        if(!emailMatcher.matches()) {
            errorCode = 1;
        } else if (!passwordMatcher.matches()){
            errorCode = 2;
        }

        return errorCode;

    }

    @Override
    public void registerAccountClick() {
        LocalDetailsSignupIconFragment fragment = new LocalDetailsSignupIconFragment();
        retainActivityInterface().CommitMainTransaction(fragment, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
    }
    //=======================================================================//
    //========================LifeCycle Override Stuff========================//
    //========================================================================//


    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {

        if (isEmbeddedInContainer) {
            return AppContainerActivity.MenuTopLeftButtonType.BURGER;
        } else {
            return AppContainerActivity.MenuTopLeftButtonType.X;
        }

    }

    @Override
    public void onDestroy(){
        // The keyboard is hidden through the activity interface before the base teardown, so that
        // interface must still be set at this point.
        retainActivityInterface().HideKeyboard();
        super.onDestroy();
    }

    //=====================================================//
    //=================Callback Listener===================//
    //=====================================================//

    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return false;
    }

}
