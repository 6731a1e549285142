/*
 * Supplies a one-row section for a sectioned RecyclerView adapter that shows a cinema name on a
 * button layout. The section itself is the click listener handed to the view holder, so a tap
 * reaches onClick here and is then reported to the listener.
 */
package com.jalnolor.app.mvc.controllers.book_by_time.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.book_by_time.cells.CinemaButtonCellView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;

public class CinemaButtonCellSection extends StatelessSection implements View.OnClickListener {

    public interface EventListener {
        void onCinemaButtonTapped();
    }

    private String cinemaName;
    /**
     * Held weakly so the section does not keep the listener alive; once the listener is collected,
     * taps are dropped without notice.
     */
    private WeakReference<EventListener> weakListener;

    public CinemaButtonCellSection(String theCinemaName, EventListener theListener) {
        super(R.layout.whats_now_cinema_button);
        cinemaName = theCinemaName;
        weakListener = new WeakReference<EventListener>(theListener);
    }

    @Override
    public int getContentItemsTotal() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new CinemaButtonCellView(view, this);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        CinemaButtonCellView cinemaButtonView = (CinemaButtonCellView) holder;
        // Runs on every bind, because the section has only one row and its name never changes
        // after construction.
        cinemaButtonView.setCinemaLabel(cinemaName);
    }

    @Override
    public void onClick(View v) {
        EventListener theListener = weakListener.get();
        if (theListener != null) {
            theListener.onCinemaButtonTapped();
        }
    }
}
