/*
 * Builds one day-header page for each entry of the grouped-by-day list and supplies those pages to
 * a view pager. The constructor creates every fragment up front. It gives each fragment its index,
 * that day's timestamp and the total page count, and connects the same callback to all of them.
 * After that, getItem and getCount only read the prepared list.
 */
package com.jalnolor.app.mvc.controllers.screens.screenings_icon.switcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DaySwitcherAdapter extends FragmentPagerAdapter {

    /**
     * A random prefix from 0 to 999 that makes this adapter instance's item ids different from
     * another instance's.
     */
    private final int mPagerId = new Random().nextInt(1000);
    private final List<DaySwitcherFragment> datesFragment = new ArrayList<>();

    public DaySwitcherAdapter(FragmentManager fm, List<DayHolderMoviesGrouped> moviesGroupedByDays,DaySwitcherFragment.DatesSwitcherReceiveActions callbackInterface) {
        super(fm);
        int totalPages = moviesGroupedByDays.size();
        for (int i=0;i<moviesGroupedByDays.size();i++){
            DaySwitcherFragment fragment = new DaySwitcherFragment();
            // The total page count is passed in so each page can decide on its own whether to show
            // previous and next buttons.
            fragment.SetInitialDataByTheAdapter(i,moviesGroupedByDays.get(i).dt,totalPages);
            fragment.ConnectListener(callbackInterface);
            datesFragment.add(fragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return datesFragment.get(position);
    }

    @Override
    public int getCount() {
        return datesFragment.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the prefix times 100 plus the position, so prefix 7 and position 3 give 703.
        return mPagerId * 100 + position;
    }

    // Forces the pager to recreate pages whenever the data set changes
    @Override
    public int getItemPosition(Object object) {
        return DaySwitcherAdapter.POSITION_NONE;
    }
}
