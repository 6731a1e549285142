/*
 * Supplies a one-row sectioned RecyclerView section that shows a fixed text label, optionally
 * styled as a warning. The label and the flag are passed to the view holder when it is created, so
 * binding does nothing and a different label needs a new section.
 */
package com.jalnolor.app.mvc.controllers.book_by_time.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.book_by_time.cells.CustomLabelCellView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

public class CustomLabelCellSection extends StatelessSection {

    private final boolean isWarningLabel;
    private final String customLabel;

    /**
     * Builds a plain label with the warning flag off.
     */
    public CustomLabelCellSection(String customLabel) {
        super(R.layout.cinema_item_title);
        this.customLabel = customLabel;
        this.isWarningLabel = false;
    }

    public CustomLabelCellSection(String customLabel, boolean isWarningLabel) {
        super(R.layout.cinema_item_title);
        this.customLabel = customLabel;
        this.isWarningLabel = isWarningLabel;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new CustomLabelCellView(view, customLabel, isWarningLabel);
    }

    @Override
    public int getContentItemsTotal() {
        return 1;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

    }
}
