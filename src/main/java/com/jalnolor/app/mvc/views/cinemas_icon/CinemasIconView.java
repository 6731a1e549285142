/*
 * Builds the root view of a cinema list screen and relays user input to a
 * SectionedControllerInputListener. Through SectionedViewReceiveActions the controller drives the
 * view: it attaches the list adapter, scrolls to the top, enables tabs and selects a tab. The
 * constructor inflates one of two layouts by page type. It then wires a vertical list, whose
 * scroll-state changes go to the receiver, and a tab row with one tab per SubMenuState, whose
 * selections also go to the receiver. For a movie page, the nested MovieViews fills a movie header
 * and, once the row is measured, packs attribute icons into at most two rows, shrinking them when
 * they don't fit.
 */
package com.jalnolor.app.mvc.views.cinemas_icon;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.tab_shared.SectionedViewReceiveActions;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.model.global.data_types.Full;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.info_type_model.CinemasIconModel;
import com.jalnolor.app.mvc.views.base.tab_shared.SectionedControllerInputListener;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CinemasIconView implements
        SectionedViewReceiveActions,
        View.OnClickListener,
        TabLayout.OnTabSelectedListener {

    //region Instance fields
    private final View frag;
    public boolean isSmallWidth=false;
    private final SectionedControllerInputListener viewInputEventsReceiver;
    private RecyclerView cinemasRecycler;
    private TabLayout cinemaTabs;
    //endregion

    //region Constructor
    public CinemasIconView(LayoutInflater inflater,
                           ViewGroup container,
                           SectionedControllerInputListener viewInputEventsReceiver,
                           final CinemasIconFragment.PageType pageType,
                           final Movie currentMovie,
                           final List<String> attributeArray,
                           CinemasIconModel.SubMenuState selectedEnum,
                           final boolean toToggle) {

        // Every page type other than MOV uses the plain cinema layout with the more-info button
        // and red line hidden. MOV uses a layout with a movie header that MovieViews fills.
        switch (pageType) {
            default:
                frag = inflater.inflate(R.layout.info_type_icon, container, false);
                frag.findViewById(R.id.more_info_button).setVisibility(View.GONE);
                frag.findViewById(R.id.red_line).setVisibility(View.GONE);
                break;
            case MOV:
                frag = inflater.inflate(R.layout.by_cinema_with_movie, container, false);
                // The MovieViews instance is not kept in a field. It registers itself as a global
                // layout listener in its constructor and stays referenced that way until it
                // removes itself. This view is its click listener, so header taps reach onClick.
                new MovieViews(frag,
                        container.getResources(),
                        currentMovie,
                        attributeArray,
                        this);
                break;

        }
        // The receiver is assigned before setUpTabs because selecting the starting tab there can
        // call onTabSelected, which forwards to it.
        this.viewInputEventsReceiver = viewInputEventsReceiver;
        setUpCinemasRecycler();
        setUpTabs(selectedEnum);

        // Mirrors the whole view horizontally for the Hebrew locale, but only when the caller asks
        // for it through toToggle.
        if (toToggle && ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
            frag.setRotationY(180.0f);
        }
    }
    //endregion

    //region Subclasses
    private static class MovieViews implements ViewTreeObserver.OnGlobalLayoutListener {

        //region Instance fields
        public final Movie movie;
        private final ImageView thumbnailImage;
        final ImageView certificationImage;
        final TrailerImageView trailerButton;
        final TextView shortSynopsis;
        final TextView readMoreButton;
        final TextView runningText;
        final TextView releaseText;
        final TextView showingInText;
        final LinearLayout attributesHolder;
        final TableRow firstRow, secondRow;
        final List<String> attributesArray;
        /**
         * isSmallWidth and shrinkFactor persist across reruns of onGlobalLayout. Each second-row
         * overflow sets isSmallWidth and lowers shrinkFactor by 0.1, so icons get 90%, then 80% of
         * the row height, and so on.
         */
        private boolean isSmallWidth = false;
        private double shrinkFactor = 1;
        //endregion

        //region Constructor
        @SuppressLint("SetTextI18n")
        MovieViews(final View frag,
                   final Resources resources,
                   final Movie movie,
                   final List<String> attributeArray,
                   final View.OnClickListener clickListener) {
            this.movie = movie;
            this.attributesArray = attributeArray;

            thumbnailImage = frag.findViewById(R.id.movie_thumbnail);
            certificationImage = frag.findViewById(R.id.certification_icon);
            trailerButton = frag.findViewById(R.id.movie_trailer_button);
            shortSynopsis = frag.findViewById(R.id.short_synopsis);
            readMoreButton = frag.findViewById(R.id.read_more_button);
            runningText = frag.findViewById(R.id.running_text);
            releaseText = frag.findViewById(R.id.release_text);

            // Thumbnail image setup
            String imgUrl = NetworkAppendix.getImageUrl(movie.code);
            // The poster loads asynchronously by movie code, showing a placeholder until it
            // arrives; fit() sizes the image to the ImageView.
            Picasso.with(frag.getContext()).load(imgUrl)
                    .placeholder(R.drawable.loading_poster_thumbnail)
                    .fit()
                    .into(thumbnailImage);

            // Full movie instance setup
            final Full fullMovie = movie.getFullInstance();
            // Without full movie details, the header falls back to a more-info prompt, a running
            // time of 0, and no trailer or certification icon.
            if (fullMovie != null) {
                shortSynopsis.setText(fullMovie.synopsisStr);
                releaseText.setText(movie.releaseDateInFormat);
                runningText.setText(resources.getString(R.string.movie_running_time_format, "" + fullMovie.duration));
                shortSynopsis.setOnClickListener(clickListener);
                readMoreButton.setOnClickListener(clickListener);
                // The trailer button is hidden when the URL is empty or the literal text "null";
                // otherwise its taps go to the shared click listener.
                if (fullMovie.trailerUrl.equals("") || fullMovie.trailerUrl.equals("null")) {
                    trailerButton.setVisibility(View.GONE);
                } else {
                    trailerButton.setOnClickListener(clickListener);
                }

                // Icon image setup
                certificationImage.setImageResource(
                        frag.getResources().getIdentifier(
                                ValuesAppendix.GetClassificationRating(
                                        movie.getFullInstance().certificationCode), "drawable",
                                frag.getContext().getPackageName()
                        )
                );
            } else {
                trailerButton.setVisibility(View.GONE);
                shortSynopsis.setText(resources.getString(R.string.movie_button_more_info));
                runningText.setText(resources.getString(R.string.movie_running_time_format, "0"));
                certificationImage.setVisibility(View.INVISIBLE);
            }

            // Attributes
            showingInText = frag.findViewById(R.id.attr_showing_label);
            attributesHolder = frag.findViewById(R.id.attr_recycler);
            firstRow = frag.findViewById(R.id.attribute_first_row);
            secondRow = frag.findViewById(R.id.attribute_second_row);
            // For Hebrew, both attribute rows align right and the holder gets a top margin of 10,
            // which setMargins takes as pixels.
            if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
                ((RelativeLayout.LayoutParams)attributesHolder.getLayoutParams()).setMargins(0, 10, 0,0);
                firstRow.setGravity(Gravity.RIGHT);
                secondRow.setGravity(Gravity.RIGHT);
            }

            // Placing icons needs firstRow's measured width and height, which exist only after
            // layout, so the work waits for onGlobalLayout.
            firstRow.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        //endregion

        //region Tree observer
        @Override
        public void onGlobalLayout() {
            LayoutInflater inflater = LayoutInflater.from(firstRow.getContext());
            int iconSpacing = (int) firstRow.getResources().getDimension(R.dimen.showing_in_spacing);
            // Row width decides where to wrap and row height sets each icon's height. With
            // shrinking active the height is scaled: a 40-pixel row with shrinkFactor 0.9 gives
            // 36-pixel icons.
            int maxWidth = firstRow.getMeasuredWidth();
            int maxHeight = firstRow.getMeasuredHeight();
            if (isSmallWidth) maxHeight*=shrinkFactor;

            int widthSoFar = 0;
            boolean isFirstRow = true, isFirstAttr = true;

            for (int x = 0; x < attributesArray.size(); x++) {
                // Names become drawable names by lower-casing and removing spaces, so "Sub Title"
                // looks up attr_subtitle. A name with no matching drawable leaves the image empty,
                // and the check below skips it.
                String name = attributesArray.get(x).toLowerCase().replace(" ", "");
                ImageView newImg = (ImageView) inflater.inflate(R.layout.attr_item, firstRow, false);
                newImg.setImageResource(
                        firstRow.getResources().getIdentifier(String.format("attr_%s", name), "drawable",
                                firstRow.getContext().getPackageName()));

                if (newImg != null && newImg.getDrawable() != null) {
                    int curHeight = newImg.getDrawable().getIntrinsicHeight();
                    // Icons keep their aspect ratio: width is the row height times intrinsic width
                    // over intrinsic height, so an 80x40 drawable in a 36-pixel row is 72 pixels
                    // wide.
                    float factor = (float)newImg.getDrawable().getIntrinsicWidth() / curHeight;
                    final TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) (newImg.getLayoutParams());

                    if (x > 0) {
                        layoutParams.setMarginStart(iconSpacing);
                        widthSoFar += iconSpacing;
                    }

                    int currWidth = (int)(factor * maxHeight);
                    // Overflowing the first row moves the rest to the second row
                    if (widthSoFar + currWidth >= (maxWidth - 20) && isFirstRow) {
                        isFirstRow = false;
                        widthSoFar = 0;
                    }

                    widthSoFar+=currWidth;

                    if (isFirstRow) {
                        layoutParams.width = currWidth;
                        layoutParams.height = maxHeight;
                        firstRow.addView(newImg);
                    } else {
                        // The first icon in the second row drops the start margin set above so
                        // that row begins flush.
                        if (isFirstAttr) {
                            layoutParams.setMarginStart(0);
                            isFirstAttr = false;
                        }
                        // Second row overflows too: shrink icons and lay out again
                        if (widthSoFar >= maxWidth) {
                            isSmallWidth = true;
                            shrinkFactor-=0.1;
                            clearAttributeRows();
                            onGlobalLayout();
                            return;
                        }

                        layoutParams.width = currWidth;
                        layoutParams.height = maxHeight;
                        secondRow.addView(newImg);
                    }

                    newImg.setLayoutParams(layoutParams);
                }
            }

            showingInText.setY(attributesHolder.getY());

            // Removing the listener stops later layout passes from adding the icons again.
            firstRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        private void clearAttributeRows() {
            // Empties both rows before a rerun so no icon appears twice.
            if (firstRow != null && firstRow.getChildCount() > 0) firstRow.removeAllViews();
            if (secondRow != null && secondRow.getChildCount() > 0) secondRow.removeAllViews();
        }
        //endregion
    }
    //endregion

    //region Setup
    private void setUpCinemasRecycler() {
        cinemasRecycler = frag.findViewById(R.id.cinemas_recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(frag.getContext(), LinearLayoutManager.VERTICAL, false);
        cinemasRecycler.setLayoutManager(mLayoutManager);

        // Every scroll-state change is forwarded to the receiver, not just the start of a scroll,
        // and no details are passed.
        cinemasRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                CinemasIconView.this.viewInputEventsReceiver.onRecyclerViewScroll();
            }
        });
    }

    private void setUpTabs(CinemasIconModel.SubMenuState selectedEnum) {
        cinemaTabs = frag.findViewById(R.id.cinema_type_tabs);
        // Tabs follow SubMenuState declaration order, so selectedEnum.position must be that
        // state's index in values(); an index outside the tabs selects nothing.
        for (CinemasIconModel.SubMenuState cType : CinemasIconModel.SubMenuState.values()) {
            cinemaTabs.addTab(cinemaTabs.newTab().setText(cType.getLocalizedString(getRootView().getResources())));
        }

        // The listener is attached after the tabs are added, so the first tab's automatic
        // selection is not reported. If the starting tab is already selected, TabLayout reports a
        // reselection, which is ignored.
        cinemaTabs.setOnTabSelectedListener(this);
        TabLayout.Tab selectedTab = cinemaTabs.getTabAt(selectedEnum.position);
        if (selectedTab != null) {
            selectedTab.select();
        }
    }
    //endregion

    //region Input event receivers
    @Override
    public void onClick(View sender) {
        // Header taps on the synopsis, read-more and trailer views all arrive here and are passed
        // on with the tapped view so the receiver can tell them apart.
        viewInputEventsReceiver.onNestedSubViewClick(sender);
    }
    //endregion

    //region Layout update handlers
    @Override
    public void ConnectAdapterToRecycler(RecyclerView.Adapter adapter) {
        cinemasRecycler.setAdapter(adapter);
    }

    @Override
    public void scrollRecyclerToTop() {
        cinemasRecycler.scrollToPosition(0);
    }

    @Override
    public void ToggleTabLayout(boolean enable) {
        // Toggle tab clickability
        LinearLayout tabStrip = (LinearLayout)cinemaTabs.getChildAt(0);
        tabStrip.setEnabled(enable);
        for (int x = 0; x < tabStrip.getChildCount(); x++) {
            tabStrip.getChildAt(x).setClickable(enable);
        }

        int activeColor = ContextCompat.getColor(frag.getContext(), R.color.red_line_color);
        int defColor = ContextCompat.getColor(frag.getContext(), R.color.white);
        int disabledColor = ContextCompat.getColor(frag.getContext(), R.color.button_disabled);

        // Enabled tabs use white text with the red-line colour for the selected tab and indicator,
        // while disabled tabs use the disabled colour for both.
        if (enable) {
            cinemaTabs.setTabTextColors(defColor, activeColor);
            cinemaTabs.setSelectedTabIndicatorColor(activeColor);
        } else {
            cinemaTabs.setTabTextColors(disabledColor, disabledColor);
            cinemaTabs.setSelectedTabIndicatorColor(disabledColor);
        }
    }

    @Override
    public void setSelectedTabIndex(int index) {
        // Prevent this action from dispatching an input event
        cinemaTabs.setOnTabSelectedListener(null);
        TabLayout.Tab selectedTab = cinemaTabs.getTabAt(index);
        if (selectedTab != null) {
            selectedTab.select();
        }
        cinemaTabs.setOnTabSelectedListener(this);
    }
    //endregion

    //region Query methods
    @Override
    public View getRootView() {
        return frag;
    }
    //endregion

    //region Tab listener callbacks
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewInputEventsReceiver.onTabSelected(tab);
    }
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
    //endregion
}
