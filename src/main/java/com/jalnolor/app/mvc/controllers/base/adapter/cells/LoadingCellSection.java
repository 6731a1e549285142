/*
 * A one-row StatelessSection for the sectioned adapter: it inflates loading_cell, wraps it in the
 * library's EmptyViewHolder and binds nothing, so adding it to a SectionedRecyclerViewAdapter
 * shows a single loading row.
 */
package com.jalnolor.app.mvc.controllers.base.adapter.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

/**
 * Section holding exactly one cell with a loading indicator, shown while a list's data loads.
 */
public class LoadingCellSection extends StatelessSection {

    public LoadingCellSection() {
        super(R.layout.loading_cell);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Nothing to bind: the cell only shows the indicator.
    }

    @Override
    public int getContentItemsTotal() {
        // Always one, so this section renders exactly one row; hiding it means removing the
        // section from the adapter.
        return 1;
    }
}
