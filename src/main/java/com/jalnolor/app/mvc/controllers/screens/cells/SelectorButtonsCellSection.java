/*
 * Supplies the single header row holding the date and cinema selector buttons of a screenings
 * list. It binds the cinema name, the preformatted date text and two flags that tell the view
 * which selectors are available. The section also acts as click listener for the row's buttons,
 * and onClick routes each tap by view id to a listener held weakly, so the section never keeps the
 * screen alive.
 */
package com.jalnolor.app.mvc.controllers.screens.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.screens.ScreensTypeAdapterEventsListener;
import com.jalnolor.app.mvc.views.book_by_date.cells.SelectorButtonsCellView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;

public class SelectorButtonsCellSection extends StatelessSection implements View.OnClickListener {
    //region Constructor
    public SelectorButtonsCellSection(String cinemaName,
                                      String dateInFormat,
                                      boolean isCinemaSelectionAvailable,
                                      boolean isDateSelectionAvailable,
                                      ScreensTypeAdapterEventsListener listener) {
        //Setting cell layout
        super(R.layout.daily_main_selector_item);

        this.cinemaName = cinemaName;
        this.dateInFormat = dateInFormat;
        this.isCinemaSelectionAvailable = isCinemaSelectionAvailable;
        this.isDateSelectionAvailable = isDateSelectionAvailable;

        // Once the listener has been collected, onClick does nothing.
        this.weakListener = new WeakReference<>(listener);
    }
    //endregion

    //region Fields
    private final String cinemaName;
    private final String dateInFormat;
    private final boolean isCinemaSelectionAvailable;
    private final boolean isDateSelectionAvailable;
    private WeakReference<ScreensTypeAdapterEventsListener> weakListener;

    //endregion

    //region Cell data
    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // Passes itself as the click listener, so button taps come back to onClick.
        return new SelectorButtonsCellView(view, this);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectorButtonsCellView cellView = (SelectorButtonsCellView) holder;

        // All four values are final, so every rebind shows the values fixed at construction.
        cellView.bind(cinemaName, dateInFormat, isCinemaSelectionAvailable, isDateSelectionAvailable);
    }

    @Override
    public int getContentItemsTotal() {
        // The section always has exactly one content row.
        return 1;
    }
    //endregion


    //region Click actions
    @Override
    public void onClick(View v) {
        ScreensTypeAdapterEventsListener listener = weakListener.get();
        if (listener != null) {
            // Only the two selector ids lead to an action; clicks from any other view are ignored.
            switch (v.getId()) {
                case R.id.date_selector_button:
                    listener.openDateSelectionDialog();
                    break;
                case R.id.cinema_selector_button:
                    listener.cinemaSelectionButtonTapped();
                    break;
            }
        }
    }
    //endregion
}
