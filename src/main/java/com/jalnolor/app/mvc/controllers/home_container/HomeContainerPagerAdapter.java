/*
 * Supplies the pages of the home container's view pager. The home page always comes first; after
 * it come cinema, personal, unlimited or experience-filtered film pages, depending on the
 * ValuesAppendix feature flags. getCount and getItem read the same flags, so the count bounds
 * which positions getItem and getPageTitle are asked for. Each page built here receives the
 * activity link. Each page the pager attaches is recorded by position in regFragments and
 * announced to the owning HomeContainerFragment, which can then fetch it with getRegFragmentAtPos
 * until the pager destroys it.
 */
package com.jalnolor.app.mvc.controllers.home_container;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.films_icon.FilmsIconFragment;
import com.jalnolor.app.mvc.controllers.home_icon.HomeIconFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorBaseFragment;
import com.jalnolor.app.mvc.controllers.unlimited.UnlimitedIconFragment;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;

import java.lang.ref.WeakReference;

/**
 * PagerAdapter class for the {@link HomeContainerFragment} ViewPager.
 */
public class HomeContainerPagerAdapter extends FragmentPagerAdapter {

    /**
     * Position-to-fragment map of the pages the pager currently holds; filled in instantiateItem
     * and emptied in destroyItem.
     */
    public final SparseArray<Fragment> regFragments;
    /**
     * Held weakly and handed to every fragment getItem builds, through SetParentInterface.
     */
    private final WeakReference<LinkedToActivity> mainInterfaceWeak;
    /**
     * The owning HomeContainerFragment, told each time a page is attached.
     */
    private final ViewPagerAdapterStateChangedInterface transitionsCallback;

    //ctor
    public HomeContainerPagerAdapter(FragmentManager fm, HomeContainerFragment homeContainerFragment, WeakReference<LinkedToActivity> mainInterfaceWeak) {
        super(fm);
        regFragments = new SparseArray<>();
        this.transitionsCallback = homeContainerFragment;
        this.mainInterfaceWeak = mainInterfaceWeak;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same flag order as getItem, except that without country selection
        // every page after the first is titled All Movies, even when the experience pages are
        // shown.
        String titleResult = "";
        switch(position){

            case 0 :
                titleResult = "Home";
                break;
            default:
                if(ValuesAppendix.COUNTRY_SELECTION_AVAILABLE) {
                    switch (position) {
                        case 1:
                            titleResult = "Movie Page (Available Cinemas)";
                            break;
                        case 2:
                            titleResult = ValuesAppendix.USER_BASE_AVAILABLE ? "Personal Page" : "Unlimited Page";
                            break;
                        default:
                            titleResult = "Unlimited Page";
                            break;
                    }
                }else{
                    titleResult ="All Movies";
                }
        }
        return titleResult;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragmentResult = null;
        switch(position){

            case 0 :
                fragmentResult = HomeIconFragment.newInstance(true);
                break;
            default:

                // With country selection, positions 1 to 3 map to cinemas, personal page and
                // unlimited; without user base, unlimited takes position 2. getCount limits which
                // positions are ever requested.
                if(ValuesAppendix.COUNTRY_SELECTION_AVAILABLE) {
                    switch (position) {
                        case 1:
                            fragmentResult = CinemasIconFragment.newInstance(CinemasIconFragment.PageType.REG, true, null, null);
                            break;
                        case 2:
                            fragmentResult = ValuesAppendix.USER_BASE_AVAILABLE ? MyJalnolorBaseFragment.newInstance(true) : UnlimitedIconFragment.newInstance(true);
                            break;
                        case 3:
                            fragmentResult = UnlimitedIconFragment.newInstance(true);
                            break;
                    }
                }else if(ValuesAppendix.EXPERIENCES_AVAILABLE){

                    String experience = "";
                    switch(position){

                        case 1:
                            experience = "VIP";
                            break;
                        case 2:
                            experience = "ScreenX";
                            break;
                        case 3:
                            experience = "4DX";
                            break;
                        case 4:
                            experience = "IMAX";
                            break;
                    }

                    // Every experience page is a now-booking film list; the URL joins BASE_URL and
                    // the experience name lowercased with spaces removed, so position 2 gives
                    // BASE_URL followed by /screenx.
                    fragmentResult = FilmsIconFragment.newInstance(MovieSQLHandler.MenuType.now_booking,
                            experience, "", experience, String.format("%s/%s", ValuesAppendix.BASE_URL, experience.toLowerCase().replace(" ","")), true, true, null);
                }

                break;
        }

        if(fragmentResult != null){
            fragmentResult.SetParentInterface(mainInterfaceWeak);
        }
        return fragmentResult;
    }

    /**
     * With country selection and user base but no unlimited, the count is 3 + 0 = 3, so getItem is
     * never asked for position 3.
     */
    @Override
    public int getCount() {
        // Country selection with user base and unlimited gives 3 + 1 = 4 pages, and without user
        // base 2 + 1 = 3. Experiences give 5: home plus four experiences. Otherwise there is only
        // the home page.
        return
                ValuesAppendix.COUNTRY_SELECTION_AVAILABLE ? (ValuesAppendix.USER_BASE_AVAILABLE? 3 : 2) + (ValuesAppendix.UNLIMITED_AVAILABLE?1:0)
                        : ValuesAppendix.EXPERIENCES_AVAILABLE ? 5 : 1;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base class reuses a fragment the FragmentManager already holds for this position and
        // calls getItem only when there is none, so the registry stores whichever instance is
        // actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        regFragments.put(position, fragment);

        // Called after the put, so the container can already look the page up through
        // getRegFragmentAtPos.
        transitionsCallback.loadedFragmentIntoMemory(position);

        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Dropped before the base class detaches it, so getRegFragmentAtPos returns null for pages
        // the pager no longer holds.
        regFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    Fragment getRegFragmentAtPos(int position){
        return regFragments.get(position);
    }

    /**
     * Callback the container implements to learn which position has just been attached.
     */
    interface ViewPagerAdapterStateChangedInterface{
        void loadedFragmentIntoMemory(int position);
    }
}
