/*
 * Builds the films screen: a recycler of movies, three sorting tabs and an optional more-info
 * button, each forwarding user input to a SectionedControllerInputListener. The receiver must be
 * stored before the recycler and tabs are set up, because both attach listeners that call it. The
 * controller then connects an adapter, switches between grid and list layouts, enables or greys
 * out the tabs, and changes the selected tab without that change coming back to it as a tab event.
 */
package com.jalnolor.app.mvc.views.films_icon;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.films_icon.FilmsIconViewMethods;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.info_type_model.FilmsIconModel;
import com.jalnolor.app.mvc.views.base.tab_shared.SectionedControllerInputListener;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mehdi.sakout.fancybuttons.FancyButton;

public class FilmsIconView implements FilmsIconViewMethods, View.OnClickListener, TabLayout.OnTabSelectedListener {
    private RecyclerView moviesRecycler;
    private View frag;
    private TabLayout sortingTabs;
    private SlidingUpPanelLayout slidingLayout;
    private final SectionedControllerInputListener viewInputEventsReceiver;


    public FilmsIconView(LayoutInflater inflater, ViewGroup container, boolean showInfoButton, FilmsIconModel.SubMenuState submenuState,
                         SectionedControllerInputListener submenuListener, boolean allowToFlip) {
        this.frag = inflater.inflate(R.layout.info_type_icon, container, false);
        if (!showInfoButton){
            // The button and its red line are hidden together.
            this.frag.findViewById(R.id.more_info_button).setVisibility(View.GONE);
            this.frag.findViewById(R.id.red_line).setVisibility(View.GONE);
        }

        // Assigned before setUpMoviesRecycler and setUpTabs, whose listeners call it.
        this.viewInputEventsReceiver = submenuListener;
        setUpMoviesRecycler();
        setUpTabs(submenuState);
        // The mirroring for "he" applies only when the caller passes allowToFlip.
        if (allowToFlip && ValuesAppendix.LAN_LOCALE_CODE.equals("he")) this.frag.setRotationY(180);
    }


    @Override
    public View getRootView() {
        return this.frag;
    }


    // view setup
    private void setUpMoviesRecycler() {
        this.moviesRecycler = frag.findViewById(R.id.cinemas_recycler);
        // Clears any padding from the layout so items reach the edges.
        this.moviesRecycler.setPadding(0, 0, 0, 0);
        // Starts in the three-column grid.
        this.ChangeRecyclerLayoutManager(0);
        this.moviesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires on each scroll state change, such as the start of a drag, settling and
                // becoming idle, not for every scrolled pixel.
                viewInputEventsReceiver.onRecyclerViewScroll();
            }
        });
    }

    private void setUpTabs(FilmsIconModel.SubMenuState submenuState) {
        Resources resources = this.frag.getResources();
        this.sortingTabs = this.frag.findViewById(R.id.cinema_type_tabs);
        this.sortingTabs.addTab(this.sortingTabs.newTab().setText(resources.getString(R.string.movie_sorting_top)));
        this.sortingTabs.addTab(this.sortingTabs.newTab().setText(resources.getString(R.string.movie_sorting_release)));
        this.sortingTabs.addTab(this.sortingTabs.newTab().setText(resources.getString(R.string.movie_sorting_az)));
        this.sortingTabs.setOnTabSelectedListener(this);
        // The listener is attached first, so choosing the starting tab reaches the receiver
        // through onTabSelected, unless that tab is already selected: the first tab added is
        // selected automatically, so position 0 counts as a reselection and is ignored.
        this.sortingTabs.getTabAt(submenuState.position).select();
    }

    @Override
    public void onClick(View view) {
        this.viewInputEventsReceiver.onNestedSubViewClick(view);
    }


    @Override
    public void ConnectAdapterToRecycler(RecyclerView.Adapter mainAdapter) {
        moviesRecycler.setAdapter(mainAdapter);
    }

    @Override
    public void setMoreInformationLabel(String labelString) {
        FancyButton infoButton = this.frag.findViewById(R.id.more_info_button);
        infoButton.setText(labelString);
        // Clicks go to onClick, which passes the button view on to the receiver.
        infoButton.setOnClickListener(this);
    }

    @Override
    public void ChangeRecyclerLayoutManager(int wantedType) {
        // 0 selects the grid layout, anything else a vertical list
        if (wantedType == 0) {
            // Three columns, vertical, not reversed.
            moviesRecycler.setLayoutManager(new GridLayoutManager(this.frag.getContext(), 3, RecyclerView.VERTICAL, false));
        } else {
            moviesRecycler.setLayoutManager(new LinearLayoutManager(this.frag.getContext(), RecyclerView.VERTICAL, false));
        }
    }

    @Override
    public void scrollRecyclerToTop() {
        moviesRecycler.scrollToPosition(0);
    }

    @Override
    public void ToggleTabLayout(boolean active) {
        // The TabLayout's first child is the strip holding the tab views; each tab view's
        // clickability is set too, so taps on single tabs are blocked or restored along with the
        // strip.
        LinearLayout root = (LinearLayout) sortingTabs.getChildAt(0);
        root.setEnabled(active);
        for(int index = 0; index < root.getChildCount(); index++){
            root.getChildAt(index).setClickable(active);
        }

        int redColor =ContextCompat.getColor(this.frag.getContext(), R.color.red_line_color);
        int whiteColor =ContextCompat.getColor(this.frag.getContext(), R.color.white);
        int greyColor =ContextCompat.getColor(this.frag.getContext(), R.color.button_disabled);
        // Active tabs show white text, red for the selected one, and a red indicator; inactive
        // ones use grey for both text states and the indicator, so the selection is no longer
        // shown.
        if (active){
            this.sortingTabs.setTabTextColors(whiteColor, redColor);
            this.sortingTabs.setSelectedTabIndicatorColor(redColor);
        } else {
            this.sortingTabs.setTabTextColors(greyColor, greyColor);
            this.sortingTabs.setSelectedTabIndicatorColor(greyColor);
        }
    }

    @Override
    public void setSelectedTabIndex(int wantedTab) {
        //select without notifying the listener:
        this.sortingTabs.setOnTabSelectedListener(null);
        TabLayout.Tab wantedTabObject = this.sortingTabs.getTabAt(wantedTab);
        // getTabAt returns null for an index outside 0 to 2, and the selection then stays as it
        // was.
        if (wantedTabObject != null) wantedTabObject.select();
        // Re-attached afterwards so later taps are forwarded again.
        this.sortingTabs.setOnTabSelectedListener(this);
    }




    // tab listeners
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only new selections are forwarded; unselect and reselect events are ignored.
        this.viewInputEventsReceiver.onTabSelected(tab);
    }
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
}
