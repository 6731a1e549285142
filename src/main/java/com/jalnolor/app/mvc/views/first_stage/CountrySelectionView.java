/*
 * Inflates the country selector layout without attaching it to the container, so the caller must
 * add the root that getRootView returns. Both country buttons report to the same caller-supplied
 * click listener, which has to tell them apart by view id.
 */
package com.jalnolor.app.mvc.views.first_stage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

import mehdi.sakout.fancybuttons.FancyButton;

public class CountrySelectionView implements MVCViewBaseDelegate {

    private final View frag;

    public CountrySelectionView(LayoutInflater inflater, ViewGroup container, View.OnClickListener onClickListener) {
        frag = inflater.inflate(R.layout.country_main_selector, container, false);
        FancyButton ukButton = frag.findViewById(R.id.uk_button);
        FancyButton irelandButton = frag.findViewById(R.id.ireland_button);
        ukButton.setOnClickListener(onClickListener);
        irelandButton.setOnClickListener(onClickListener);
    }

    @Override
    public View getRootView() {
        return frag;
    }
}
