/*
 * A GridLayoutManager that adds no behavior; it only exposes the context and span count
 * constructor.
 */
package com.jalnolor.app.mvc.views.book_by_date;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid for a RecyclerView nested in a row of another list. With the RecyclerView's height set to
 * wrap_content, the layout manager's auto-measure sizes it to all its rows.
 */
public class WrappableGridLayoutManager extends GridLayoutManager {

    /**
     * Uses the superclass default, a vertical grid of spanCount columns.
     */
    public WrappableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
