/*
 * Inflates the account page, sets the name and email labels, and hands clicks on the edit-details,
 * e-tickets and logout buttons straight to the given controller. Nothing else is kept, so the
 * controller must distinguish the buttons by their view ids.
 */
package com.jalnolor.app.mvc.views.my_yesplanet.sub_pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

import mehdi.sakout.fancybuttons.FancyButton;

public class MyAccountView implements MVCViewBaseDelegate {
    private final View frag;
    public MyAccountView(LayoutInflater inflater, ViewGroup container, View.OnClickListener mainController,String fullName, String url, String email) {
        frag = inflater.inflate(R.layout.my_yesplanet_my_account, container, false);
        TextView full_name_text = frag.findViewById(R.id.full_name_text);
        TextView email_text = frag.findViewById(R.id.email_text);



        full_name_text.setText(fullName);
        email_text.setText(email);

        // Every id here must be a FancyButton in this layout, or the cast fails.
        int buttons[] = {R.id.edit_user_details_button, R.id.etickets_button, R.id.logout_button};
        for(int i : buttons)
            ((FancyButton)frag.findViewById(i)).setOnClickListener(mainController);
    }

    @Override
    public View getRootView() {
        return frag;
    }
}
