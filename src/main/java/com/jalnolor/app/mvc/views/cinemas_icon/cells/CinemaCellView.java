/*
 * Holds one cinema row of a RecyclerView list. bind fills in the name, the optional location text
 * and the favorite icon, and stores the toggle flags that onClick reads later. Clicks on the
 * favorite frame and on the card both go to onClick, which flips the favorite icon when toggling
 * is allowed and then forwards the click to the outer listener.
 */
package com.jalnolor.app.mvc.views.cinemas_icon.cells;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

import java.lang.ref.WeakReference;

public class CinemaCellView extends RecyclerView.ViewHolder implements View.OnClickListener {


    private TextView cinemaName, cinemaRelativeLocation;
    private ImageView favoriteIcon, locationIcon;
    private boolean isFavorite, isFavoriteToggleAvailable;
    /**
     * Held weakly so the cell does not keep the listener alive; once it is collected, clicks are
     * no longer forwarded.
     */
    private WeakReference<View.OnClickListener> weakListener;

    public CinemaCellView(View itemView, View.OnClickListener listener) {
        super(itemView);

        weakListener = new WeakReference<>(listener);

        cinemaName = itemView.findViewById(R.id.cinema_name);
        cinemaRelativeLocation = itemView.findViewById(R.id.cinema_relative_location);

        RelativeLayout favoriteIconFrame = itemView.findViewById(R.id.favorite_button);
        favoriteIconFrame.setOnClickListener(this);

        favoriteIcon = itemView.findViewById(R.id.favorite_icon);
        locationIcon = itemView.findViewById(R.id.loc_icon);
        CardView cinemaCard = itemView.findViewById(R.id.cinema_card);
        cinemaCard.setOnClickListener(this);

    }

    public void bind(String cinemaNameText, boolean showLocationInfo, String cinemaRelativeLocationText, boolean disableFavoriteToggle, boolean selectedAsPreferred) {

        // Both flags are reset on every bind because RecyclerView reuses holders; otherwise a
        // recycled cell would keep the previous row's toggle state.
        isFavoriteToggleAvailable = !disableFavoriteToggle;
        isFavorite = selectedAsPreferred;

        cinemaName.setText(cinemaNameText);
        if (showLocationInfo) {
            locationIcon.setVisibility(View.VISIBLE);
            cinemaRelativeLocation.setText(cinemaRelativeLocationText);
        } else {
            // INVISIBLE keeps the icon's space, so the row layout does not shift.
            locationIcon.setVisibility(View.INVISIBLE);
            cinemaRelativeLocation.setText("");
        }
        // With toggling disabled, the fixed user_favorite icon is shown whatever
        // selectedAsPreferred is.
        if (disableFavoriteToggle) {
            favoriteIcon.setImageResource(R.drawable.user_favorite);
        } else {
            if (selectedAsPreferred) {
                favoriteIcon.setImageResource(R.drawable.favorite_selected);
            } else {
                favoriteIcon.setImageResource(R.drawable.favorite_not_selected);
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.favorite_button) {
            // If the cell was bound with selectedAsPreferred true, one click shows
            // favorite_not_selected. The listener still gets the click when toggling is disabled.
            if (isFavoriteToggleAvailable) {
                isFavorite = !isFavorite;
                favoriteIcon.setImageResource(isFavorite ? R.drawable.favorite_selected : R.drawable.favorite_not_selected);
            }
        }
        View.OnClickListener listener = weakListener.get();
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
