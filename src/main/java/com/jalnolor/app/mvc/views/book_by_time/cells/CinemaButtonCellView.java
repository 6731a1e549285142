/*
 * Row holder for a list cell that shows a single button. The click listener is wired once when the
 * holder is created, so rebinding a reused row only changes the button text.
 */
package com.jalnolor.app.mvc.views.book_by_time.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class CinemaButtonCellView extends RecyclerView.ViewHolder {

    private FancyButton cinemaLabel;

    public CinemaButtonCellView(View itemView, View.OnClickListener listener) {
        super(itemView);

        cinemaLabel = itemView.findViewById(R.id.cinema_selector_button);
        cinemaLabel.setOnClickListener(listener);
    }

    public void setCinemaLabel(String label) {
        cinemaLabel.setText(label);
    }
}
