/*
 * Lets the user pick a country on first launch: a tap on either country button stores its code in
 * the application's shared preferences, loads the static values from resources and those
 * preferences, then swaps in InitialLoadingIconFragment. Back presses are reported as handled and
 * the drawer stays locked.
 */
package com.jalnolor.app.mvc.controllers.first_stage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.application.CinYPApplication;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.first_stage.CountrySelectionView;

public class CountrySelectionFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle mSavedInstanceState) {
        return new CountrySelectionView(mInflater, mContainer, this).getRootView();
    }


    /**
     * The steps run in this order because commit writes synchronously, so the new
     * country_selection value is already in the preferences when SetUpStaticValuesFromRes reads
     * them, and only then is the loading screen committed with no animations.
     */
    @Override
    public void onClick(View v) {

        String countrySelection = "";

        // One listener serves both buttons and the view id picks the code, e.g. ireland_button
        // stores "ie"; any other id keeps the initial value.
        switch (v.getId()) {

            case R.id.uk_button:
                countrySelection = "uk";
                break;

            case R.id.ireland_button:
                countrySelection = "ie";
                break;

        }

        //Set up the preferences
        SharedPreferences sharedPreferences = ((CinYPApplication) getActivity().getApplication()).GetAppSharedPreferences();

        //Tell the preferences manager what the country selection is
        sharedPreferences.edit().putString("country_selection", countrySelection).commit();

        //Finally we set up the values statically
        ValuesAppendix.SetUpStaticValuesFromRes(getResources(), sharedPreferences);

        //Move on to the initial loading screen
        retainActivityInterface().CommitMainTransaction(new InitialLoadingIconFragment(), 0, 0, 0, 0);

    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.V;
    }

    @Override
    public boolean CallBackPress(boolean isPressed) {
        return true;
    }

    @Override
    public boolean isDrawerLocked() {
        return true;
    }


}
