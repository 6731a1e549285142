/*
 * Shows one banner image of the hero slider and reports taps on it to a click listener, logging
 * each tap to Firebase Analytics under a numbered event name.
 */
package com.jalnolor.app.mvc.views.home_icon.heroslider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Banner;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

/**
 * One page of the hero slider. setProperties must be called before the view is created, or no
 * image loads; HeroSliderViewAdapter calls it each time it shows the page, so clicks have a listener.
 */
public class HeroImageFragment extends Fragment implements View.OnClickListener {
    private Banner banner;
    /**
     * Held weakly, so this page does not keep the listener alive; once it is collected, taps do
     * nothing.
     */
    private WeakReference<HeroClickListener> inputReceiverReference;
    /**
     * Zero-based position of the banner; the analytics event uses it plus one.
     */
    private int bannerNum;

    public void setProperties(Banner banner, HeroClickListener clickListener, int bannerNum) {
        this.banner = banner;
        this.inputReceiverReference = new WeakReference<>(clickListener);
        this.bannerNum = bannerNum;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View frag = inflater.inflate(R.layout.hero_image_layout, container, false);

        ImageView heroImage = frag.findViewById(R.id.hero_img);
        heroImage.setOnClickListener(this);
        // With no banner the image stays empty, but the click listener is already wired.
        if(null != banner){
            Picasso
                    .with(container.getContext())
                    .load(banner.imageUrl.replaceAll("http[^s]","https:"))
                    .into(heroImage);
        }

        return frag;
    }

    @Override
    public void onClick(View v) {
        HeroClickListener listener = inputReceiverReference.get();
        if(null != listener){
            listener.onHeroClick(banner);
            // Logged only when a listener is still reachable; bannerNum 0 fills the event name's
            // placeholder with 1.
            FirebaseAnalytics.getInstance(getActivity())
                    .logEvent(
                            getString(R.string.carousel_banner_click_text, bannerNum + 1),
                            null
                    );
        }
    }

    public interface HeroClickListener {
        void onHeroClick(Banner banner);
    }
}
