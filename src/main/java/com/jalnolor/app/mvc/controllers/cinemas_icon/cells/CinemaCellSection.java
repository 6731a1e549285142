/*
 * Supplies a one-row sectioned RecyclerView section for one cinema, showing its name, its distance
 * text and its favorite state. The section is the click listener handed to the view holder. Taps
 * on the favorite button flip the cinema's favorite flag in place and report it. Taps anywhere
 * else report the cinema as selected. Both reports go through a weakly held listener and are
 * skipped once it has been collected.
 */
package com.jalnolor.app.mvc.controllers.cinemas_icon.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.views.cinemas_icon.cells.CinemaCellView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;

public class CinemaCellSection extends StatelessSection implements View.OnClickListener {

    public interface EventsListener {
        void cinemaItemClicked(Cinema cinema);
        /**
         * favorite receives the new favorite value, 1 or 0.
         */
        void toggleFavoriteInAdapterList(Cinema cinema, int favorite);
    }

    private Cinema cinema;
    private boolean isLocationAvailable;
    private String distanceFromCinemaInFormat;
    private WeakReference<EventsListener> weakListener;

    public CinemaCellSection(Cinema theCinema, boolean isLocationAvailable,
                             String distanceFromCinemaInFormat, EventsListener theListener) {
        super(R.layout.cinema_item_try);
        cinema = theCinema;
        this.isLocationAvailable = isLocationAvailable;
        this.distanceFromCinemaInFormat = distanceFromCinemaInFormat;
        weakListener = new WeakReference<EventsListener>(theListener);
    }

    @Override
    public int getContentItemsTotal() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new CinemaCellView(view, this);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        CinemaCellView cinemaCellView = (CinemaCellView)holder;
        // Both favorite fields are ints, so only the value 1 counts as set here.
        cinemaCellView.bind(cinema.name, this.isLocationAvailable,
                this.distanceFromCinemaInFormat,cinema.isUserFavorite ==1 , cinema.favorite ==1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.favorite_button) {
            EventsListener theListener = weakListener.get();
            if (theListener != null) {
                theListener.cinemaItemClicked(cinema);
            }
        } else if (cinema.isUserFavorite == 0) {
                // Any value other than 1 becomes 1, so 1 gives 0 and 0 gives 1. The shared Cinema
                // object is changed before the listener is told.
                cinema.favorite = (cinema.favorite == 1 ? 0 : 1);
                EventsListener theListener = weakListener.get();
                if (theListener != null) {
                    theListener.toggleFavoriteInAdapterList(cinema, cinema.favorite);
                }
        }
    }
}
