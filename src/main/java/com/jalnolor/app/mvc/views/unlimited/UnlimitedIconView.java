/*
 * Inflates the unlimited sign-up layout and exposes it as the MVC root view. The constructor loads
 * an optional banner image and routes both the sign-up and terms clicks to the single listener
 * passed in, which must tell them apart by view id.
 */
package com.jalnolor.app.mvc.views.unlimited;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;
import com.squareup.picasso.Picasso;

import mehdi.sakout.fancybuttons.FancyButton;

public class UnlimitedIconView implements MVCViewBaseDelegate
{
    private final View frag;

    public UnlimitedIconView(LayoutInflater inflater, ViewGroup container, View.OnClickListener onClickListener, String bannerUrl)
    {
        // Passing false for attachToRoot means the container only supplies layout params, and the
        // caller adds the view.
        frag = inflater.inflate(R.layout.unlimited_icon,
                container, false);

        ImageView banner = frag.findViewById(R.id.unlimited_banner);

        FancyButton signUp = frag.findViewById(R.id.sign_up_unlimited);
        TextView termsPageButton = frag.findViewById(R.id.terms_button);

        // A null or empty URL skips loading and leaves the banner as the layout defines it.
        if(bannerUrl != null && !bannerUrl.equals(""))
        {
            Picasso.with(frag.getContext()).load(bannerUrl).fit().into(banner);
        }

        signUp.setOnClickListener(onClickListener);
        termsPageButton.setOnClickListener(onClickListener);
    }

    @Override
    public View getRootView()
    {
        return frag;
    }
}
