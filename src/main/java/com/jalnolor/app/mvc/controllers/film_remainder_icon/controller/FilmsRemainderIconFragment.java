/*
 * Displays the movies that have a remainder set, or a single message when there are none.
 * onCreateView builds the view, a FilmsRemainderIconModel that reports back to this fragment, and
 * one sectioned adapter that every later callback shares, then asks the model to load. The answer
 * arrives later through receiveFilmsWithRemainder, which rebuilds the adapter's sections. The
 * screen shows a back button, a fixed title and a locked drawer.
 */
package com.jalnolor.app.mvc.controllers.film_remainder_icon.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSection;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.MovieHeaderCellSection;
import com.jalnolor.app.mvc.controllers.film_remainder_icon.model.FilmsRemainderIconModel;
import com.jalnolor.app.mvc.controllers.film_remainder_icon.model.FilmsRemainderIconModelListener;
import com.jalnolor.app.mvc.controllers.film_remainder_icon.view.FilmsRemainderIconView;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.views.base.adapter.cells.FilmDetailsCellViewListener;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class FilmsRemainderIconFragment extends BaseFragment implements FilmsRemainderIconModelListener, MovieHeaderCellSection.MovieHeaderCellSectionListener
{
    private FilmsRemainderIconView view;
    private FilmsRemainderIconModel model;
    /**
     * Created in onCreateView and reused by each later callback, so those callbacks rely on it
     * already existing.
     */
    SectionedRecyclerViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = new FilmsRemainderIconView(inflater, container);
        this.model = new FilmsRemainderIconModel(this);
        adapter = new SectionedRecyclerViewAdapter();
        this.view.setAdapter(adapter);

        // The request is made only after the adapter is attached, because the answer writes its
        // sections straight into that adapter.
        this.model.requestFilmsWithRemainder();

        return this.view.getRootView();
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType()
    {
        return AppContainerActivity.MenuTopLeftButtonType.BACK;
    }

    @Override
    public void receiveFilmsWithRemainder(List<Movie> moviesWithReminders)
    {
        // Clearing first means a second delivery replaces the list instead of appending to it.
        this.adapter.removeAllSections();
        // Each movie gets its own header section, so three movies give three sections, while an
        // empty list gives one message section instead.
        if(moviesWithReminders.size() > 0)
        {
            for(Movie m: moviesWithReminders)
            {
                MovieHeaderCellSection section = new MovieHeaderCellSection(m, this);
                this.adapter.addSection(section);
            }
        }
        else
        {
            CustomMessageCellSection section = new CustomMessageCellSection("No remainders set, you can add them individually in the coming soon films.");
            this.adapter.addSection(section);
        }
        // The whole set of sections was replaced, so the entire list is refreshed.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returns false whatever allowSuperHandle is.
     */
    @Override
    public boolean CallBackPress(boolean allowSuperHandle)
    {
        return false;
    }

    @Override
    public String GetToolbarTitle()
    {
        return "Film remainders";
    }

    @Override
    public void moreInfoButtonTapped(Movie movie, FilmDetailsCellViewListener listener)
    {

    }

    @Override
    public void trailerButtonTapped(Movie movie)
    {

    }

    @Override
    public void timeButtonWasTapped(Screen screen, String movieTitle)
    {

    }

    @Override
    public boolean isDrawerLocked()
    {
        return true;
    }

    /**
     * Refreshes every section rather than only the one holding screenCollapsed.
     */
    @Override
    public void cellExpandStateHasChanged(Screen screenCollapsed)
    {
        this.adapter.notifyDataSetChanged();
    }

}
