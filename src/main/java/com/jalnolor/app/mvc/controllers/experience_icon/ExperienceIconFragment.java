/*
 * Shows a screen for one named experience and, when its view is clicked, asks the host activity to
 * open the base URL with the experience appended as a path. newInstance stores the experience name
 * and an unexecuted flag in the arguments bundle, and onCreateView reads them back before building
 * the view. executeAction sets the flag in that same bundle before opening the link.
 */
package com.jalnolor.app.mvc.controllers.experience_icon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;
import com.jalnolor.app.mvc.views.experience_icon.ExperienceIconView;

public class ExperienceIconFragment extends BaseFragment implements View.OnClickListener {

    private String experience;

    private boolean hasActionBeenExecuted;
    public static ExperienceIconFragment newInstance(String experience) {
        ExperienceIconFragment fragment = new ExperienceIconFragment();

        Bundle input = new Bundle();
        input.putString("experience", experience);
        input.putBoolean("hasActionBeenExecuted", false);
        BaseFragment.injectBaseFragmentPropertiesToBundle(input, true, experience);

        fragment.setArguments(input);
        return fragment;
    }

    private MVCViewBaseDelegate view;

    private void createInitialData(Bundle inputData) {
        experience = inputData.getString("experience");
        populateBaseFragmentProperties(inputData);
        hasActionBeenExecuted = inputData.getBoolean("hasActionBeenExecuted");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments are read again on every view creation, so the flag reflects any earlier
        // executeAction.
        createInitialData(getArguments());

        view = new ExperienceIconView(inflater, container, experience, this);

        return view.getRootView();
    }

    public void executeAction() {
        Bundle outputData = getArguments();
        // Without arguments, nothing is marked and nothing is opened.
        if (outputData != null) {
            outputData.putBoolean("hasActionBeenExecuted", true);
            // For example, the experience "vip" opens BASE_URL followed by "/vip".
            retainActivityInterface().OpenIntent(String.format("%s/%s", ValuesAppendix.BASE_URL, experience));
        }
    }

    @Override
    public void onClick(View view) {
        executeAction();
    }

    @Override
    public boolean CallBackPress(boolean isBackGestureSupported) {
        return false;
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return null;
    }
}
