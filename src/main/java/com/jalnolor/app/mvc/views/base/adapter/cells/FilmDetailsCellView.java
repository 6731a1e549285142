/*
 * RecyclerView row that shows one film's details: poster, trailer button, short synopsis, running
 * time, release date and certification icon. The constructor looks up the child views once, and
 * bind fills them and wires the trailer, synopsis and read-more views to this holder. onClick then
 * forwards each tap to a weakly held FilmDetailsCellViewListener, picking the callback by the id
 * of the tapped view.
 */
package com.jalnolor.app.mvc.views.base.adapter.cells;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class FilmDetailsCellView extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Held weakly so the row does not keep the listener alive. Once the listener has been
     * collected, taps are silently ignored.
     */
    private WeakReference<FilmDetailsCellViewListener> weakListener;
    private ImageView thumbnailImageView;
    private ImageView trailerImageView;
    private TextView shortSynopsisTextView;
    private TextView readMoreTextView;
    private TextView runningTimeTextView;
    private TextView releaseDateTextView;
    private ImageView certificationImageView;


    public FilmDetailsCellView(@NonNull View itemView, FilmDetailsCellViewListener listener) {
        super(itemView);

        this.weakListener = new WeakReference<>(listener);

        this.thumbnailImageView = itemView.findViewById(R.id.movie_thumbnail);
        this.trailerImageView = itemView.findViewById(R.id.movie_trailer_button);
        this.shortSynopsisTextView = itemView.findViewById(R.id.short_synopsis);
        this.readMoreTextView = itemView.findViewById(R.id.read_more_button);
        this.runningTimeTextView = itemView.findViewById(R.id.running_text);
        this.releaseDateTextView = itemView.findViewById(R.id.release_text);
        this.certificationImageView = itemView.findViewById(R.id.certification_icon);

    }

    /**
     * certificationResource is a drawable resource name, not an id. It is resolved by name below.
     */
    public void bind(String thumbnailUrl, boolean displayTrailer, String synopsis, String runningTime,
                     String releaseDate, String certificationResource){
        // fit() scales the poster to the size of the ImageView. The placeholder shows until the
        // load finishes.
        Picasso.with(itemView.getContext()).load(thumbnailUrl)
                .placeholder(R.drawable.loading_poster_thumbnail)
                .fit()
                .into(this.thumbnailImageView);

        // INVISIBLE keeps the button's space in the layout, so the other views do not move when
        // there is no trailer.
        this.trailerImageView.setVisibility(displayTrailer ? View.VISIBLE :  View.INVISIBLE);
        this.shortSynopsisTextView.setText(synopsis);
        this.runningTimeTextView.setText(runningTime);
        this.releaseDateTextView.setText(releaseDate);

        // getIdentifier looks the drawable up by name in this app's package at run time and
        // returns 0 when no drawable has that name.
        int certResId = itemView.getResources().getIdentifier(certificationResource, "drawable", itemView.getContext().getPackageName());

        this.certificationImageView.setImageResource(certResId);

        // Listeners are set again on each bind. All three views share this one handler, and
        // onClick tells them apart by view id.
        this.trailerImageView.setOnClickListener(this);
        this.shortSynopsisTextView.setOnClickListener(this);
        this.readMoreTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // If the listener has already been collected, the tap is dropped without any callback.
        final FilmDetailsCellViewListener listener = this.weakListener.get();
        if(listener!= null){
            int id = v.getId();
            if (id == R.id.movie_trailer_button) {
                listener.trailerButtonTapped();
            } else if (id == R.id.short_synopsis || id == R.id.read_more_button) {
                listener.readMoreButtonTapped();
            }
        }
    }
}
