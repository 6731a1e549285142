/*
 * List row that groups screenings under an attribute heading. Below the heading is a nested
 * RecyclerView shown as a four-column grid, and its adapter is supplied when the row is created
 * and kept for the holder's lifetime.
 */
package com.jalnolor.app.mvc.views.book_by_date.cells;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.book_by_date.WrappableGridLayoutManager;

public class ScreensByAttributesCellView extends RecyclerView.ViewHolder {
    private RecyclerView.Adapter adapter;
    private TextView groupedScreensAttribute;

    public ScreensByAttributesCellView(@NonNull View itemView, RecyclerView.Adapter adapter) {
        super(itemView);

        this.groupedScreensAttribute = itemView.findViewById(R.id.screening_type);
        RecyclerView child_recycler = itemView.findViewById(R.id.child_recycler);
        // The grid has four columns. A new layout manager is created for each holder.
        child_recycler.setLayoutManager(new WrappableGridLayoutManager(itemView.getContext(), 4));
        this.adapter = adapter;

        child_recycler.setAdapter(this.adapter);
    }

    public void setAttributesTitle(String attributes){
        this.groupedScreensAttribute.setText(attributes);
    }

    /**
     * Returns the nested grid adapter that was given to the constructor.
     */
    public RecyclerView.Adapter getAdapter(){
        return adapter;
    }
}
