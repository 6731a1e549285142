/*
 * List row that shows a film title with an info icon, drawn filled or empty depending on
 * displayInfo. A tap anywhere on the row calls the listener passed to bind.
 */
package com.jalnolor.app.mvc.views.book_by_date.cells;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

public class MovieHeaderCellView extends RecyclerView.ViewHolder {

    public MovieHeaderCellView(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(String filmTitle, boolean displayInfo, View.OnClickListener listener){
        // The child views are looked up again on each bind instead of being cached in the
        // constructor.
        final TextView titleTextView = itemView.findViewById(R.id.film_title);
        final ImageView infoImageView = itemView.findViewById(R.id.info_indicator);

        titleTextView.setText(filmTitle);

        infoImageView.setImageResource(displayInfo ? R.drawable.i_icon_full : R.drawable.i_icon_empty);

        // The listener is set on the whole row, so it replaces any listener left from an earlier
        // bind of this recycled holder.
        itemView.setOnClickListener(listener);
    }
}
