/*
 * Builds a RecyclerView section whose header shows either a screening time or a film title, with
 * an optional film details row under it. Passing a Screen picks the time layout and
 * ScreenCellView, and omitting it picks the daily film layout and MovieHeaderCellView; later
 * branches check currentScreen to match. Tapping the header flips the expanded flag, which decides
 * whether the details row exists. The details row's trailer and read-more taps come back here and
 * go on to a weakly held listener with the current film.
 */
package com.jalnolor.app.mvc.controllers.base.adapter.cells;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Full;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.base.adapter.cells.FilmDetailsCellView;
import com.jalnolor.app.mvc.views.base.adapter.cells.FilmDetailsCellViewListener;
import com.jalnolor.app.mvc.views.book_by_date.cells.MovieHeaderCellView;
import com.jalnolor.app.mvc.views.book_by_time.cells.ScreenCellView;
import com.common.AttrsType;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MovieHeaderCellSection extends StatelessSection implements View.OnClickListener, FilmDetailsCellViewListener {
    /**
     * Attribute codes whose matches follow the film title in screen mode; null in the film-only
     * constructors.
     */
    private final String[] showingExperiences;
    /**
     * Whether the details row is shown; getContentItemsTotal turns it into zero or one items.
     */
    private boolean expanded = false;
    private Screen currentScreen;
    private Movie currentFilm;
    private WeakReference<MovieHeaderCellSectionListener> weakListener;

    private MovieHeaderCellSection(int headerResourceId, Movie movie, String[] showingExperiences, MovieHeaderCellSectionListener listener) {
        super(headerResourceId, R.layout.film_details_view);

        currentFilm = movie;
        this.showingExperiences = showingExperiences;
        weakListener = new WeakReference<>(listener);
    }

    public MovieHeaderCellSection(Screen screen, Movie movie, String[] experiences, boolean expanded, MovieHeaderCellSectionListener listener) {
        this(R.layout.book_by_time_item, movie, experiences, listener);
        currentScreen = screen;
        this.expanded = expanded;
    }

    //Generates a film header with expandable details
    public MovieHeaderCellSection(Movie movie, MovieHeaderCellSectionListener listener) {
        this(R.layout.daily_movie_header, movie, null, listener);
        currentScreen = null;
    }

    //Generates a film header with expandable details
    public MovieHeaderCellSection(Movie movie, boolean expandState, MovieHeaderCellSectionListener listener) {
        this(R.layout.daily_movie_header, movie, null, listener);
        currentScreen = null;
        expanded = expandState;
    }

    @Override
    public int getContentItemsTotal() {
        return ((expanded) ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // The section is the details holder's listener, so its trailer and read-more taps arrive
        // in the methods below.
        return new FilmDetailsCellView(view, this);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return (currentScreen != null) ? new ScreenCellView(view) : new MovieHeaderCellView(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        super.onBindHeaderViewHolder(holder);

        if (currentScreen != null) {
            // With a film the text is its title plus matching attributes, for example title T with
            // matches A and B gives "T (A, B)"; without a film only the screen's emCode is shown.
            String stringToShow = (currentFilm != null) ? currentFilm.movieTitle + " " + generateAttributesForGiven(currentScreen) : currentScreen.emCode;
            String cutoffAnnotation = (currentScreen.isCutoff()) ? "*" : "";
            ((ScreenCellView) holder).bind(currentScreen.FormatTimeStampIntoSelectedSyntax("HH:mm") + cutoffAnnotation, stringToShow, expanded, this);
        } else {
            ((MovieHeaderCellView) holder).bind(currentFilm != null ? currentFilm.movieTitle : "Error!", expanded, this);
        }
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilmDetailsCellView filmViewHolder = (FilmDetailsCellView) holder;
        Resources resources = holder.itemView.getResources();
        // Details are bound only once the film has its full instance; until then the row keeps
        // what the holder already shows.
        if (currentFilm != null && currentFilm.getFullInstance() != null) {
            Full fullInstance = currentFilm.getFullInstance();
            // A trailer counts only if the URL is non-null, non-empty and not the literal text
            // null.
            boolean trailerExists = fullInstance.trailerUrl != null && !fullInstance.trailerUrl.equals("") && !fullInstance.trailerUrl.equals("null");
            filmViewHolder.bind(NetworkAppendix.getImageUrl(currentFilm.code), trailerExists, fullInstance.synopsisStr, resources.getString(R.string.movie_running_time_format, "" + fullInstance.duration), currentFilm.releaseDateInFormat, ValuesAppendix.GetClassificationRating(fullInstance.certificationCode));
        }
    }

    /**
     * Keeps the order of showingExperiences, not of screen.attrs, and shows each match as
     * AttrsType's value when BuildFromShared recognises the code, else the raw code. For
     * experiences {A, B, C} and attrs holding C and A it returns "(A, C)" when neither maps, and
     * an empty string when nothing matches.
     */
    private String generateAttributesForGiven(Screen screen) {
        List<String> previousAttrs = new ArrayList<>();
        for (String currentAttrValue : this.showingExperiences) {
            if (screen.attrs.contains(currentAttrValue)) {
                String toAdd = currentAttrValue;
                AttrsType currentItem = AttrsType.BuildFromShared(currentAttrValue);
                if (currentItem != null) {
                    toAdd = currentItem.value;
                }

                previousAttrs.add(toAdd);
            }
        }

        return previousAttrs.size() > 0 ? "(" + TextUtils.join(", ", previousAttrs) + ")" : "";
    }

    @Override
    public void onClick(View v) {

        MovieHeaderCellSectionListener listener = weakListener.get();
        // Without a live listener the tap is ignored and the expanded flag stays as it was.
        if (listener != null) {
            if (v.getId() != R.id.hour_button) {
                // Any view other than the hour button toggles expansion; the listener gets
                // currentScreen, which is null in film mode.
                expanded = !expanded;
                listener.cellExpandStateHasChanged(currentScreen);
            } else {
                // The time selection title falls back to the screen's emCode when there is no
                // film.
                String titleForTimeSelection = currentFilm != null ? currentFilm.movieTitle : currentScreen.emCode;
                listener.timeButtonWasTapped(currentScreen, titleForTimeSelection);
            }
        }
    }

    @Override
    public void trailerButtonTapped() {
        MovieHeaderCellSectionListener listener = weakListener.get();
        if (listener != null) {
            listener.trailerButtonTapped(currentFilm);
        }
    }

    @Override
    public void readMoreButtonTapped() {
        MovieHeaderCellSectionListener listener = weakListener.get();
        if (listener != null) {
            listener.moreInfoButtonTapped(currentFilm, this);
        }
    }

    public interface MovieHeaderCellSectionListener {
        void trailerButtonTapped(Movie currentFilm);

        void moreInfoButtonTapped(Movie currentFilm, FilmDetailsCellViewListener detailsListener);

        void cellExpandStateHasChanged(Screen currentScreen);

        void timeButtonWasTapped(Screen currentScreen, String movieTitle);
    }
}
