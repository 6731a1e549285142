/*
 * Feeds a pager with one HeroImageFragment per banner, in list order, and the banner list's size
 * is the page count. Each page gets its banner, its position and the click listener twice: when
 * getItem builds a new page, and when instantiateItem returns a page the fragment manager already
 * holds. Binding in both places means restored pages are bound too. The listener is held weakly,
 * so pages receive null once it has been collected.
 */
package com.jalnolor.app.mvc.controllers.home_icon.heroslider;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalnolor.app.mvc.model.global.data_types.Banner;
import com.jalnolor.app.mvc.views.home_icon.heroslider.HeroImageFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class HeroSliderViewAdapter extends FragmentPagerAdapter
{
    /**
     * Weak so the adapter does not keep the listener alive; get() may return null, and that null
     * is handed to the page as it is.
     */
    private final WeakReference<HeroImageFragment.HeroClickListener> inputReceiverReference;
    private final List<Banner> banners;

    public HeroSliderViewAdapter(@NonNull FragmentManager fm, List<Banner> banners, @NonNull HeroImageFragment.HeroClickListener inputReceiver)
    {
        super(fm);

        this.inputReceiverReference = new WeakReference<>(inputReceiver);
        // Kept by reference, so getItem and getCount read the list as it is at call time;
        // positions run from 0 to size minus 1.
        this.banners = banners;
    }

    @NonNull
    @Override
    public Fragment getItem(int position)
    {
        final HeroImageFragment fragment = new HeroImageFragment();
        fragment.setProperties(this.banners.get(position), this.inputReceiverReference.get(), position);

        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        // A page the framework re-created is reused here without getItem, so it gets its banner
        // and listener again.
        final HeroImageFragment fragment = (HeroImageFragment) super.instantiateItem(container, position);
        fragment.setProperties(this.banners.get(position), this.inputReceiverReference.get(), position);

        return fragment;
    }

    @Override
    public int getCount()
    {
        return this.banners.size();
    }
}
