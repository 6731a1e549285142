/*
 * Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection (the library is not
 * served here), written from the app's callers: a section made of an optional header and
 * getContentItemsTotal() items, each inflated from the layout given to the constructor.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StatelessSection {

    private final int headerResourceId;
    private final int itemResourceId;

    public StatelessSection(int itemResourceId) {
        this(0, itemResourceId);
    }

    public StatelessSection(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    /**
     * A header id of 0 means no header here, whereas the library's two-argument constructor marks
     * the section as having a header whatever id it is given.
     */
    final boolean hasHeader() {
        return headerResourceId != 0;
    }

    final int getHeaderResourceId() {
        return headerResourceId;
    }

    final int getItemResourceId() {
        return itemResourceId;
    }

    /** Rows this section takes in the list: its header, if any, then its items. */
    final int getSectionItemsTotal() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal();
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
