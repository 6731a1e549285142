/*
 * Shows one attribute group of screenings as a single row in a sectioned list: the group's
 * formatted attribute title above a nested list of screening times. Each view holder created for
 * the row gets its own BookByDateNestedScreeningsAdapter, and binding pushes the group's screens
 * into that adapter. The listener is held weakly, and the same reference is handed to every nested
 * adapter, so taps on times reach it without the section keeping it alive.
 */
package com.jalnolor.app.mvc.controllers.screens.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.screens.ScreensTypeAdapterEventsListener;
import com.jalnolor.app.mvc.controllers.screens.adapters.BookByDateNestedScreeningsAdapter;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.AttributeHolderScreensGrouped;
import com.jalnolor.app.mvc.model.global.prefs.AttributeManipulation;
import com.jalnolor.app.mvc.views.book_by_date.cells.ScreensByAttributesCellView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;

public class ScreensByAttributesCellSection extends StatelessSection {

    //region Constructor
    public ScreensByAttributesCellSection(AttributeHolderScreensGrouped screensByAttributes,
                                          long currentServerTimestamp,
                                          String filmTitle,
                                          ScreensTypeAdapterEventsListener listener) {
        super(R.layout.daily_screening_item);
        this.screensByAttribute = screensByAttributes;
        this.currentServerTimestamp = currentServerTimestamp;
        this.filmTitle = filmTitle;
        weakListener = new WeakReference<>(listener);
    }
    //endregion

    //region Fields
    private AttributeHolderScreensGrouped screensByAttribute;

    private String filmTitle;
    private long currentServerTimestamp;
    private WeakReference<ScreensTypeAdapterEventsListener> weakListener;
    //endregion

    //region Cell data
    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // A new nested adapter is made per holder; onBindItemViewHolder later reads it back from
        // the view, so the view must keep the adapter it was constructed with.
        BookByDateNestedScreeningsAdapter nestedAdapter = new BookByDateNestedScreeningsAdapter(currentServerTimestamp, this.filmTitle, weakListener);

        return new ScreensByAttributesCellView(view, nestedAdapter);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The title comes from AttributeManipulation, which gets the group's attributes and a
        // localized string from resources.
        ScreensByAttributesCellView cellView = (ScreensByAttributesCellView) holder;

        //Creating and displaying attributes title
        String attributeTitle = AttributeManipulation.formatAttributes(screensByAttribute.attr,
                holder.itemView.getResources().getString(R.string.presenter_filter_no_attrs_found));

        cellView.setAttributesTitle(attributeTitle);

        //Loading data into nested adapter
        BookByDateNestedScreeningsAdapter nestedAdapter = (BookByDateNestedScreeningsAdapter) cellView.getAdapter();
        // Each bind of the row hands the group's screens to the nested adapter, which redraws all
        // its time cells.
        nestedAdapter.updateList(screensByAttribute.screens);
    }

    @Override
    public int getContentItemsTotal() {
        // The whole group occupies one content row, so position in onBindItemViewHolder is always
        // 0 and goes unused.
        return 1;
    }
    //endregion
}
