package com.jalnolor.app.mvc.controllers.films_icon.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.views.films_icon.cells.FilmCellView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;

/**
 * Simple class used to control individual sections in the layout
 */

public class FilmCellSection extends StatelessSection implements View.OnClickListener {

    private final Movie film;
    private FilmCellFixedState state;
    private int layoutWidth;
    private int layoutHeight;

    /**
     * Held weakly so the section never keeps the listener alive; once it is collected, taps are
     * dropped.
     */
    private WeakReference<FilmCellSectionListener> weakListener;

    /**
     * Height comes before width here and in the view holder call; swapping them swaps the cell
     * dimensions.
     */
    public FilmCellSection(Movie mFilm, FilmCellFixedState mState, int mLayoutHeight, int mLayoutWidth, FilmCellSectionListener mSectionListener) {

        super(R.layout.movie_item);

        film = mFilm;
        state = mState;
        layoutHeight = mLayoutHeight;
        layoutWidth = mLayoutWidth;
        weakListener = new WeakReference<>(mSectionListener);

    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // The section itself is handed over, and it is also the OnClickListener that reports taps
        // for this film.
        return new FilmCellView(view, this, state, layoutHeight, layoutWidth);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

        FilmCellView itemHolder = (FilmCellView) holder;

        String itemImageUrl = NetworkAppendix.getImageUrl(film.code);

        //Start the download process by calling to the view
        itemHolder.bind(film.movieTitle, itemImageUrl);

    }

    @Override
    public int getContentItemsTotal() {
        // Each section wraps exactly one film, so it always has one item.
        return 1;
    }

    @Override
    public void onClick(View v) {

        //Try to get the item listener and call to it if it exists
        FilmCellSectionListener listener = weakListener.get();

        // Null once the listener has been garbage collected; the tap is then ignored.
        if (listener != null) {

            //Let the list know that the item has been clicked
            listener.onFilmTapped(film);

        }

    }

}
