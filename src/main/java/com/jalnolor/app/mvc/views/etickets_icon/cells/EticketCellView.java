/*
 * Holds one e-ticket row and fills it with a title, date, time, click listener and direction
 * arrow, loading the film poster through Picasso. When a poster fails to load, bind asks the
 * database for a substitute film code at wantedPosition and tries that image. If that also fails,
 * bind calls itself with the next position, so positions 0, 1, 2 and so on are tried in turn while
 * the lookup keeps returning non-empty codes.
 */
package com.jalnolor.app.mvc.views.etickets_icon.cells;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class EticketCellView extends RecyclerView.ViewHolder {
    ImageView thumbnailImageView;
    TextView filmTitleTextView, dateTextView, timeTextView;
    ImageView navigationArrowImageView;

    public EticketCellView(View itemView) {
        super(itemView);
        this.thumbnailImageView = itemView.findViewById(R.id.thumbnail_holder);
        this.filmTitleTextView = itemView.findViewById(R.id.film_title);
        this.dateTextView = itemView.findViewById(R.id.email_text);
        this.timeTextView = itemView.findViewById(R.id.time_text);
        this.navigationArrowImageView = itemView.findViewById(R.id.navigate_arrow);
    }

    public void bind(final String filmCode, final String filmTitle, final String dateInFormat, final String timeInFormat,
                     final boolean isRtlLanguage, final View.OnClickListener listener, final int wantedPosition) {
        // Loading is asynchronous, so the texts, listener and arrow below are set right away,
        // before either callback runs.
        Picasso.with(itemView.getContext()).load(NetworkAppendix.getImageUrl(filmCode)).placeholder(R.drawable.loading_poster_thumbnail)
                .fit().into(this.thumbnailImageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() { //failed loading image
                // wantedPosition picks which alternative code is used, and the caller's first
                // value decides where the search starts.
                final String posterFilmCode = SQLCaller.getInstance().movieHandler.findPosterFilmCode(filmCode, wantedPosition);
                Callback fallbackPosterCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // Re-binds with wantedPosition + 1, which also sets the texts, listener
                        // and arrow again to the same values.
                        bind(filmCode, filmTitle, dateInFormat, timeInFormat, isRtlLanguage, listener, wantedPosition+1);
                    }
                };
                if (!posterFilmCode.isEmpty()) { //not empty?
                    Picasso.with(itemView.getContext()).load(NetworkAppendix.getImageUrl(posterFilmCode)).
                            placeholder(R.drawable.loading_poster_thumbnail).fit().into(thumbnailImageView, fallbackPosterCallback);
                } else {
                    Picasso.with(itemView.getContext()).load(NetworkAppendix.getImageUrl(posterFilmCode))
                            .placeholder(R.drawable.loading_poster_thumbnail).fit().into(thumbnailImageView);
                }
            }
        });

        this.filmTitleTextView.setText(filmTitle);
        this.dateTextView.setText(dateInFormat);
        this.timeTextView.setText(timeInFormat);
        this.itemView.setOnClickListener(listener);
        // Right-to-left languages get the left arrow drawable and all others the right one.
        this.navigationArrowImageView.setImageResource(isRtlLanguage ? R.drawable.left_arrow : R.drawable.right_arrow);
    }
}
