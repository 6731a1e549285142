/*
 * Base view for the screenings screens. It inflates a layout chosen by the subclass, sets up its
 * main_recycler as a vertical list for a controller's adapter, and shows long snackbars that carry
 * a dismiss action.
 */
package com.jalnolor.app.mvc.views.book_by_date;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.screens.ScreensViewReceiveActions;
import com.google.android.material.snackbar.Snackbar;

public abstract class ScreensTypeView implements ScreensViewReceiveActions {


    protected final View frag;

    private final RecyclerView dailyRecycler;

    protected ScreensTypeView(LayoutInflater inflater, ViewGroup container) {
        // getLayoutRes runs here, during construction, before any subclass field has been
        // assigned.
        this.frag = inflater.inflate(getLayoutRes(), container, false);

        // Every subclass layout must contain a view with the id main_recycler.
        this.dailyRecycler = this.frag.findViewById(R.id.main_recycler);

        this.dailyRecycler.setLayoutManager(new LinearLayoutManager(frag.getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public View getRootView() {
        return this.frag;
    }

    protected abstract int getLayoutRes();
    @Override
    public void ConnectAdapterToRecycler(RecyclerView.Adapter mainViewAdapter) {
        this.dailyRecycler.setAdapter(mainViewAdapter);
    }

    @Override
    public void showSnackBarWithMessage(String message) {
        // setDuration(6000) overrides LENGTH_LONG, so the bar stays up for 6000 ms unless it is
        // dismissed.
        final Snackbar snackbar = Snackbar.make(frag, message, Snackbar.LENGTH_LONG).setDuration(6000);
        // The action does nothing but close the bar.
        snackbar.setAction(R.string.presenter_filter_snack_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }
}
