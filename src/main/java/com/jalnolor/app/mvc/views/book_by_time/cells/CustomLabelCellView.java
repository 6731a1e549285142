/*
 * Row holder for a text cell whose text and optional red colour are set once in the constructor;
 * it has no bind step for reused rows.
 */
package com.jalnolor.app.mvc.views.book_by_time.cells;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

public class CustomLabelCellView extends RecyclerView.ViewHolder  {
    
    public CustomLabelCellView(View itemView, 
                               String label, 
                               boolean colored) {
        super(itemView);
        TextView title = itemView.findViewById(R.id.title);
        title.setText(label);

        // When colored is false no colour is set and the layout's own text colour stays.
        if (colored) {
            title.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    android.R.color.holo_red_light));
        }
    }
}
