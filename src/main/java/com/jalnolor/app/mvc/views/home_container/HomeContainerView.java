/*
 * Builds the home screen: a pager of pages and a tab strip whose tabs carry custom icon-and-title
 * views, kept in step with each other. A controller inflates the view and then calls
 * ConnectAdapterToViewPager, which sets the adapter and only then builds the tabs, because the tab
 * strip takes its tabs from the adapter. Page changes, whether from swiping, tab taps or setPage,
 * reach the controller through onPageSelected, and tab selection recolours the custom views red or
 * white. Which tabs get icons depends on the feature flags and the locale code in ValuesAppendix.
 */
package com.jalnolor.app.mvc.views.home_container;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerPagerAdapter;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerViewReceiveActions;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.home_container.appendix.HomeViewPager;
import com.google.android.material.tabs.TabLayout;

/**
 * This is the Home container Adapter view. Handles Tab Adapter and Pager Adapter All together
 */

public class HomeContainerView implements HomeContainerViewReceiveActions, ViewPager.OnPageChangeListener {

    private final View frag;
    private final HomeViewPager pager;
    private final HomeContainerInputListener viewInputEventsReceiver;
    /**
     * Not final because it stays null until setTabLayout runs, and setIconFirstState relies on it
     * being set.
     */
    private TabLayout tabs;

    public HomeContainerView(LayoutInflater inflater, ViewGroup container, HomeContainerInputListener viewInputEventsReceiver) {
        frag = inflater.inflate(R.layout.home_container_main, container, false);
        this.pager = frag.findViewById(R.id.main_viewpager);
        // For the "he" locale code the whole pager is mirrored on its vertical axis, and
        // setIconFirstState also hides the titles of the later tabs for that locale.
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he"))
            this.pager.setRotationY(180f);
        this.viewInputEventsReceiver = viewInputEventsReceiver;
        pager.addOnPageChangeListener(this);
    }

    @Override
    public View getRootView() {
        return frag;
    }

    @Override
    public void ConnectAdapterToViewPager(HomeContainerPagerAdapter pagerAdapter) {
        pager.setAdapter(pagerAdapter);
        // Must follow setAdapter: setupWithViewPager creates one tab per adapter page, and the
        // icons are attached to those tabs by position.
        setTabLayout();
    }

