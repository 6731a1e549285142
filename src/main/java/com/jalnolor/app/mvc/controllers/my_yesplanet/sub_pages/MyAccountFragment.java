/*
 * Account sub page shown when the user is logged in. Its view is built from the UserAppendix
 * instance's name, region and email, with this fragment as the click listener. Logout goes to the
 * activity interface. The e-tickets and edit-details buttons open full pages and log a Firebase
 * Analytics event each. It is set up through buildSharedData in the same way as the login page.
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
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketsIconFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.LocalDetailsEditIconFragment;
import com.jalnolor.app.mvc.controllers.my_yesplanet.MyYesplanetBaseFragment;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.views.my_yesplanet.MyYesplanetSubListener;
import com.jalnolor.app.mvc.views.my_yesplanet.sub_pages.MyAccountView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

//-------------------------------------------------------//

public class MyAccountFragment extends BaseFragment implements MyYesplanetBaseFragment.MyYesplanetSubDelegation,View.OnClickListener {

    private WeakReference<MyYesplanetSubListener> baseParentReference;

    @Override
    public void buildSharedData(WeakReference<LinkedToActivity> linkedToActivity, MyYesplanetSubListener parent) {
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
        // Empty strings are kept when there is no UserAppendix instance, so the view still gets
        // non-null title and email.
        String title = "";
        String address = "";
        String email = "";
        UserAppendix user = UserAppendix.getInstance();
        if (user != null) {
            address = user.region;
            email = user.email;

            // Only an empty region becomes the address error text; a null region is passed on as
            // null.
            if (address != null && address.equals("")) {
                address = getString(R.string.my_jalnolor_address_error);
            }

            // The format string receives the first name and then the last name, in that order.
            title = String.format(getString(R.string.my_jalnolor_user_title),user.name,user.last_name);
        }

        return new MyAccountView(inflater, container, this, title, address, email).getRootView();
    }

    //=======================================================================//
    //================Methods of MyAccountViewListener=======================//
    //=======================================================================//

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.logout_button:
                retainActivityInterface().UserHasLoggedOut();
                break;
            case R.id.etickets_button:
                MyEticketsIconFragment fragment = new MyEticketsIconFragment();
                // Opened with the default transaction, while edit-details uses the
                // slide-from-bottom animations.
                retainActivityInterface().CommitMainTransactionDefault(fragment);
                // The event carries no parameters.
                FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.My_etickets_click_text), null);
                break;
            case R.id.edit_user_details_button:
                LocalDetailsEditIconFragment detailFragment = new LocalDetailsEditIconFragment();
                retainActivityInterface().CommitMainTransaction(detailFragment, R.animator.slide_in_bottom, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_bottom);
                FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.Manage_my_account_click_text), null);
                break;
        }
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        // No button type is given, unlike the login page, which reports the burger button once
        // embedded.
        return null;
    }


    //=====================================================//
    //=================Callback Listener===================//
    //=====================================================//

    @Override
    public boolean CallBackPress(boolean isBackPress) {
        return false;
    }
}
