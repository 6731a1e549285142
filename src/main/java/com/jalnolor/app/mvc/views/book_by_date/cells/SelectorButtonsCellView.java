/*
 * List row with two FancyButtons for choosing a cinema and a date. Both share one click listener
 * set at construction, and bind sets their labels, their enabled state and the colors of enabled
 * buttons.
 */
package com.jalnolor.app.mvc.views.book_by_date.cells;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class SelectorButtonsCellView extends RecyclerView.ViewHolder{

    private final FancyButton cinemaButton;
    private final FancyButton dateButton;

    public SelectorButtonsCellView(@NonNull View itemView, View.OnClickListener listener) {
        super(itemView);
        this.cinemaButton = itemView.findViewById(R.id.cinema_selector_button);
        this.dateButton = itemView.findViewById(R.id.date_selector_button);

        this.cinemaButton.setOnClickListener(listener);
        this.dateButton.setOnClickListener(listener);
    }

    /**
     * The listener is shared, so a handler tells the two buttons apart by the view it receives.
     */
    public void bind(String cinema, String date, boolean enableCinema, boolean enableDate){
        this.cinemaButton.setText(cinema);
        this.dateButton.setText(date);

        this.cinemaButton.setEnabled(enableCinema);
        this.dateButton.setEnabled(enableDate);

        // Enabled buttons get a white background, and the disabled color is used as their focus
        // background.
        int backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.white);
        int disabledColor = ContextCompat.getColor(itemView.getContext(), R.color.daily_planner_date_button_disabled);

        // Colors are applied only when a button is enabled. A disabled button keeps whatever
        // background it already had, either from its layout or from an earlier bind.
        if(enableCinema){
            this.cinemaButton.setBackgroundColor(backgroundColor);
            this.cinemaButton.setFocusBackgroundColor(disabledColor);
        }

        if(enableDate){
            this.dateButton.setBackgroundColor(backgroundColor);
            this.dateButton.setFocusBackgroundColor(disabledColor);
        }

    }
}
