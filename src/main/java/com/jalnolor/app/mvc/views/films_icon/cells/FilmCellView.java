package com.jalnolor.app.mvc.views.films_icon.cells;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.films_icon.cells.FilmCellFixedState;
import com.squareup.picasso.Picasso;

/**
 * It is a ViewHolder of each Item in the list.
 * Each item is a Movie.
 */
public class FilmCellView extends RecyclerView.ViewHolder {

    private final TextView movieTitle;
    private final ImageView movieThumbnail;

    /**
     * Only WIDTH uses layoutWidth, the available width, and only HEIGHT uses layoutHeight.
     */
    public FilmCellView(View itemView, View.OnClickListener onClickListener, FilmCellFixedState state, int layoutHeight, int layoutWidth) {
        super(itemView);
        // The click listener goes on the card view, not on the whole item view.
        itemView.findViewById(R.id.movie_card_view).setOnClickListener(onClickListener);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.movie_card_view).getLayoutParams();
        switch (state) {

            case WIDTH:
                // Integer division gives three cards per row. For example, a layoutWidth of 1080
                // gives a width of 360.
                params.width = layoutWidth / 3;
                //MAKE SURE THAT THE IMAGE IN THE PLACEHOLDER IS AT THE SAME DP
                params.height = (int) (params.width * state.getRatio() * ((double) 20 / 17)) + 1;
                break;
            case HEIGHT:
                // The card is 15 px shorter than layoutHeight, and its width follows from
                // height × ratio × 0.85.
                params.height = layoutHeight - 15;
                params.width = (int) (params.height * state.getRatio() * .85);
                break;
            // Any other state keeps the layout params from the inflated layout.
            default:
                break;
        }

        itemView.findViewById(R.id.movie_card_view).setLayoutParams(params);

        movieTitle = itemView.findViewById(R.id.cinema_name);
        movieThumbnail = itemView.findViewById(R.id.movie_thumbnail);
    }

    public void bind(String title, String urlThumbnail) {
        // The placeholder shows until the poster loads. fit() scales the image to the thumbnail's
        // measured size.
        Picasso.with(itemView.getContext()).load(urlThumbnail).placeholder(R.drawable.loading_poster_thumbnail).fit().into(movieThumbnail);
        movieTitle.setText(title);
    }
}
