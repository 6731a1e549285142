/*
 * Inflates the remainder screen layout and sets its recycler view up as a vertical list. It then
 * exposes the root view and lets the caller plug in the list's adapter.
 */
package com.jalnolor.app.mvc.controllers.film_remainder_icon.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public class FilmsRemainderIconView implements MVCViewBaseDelegate {

    private View frag;
    private RecyclerView remaindersRecyclerView;

    public FilmsRemainderIconView(LayoutInflater inflater, ViewGroup container)
    {
        // The view is not attached to container here; the caller returns this root and the
        // fragment attaches it.
        this.frag = inflater.inflate(R.layout.film_remainder_icon, container, false);

        this.remaindersRecyclerView = frag.findViewById(R.id.remainders_recyclerview);
        // container must be non-null, since its context is used to build the layout manager.
        this.remaindersRecyclerView.setLayoutManager(new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false));

    }

    @Override
    public View getRootView()
    {
        return this.frag;
    }

    public void setAdapter(RecyclerView.Adapter adapter)
    {
        this.remaindersRecyclerView.setAdapter(adapter);
    }
}
