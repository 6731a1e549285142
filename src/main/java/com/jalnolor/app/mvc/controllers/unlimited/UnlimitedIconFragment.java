/*
 * Shows the subscription promo screen with a hero image chosen by country, and turns button taps
 * into URLs handed to the host activity. The embedded flag is carried in the fragment arguments,
 * and onCreateView reads it back before building the view. A tap on the terms button opens the
 * terms page on the base URL. Any other tap opens the country's register page and logs an
 * analytics event first. The screen also reports a burger top-left button and membership of the
 * home page, and it offers no sorting or search.
 */
package com.jalnolor.app.mvc.controllers.unlimited;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.unlimited.UnlimitedIconView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class UnlimitedIconFragment extends BaseFragment implements View.OnClickListener{

    public UnlimitedIconFragment() {
        // We need empty constructor
    }

    /**
     * The flag goes into the arguments bundle rather than a field, so a copy of the fragment
     * recreated by the framework still has it.
     */
    public static UnlimitedIconFragment newInstance(boolean isEmbeddedInContainer) {
        UnlimitedIconFragment fragment = new UnlimitedIconFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("isEmbeddedInContainer",isEmbeddedInContainer);
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {


        Bundle props = this.getArguments();
        // Without arguments, isEmbeddedInContainer keeps whatever value it already had.
        if (props != null) {
            this.isEmbeddedInContainer = props.getBoolean("isEmbeddedInContainer");
        }

        String heroUrl;
        
        // When country selection is on, Ireland gets the IE image and every other country gets the
        // UK one. When it is off, a single image resource is used.
        if (ValuesAppendix.COUNTRY_SELECTION_AVAILABLE) {
            if (ValuesAppendix.COUNTRY.equals(ValuesAppendix.Country.IE)) {
                heroUrl = getString(R.string.unlimited_image_res_ie);
            }else {
                heroUrl = getString(R.string.unlimited_image_res_uk);
            }
        }else {
            heroUrl = getString(R.string.unlimited_image_resource_url);
        }
        UnlimitedIconView unlimitedIconView = new UnlimitedIconView(inflater,parent,this,heroUrl);
        return unlimitedIconView.getRootView();
    }

    @Override
    public void onClick(View v) {
        String url;

        if (v.getId() == R.id.terms_button) {
            url = ValuesAppendix.BASE_URL + getString(R.string.unlimited_terms_url);
        } else {
            // register url
            url = getString(ValuesAppendix.COUNTRY == ValuesAppendix.Country.IE ?
                    R.string.unlimited_register_url_irl : R.string.unlimited_register_url_uk
            );

            // The analytics event is logged only for register taps, and before the URL is opened.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.logEvent(getString(R.string.Start_enjoying_Unlimited_click_text), null);
        }

        // Both branches finish by handing the chosen URL to the host activity's OpenIntent.
        retainActivityInterface().OpenIntent(url);
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BURGER;
    }

    @Override   
    public boolean CallBackPress(boolean isSystem) {
        return false;
    }

    @Override
    public boolean isSortingAvailable() {
        return false;
    }

    @Override
    public boolean isSearchAvailable() {
        return false;
    }

    @Override
    public boolean IsPartOfHomePage() {
        return true;
    }
}
