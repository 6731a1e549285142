/*
 * Inflates a single experience tile whose image is looked up by name and whose open control calls
 * the supplied click listener.
 */
package com.jalnolor.app.mvc.views.experience_icon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public class ExperienceIconView implements MVCViewBaseDelegate {
    private View frag;

    public ExperienceIconView(LayoutInflater inflater, ViewGroup container, String experienceName, View.OnClickListener clickListener) {
        // root view
        this.frag = inflater.inflate(R.layout.experience_icon, container, false);
        // Mirrors the whole tile horizontally when the app locale code is "he".
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) this.frag.setRotationY(180);
        // child views
        int resImageId = container.getResources().getIdentifier("attr_" + experienceName, "drawable", container.getContext().getPackageName());
        ((ImageView)this.frag.findViewById(R.id.experience_image)).setImageResource(resImageId);
        this.frag.findViewById(R.id.open_experience).setOnClickListener(clickListener);
    }

    @Override
    public View getRootView() {
        return this.frag;
    }
}
