/*
 * Builds the home screen from a layout and sends its user events to a HomeIconViewInputListener,
 * while the controller pushes adapters and positions back in through the
 * HomepageViewReceiveActions methods. The constructor inflates the root, then wires the tabs, the
 * horizontal movie list, the two buttons and the hero pager, so every later call can use the
 * fields found there. Tab selections, list scroll-state changes, button clicks and hero page
 * scrolls each go straight to the listener. When the locale code is "he", the whole root is
 * mirrored.
 */
package com.jalnolor.app.mvc.views.home_icon;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.home_icon.HomepageViewReceiveActions;
import com.jalnolor.app.mvc.controllers.home_icon.heroslider.HeroSliderViewAdapter;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;
import com.google.android.material.tabs.TabLayout;

import mehdi.sakout.fancybuttons.FancyButton;

public class HomeIconView implements HomepageViewReceiveActions,
                                           TabLayout.OnTabSelectedListener,
                                           ViewPager.OnPageChangeListener,
                                           View.OnClickListener {
    private final HomeIconViewInputListener inputEventsCallback;

    private final View frag;
    private RecyclerView moviesRecyclerView;
    private ViewPager heroViewPager;

    public HomeIconView(LayoutInflater inflater, ViewGroup container, HomeIconViewInputListener inputListener, MovieSQLHandler.MenuType menuType) {
        frag = inflater.inflate(R.layout.homepage_welcome_try, container, false);
        inputEventsCallback = inputListener;

        setUpTabs(menuType);
        setMoviesUI();
        setMainButtons();
        setHeroUI();
        // A 180-degree Y rotation mirrors the root and everything drawn inside it, flipping the
        // layout right to left.
        if(ValuesAppendix.LAN_LOCALE_CODE.equals("he")){
            frag.setRotationY(180);
        }
    }

    @Override
    public View getRootView() {
        return frag;
    }

    private void setUpTabs(MovieSQLHandler.MenuType selected) {
        Resources resources = getRootView().getResources();

        final TabLayout tabLayout = frag.findViewById(R.id.films_type_tabs);
        // Selecting the given tab here happens before the listener is added, so this selection is
        // never reported by TabLayout itself.
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.homepage_now_booking)), selected == MovieSQLHandler.MenuType.now_booking);
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.homepage_coming_soon)), selected == MovieSQLHandler.MenuType.coming_soon);

        tabLayout.addOnTabSelectedListener(this);

        // Because the initial selection was never reported, the tab at the selected position is
        // handed to the listener by hand after 500 ms; new Handler() posts to the looper of the
        // thread running the constructor. If menuType matched neither tab, neither was added as
        // selected.
        new Handler().postDelayed(() -> onTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition())), 500);
    }

    @Override
    public void ToggleTabLayout(boolean visible) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        inputEventsCallback.onTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void setMoviesUI(){
        moviesRecyclerView = frag.findViewById(R.id.movies_recycler);
        // The list's own size does not depend on its adapter's contents, so item changes need not
        // trigger a relayout of the RecyclerView itself.
        moviesRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager  = new LinearLayoutManager(frag.getContext(), LinearLayoutManager.HORIZONTAL, false);
        moviesRecyclerView.setLayoutManager(layoutManager);

        moviesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Each scroll-state change, such as drag start, settle or stop, notifies the
                // listener, without passing the state.
                inputEventsCallback.onRecyclerViewScroll();
            }
        });
    }

    private void setMainButtons(){
        // Both buttons share this view as their click listener, so onClick passes the clicked view
        // on for the listener to tell them apart.
        FancyButton daily = frag.findViewById(R.id.daily_button),
                whatsNow = frag.findViewById(R.id.whats_now_button);

        daily.setOnClickListener(this);
        whatsNow.setOnClickListener(this);
    }

    private void setHeroUI(){
        heroViewPager = frag.findViewById(R.id.hero_slider);

        heroViewPager.addOnPageChangeListener(this);
    }

    /**
     * The list shows nothing until the controller supplies an adapter here.
     */
    @Override
    public void ConnectAdapterToRecycler(RecyclerView.Adapter recyclerAdapter){
        moviesRecyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    public void setHeroRecyclerAdapter(HeroSliderViewAdapter adapter) {
        heroViewPager.setAdapter(adapter);
    }

    @Override
    public int getHeroCurrentItem(){
        return heroViewPager.getCurrentItem();
    }

    @Override
    public void setHeroCurrentItem(int index){
        heroViewPager.setCurrentItem(index);
    }

    @Override
    public View getRecyclerView(){
        return moviesRecyclerView;
    }

    @Override
    public void scrollRecyclerToTop() {
        // Jumps to the first item without animating.
        moviesRecyclerView.scrollToPosition(0);
    }

    @Override
    public void setSelectedTabIndex(int position) {

    }

    @Override
    public void onClick(View v) {
        // Every registered click, from either main button, lands here.
        inputEventsCallback.onNestedSubViewClick(v);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager calls this many times during one drag or animated page change, so
        // HeroIsScrolling fires repeatedly, not once per page.
        inputEventsCallback.HeroIsScrolling();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
