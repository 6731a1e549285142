/*
 * Row holder for one showing: bind sets the hour and title texts, picks the full or empty info
 * icon from isExpand, and sends clicks on both the whole row and the hour view to one listener.
 */
package com.jalnolor.app.mvc.views.book_by_time.cells;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

public class ScreenCellView extends RecyclerView.ViewHolder {

    public ScreenCellView(View itemView) {
        super(itemView);
    }

    public void bind(String hour,
                     String title,
                     boolean isExpand,
                     View.OnClickListener listener) {

        // The views are looked up again on every bind rather than kept in fields, so each bind
        // repeats three findViewById lookups.
        TextView hour_button = itemView.findViewById(R.id.hour_button);
        TextView film_title = itemView.findViewById(R.id.film_title);

        ImageView info = itemView.findViewById(R.id.info_indicator);

        hour_button.setText(hour);
        film_title.setText(title);

        info.setImageResource(isExpand ? R.drawable.i_icon_full : R.drawable.i_icon_empty);

        // The same listener goes on the row and on the hour view, so the handler can tell which
        // was tapped only from the View argument it receives.
        itemView.setOnClickListener(listener);

        hour_button.setOnClickListener(listener);
    }
}