    public void setPage(int page) {
        pager.setCurrentItem(page);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        viewInputEventsReceiver.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setTabLayout() {
        tabs = frag.findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        // A zero height hides the underline indicator, so selection is shown by colour instead.
        tabs.setSelectedTabIndicatorHeight(0);

        setInitialIcons();

        // Reselecting a tab reapplies the selected colours, and tapping a tab moves the pager to
        // that tab's position.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                          @Override
                                          public void onTabSelected(TabLayout.Tab tab) {
                                              setTabColorState(tab.getCustomView(), true);
                                              pager.setCurrentItem(tab.getPosition());
                                          }

                                          @Override
                                          public void onTabUnselected(TabLayout.Tab tab) {
                                              setTabColorState(tab.getCustomView(), false);
                                          }

                                          @Override
                                          public void onTabReselected(TabLayout.Tab tab) {
                                              setTabColorState(tab.getCustomView(), true);
                                          }

                                          // Expects the tab's custom view built in
                                          // setIconFirstState, which holds tab_icon and tab_title.
                                          private void setTabColorState(View tabSet, boolean markSelected) {
                                              ImageView icon = tabSet.findViewById(R.id.tab_icon);
                                              TextView titleTab = tabSet.findViewById(R.id.tab_title);

                                              if (markSelected) {
                                                  int color = ContextCompat.getColor(frag.getContext(), R.color.red_line_color);
                                                  titleTab.setTextColor(color);
                                                  // MULTIPLY tints the icon's drawable with the red
                                                  // colour; clearColorFilter in the other branch
                                                  // brings back the drawable's own colours.
                                                  icon.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                              } else {
                                                  titleTab.setTextColor(ContextCompat.getColor(frag.getContext(), R.color.white));
                                                  icon.getDrawable().clearColorFilter();
                                              }
                                          }
                                      }
        );

    }

    /**
     * The positions must match the adapter's page order. With country selection, tab 1 is always
     * set, then My Jalnolor and Unlimited follow when their flags are on. Otherwise the experience
     * tabs take positions 1 to 4.
     */
    private void setInitialIcons() {
        Resources resources = frag.getResources();
        final String homeTab = resources.getString(R.string.homepage_tab_home);
        setIconFirstState(0, homeTab, R.drawable.menu_white_homepage);
        if (ValuesAppendix.COUNTRY_SELECTION_AVAILABLE) {
            setIconFirstState(1, resources.getString(R.string.homepage_tab_whats_on), R.drawable.menu_white_whatson);
            // Positions depend on the flags. With both flags on, My Jalnolor takes 2 and Unlimited
            // takes 3; with only Unlimited on, Unlimited takes 2.
            if (ValuesAppendix.USER_BASE_AVAILABLE)
                setIconFirstState(2, resources.getString(R.string.homepage_tab_my_jalnolor), R.drawable.menu_white_mycineworld);
            if (ValuesAppendix.UNLIMITED_AVAILABLE)
                setIconFirstState(ValuesAppendix.USER_BASE_AVAILABLE ? 3 : 2, resources.getString(R.string.homepage_tab_unlimited), R.drawable.menu_white_unlimited);
        } else if (ValuesAppendix.EXPERIENCES_AVAILABLE) {
            // All four experience tabs share one title and differ only by icon.
            String exp = resources.getString(R.string.homepage_tab_films);
            setIconFirstState(1, exp, R.drawable.attr_vip);
            setIconFirstState(2, exp, R.drawable.attr_screenx);
            setIconFirstState(3, exp, R.drawable.attr_4dx);
            setIconFirstState(4, exp, R.drawable.attr_imax);
        }
    }

    /**
     * Inflates a fresh tab cell, fills in its title and icon, applies the size tweaks for single
     * icons and the starting selection colour, then attaches the cell to the tab at the given
     * position.
     */
    private void setIconFirstState(int position, String tabName, int imageSrc) {

        LayoutInflater inflater = LayoutInflater.from(frag.getContext());
        View tabSet = inflater.inflate(R.layout.home_container_tab_cell, null);

        TextView titleTab = tabSet.findViewById(R.id.tab_title);
        ImageView icon = tabSet.findViewById(R.id.tab_icon);

        titleTab.setText(tabName);
        icon.setImageResource(imageSrc);
        // The ScreenX icon takes its drawable's own width.
        if (imageSrc == R.drawable.attr_screenx && icon.getDrawable() != null)
            icon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (imageSrc == R.drawable.attr_vip && icon.getDrawable() != null) {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            // The VIP icon is scaled to 80% of the layout height. For example, a height of 50 px
            // becomes 40 px.
            params.height = (int) (params.height * .8);
        }
        // Tab 0 starts selected, so it gets the red title and tint up front; the other tabs are
        // left uncoloured here.
        if (position == 0) {
            int color = ContextCompat.getColor(frag.getContext(), R.color.red_line_color);
            titleTab.setTextColor(color);
            icon.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else if (ValuesAppendix.LAN_LOCALE_CODE.equals("he"))
            titleTab.setVisibility(View.GONE);

        TabLayout.Tab tab = tabs.getTabAt(position);
        // A position past the adapter's page count has no tab, and then the inflated cell is not
        // used.
        if (tab != null)
            tab.setCustomView(tabSet);
    }

    /**
     * Walks the chain of ContextWrapper base contexts, starting from the root view's context,
     * until it reaches an Activity. Returns null if the chain ends without one.
     */
    private Activity getActivity() {
        Context context = getRootView().getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
