/*
 * Inflates one day's header with a date title between previous and next arrows, all three sharing
 * one click listener that must tell them apart by view id.
 */
package com.jalnolor.app.mvc.views.screening_icon.switcher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public class DaySwitcherView implements MVCViewBaseDelegate{
    private final View frag;

    public DaySwitcherView(LayoutInflater inflater, ViewGroup container, String date, boolean preEnabled, boolean nextEnabled, View.OnClickListener buttonListener){
        frag = inflater.inflate(R.layout.day_switch_frame_layout, container, false);

        TextView date_title = frag.findViewById(R.id.date_title);
        date_title.setOnClickListener(buttonListener);

        // For the "he" locale code the title is turned upside down. ScreeningsIconView gives its
        // day pager the same half-turn under the same test, so inside that pager the two rotations
        // cancel.
        if(ValuesAppendix.LAN_LOCALE_CODE.equals("he"))
        {
            date_title.setRotation(180f);
        }

        ImageView next = frag.findViewById(R.id.next_button);
        ImageView pre = frag.findViewById(R.id.pre_button);

        setArrowState(pre, preEnabled);
        setArrowState(next, nextEnabled);

        next.setOnClickListener(buttonListener);
        pre.setOnClickListener(buttonListener);

        date_title.setText(date);
    }

    /**
     * Hides and disables an arrow together, so an unavailable direction is neither seen nor
     * clickable but still holds its place.
     */
    private void setArrowState(View v, boolean newState)
    {
        v.setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
        v.setEnabled(newState);
    }

    @Override
    public View getRootView() {
        return frag;
    }




}
