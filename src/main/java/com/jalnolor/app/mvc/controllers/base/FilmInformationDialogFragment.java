/*
 * Shows a film's details in an alert dialog. newInstance packs a Movie, wrapped with Parceler,
 * along with display strings and flags into the arguments. onCreateDialog unpacks them, inflates
 * the layout, fills the text, loads the poster with Picasso, resolves the certification icon by
 * drawable name and toggles the trailer and attribute sections. A trailer tap passes the film to
 * the parent fragment as a Listener, and the close button dismisses.
 */
package com.jalnolor.app.mvc.controllers.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class FilmInformationDialogFragment extends DialogFragment implements
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnClickListener {

    /**
     * Filled only in onCreateDialog from the arguments, so these stay null or false until then.
     */
    Movie film;
    String title;
    String thumbnailUrl;
    String certificationCode;
    String runningTime;
    String releaseDate;
    String synopsis;
    String cast;
    String director;
    boolean shouldShowTrailerButton;
    boolean shouldShowAttributes;
    List<String> availableAttributes;

    TextView showingInTextView;
    LinearLayout attributesHolder;
    TableRow firstRow, secondRow;

    /**
     * Must be implemented by the parent fragment, because onClick casts getParentFragment() to it.
     */
    public interface Listener {
        void trailerButtonTapped(Movie film);
    }

    /**
     * Every value goes into the arguments, so the dialog can be rebuilt by the framework without
     * the caller.
     */
    public static FilmInformationDialogFragment newInstance(Movie film,
                                                            String title,
                                                            String thumbnailUrl,
                                                            String certificationCode,
                                                            String runningTime,
                                                            String releaseDate,
                                                            String synopsis,
                                                            String cast,
                                                            String director,
                                                            boolean shouldShowTrailerButton,
                                                            boolean shouldShowAttributes,
                                                            ArrayList<String> availableAttributes) {

        FilmInformationDialogFragment fragment = new FilmInformationDialogFragment();
        Bundle args = new Bundle();

        // Parceler wraps the Movie so it fits in the Bundle, and onCreateDialog unwraps it under
        // the same key.
        args.putParcelable("film", Parcels.wrap(film));
        args.putString("title", title);
        args.putString("thumbnailUrl", thumbnailUrl);
        args.putString("certificationCode", certificationCode);
        args.putString("runningTime", runningTime);
        args.putString("releaseDate", releaseDate);
        args.putString("synopsis", synopsis);
        args.putString("cast", cast);
        args.putString("director", director);
        args.putBoolean("shouldShowTrailerButton", shouldShowTrailerButton);
        args.putBoolean("shouldShowAttributes", shouldShowAttributes);
        args.putStringArrayList("availableAttributes", availableAttributes);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder is created before the arguments check, so a dialog is returned even in the
        // dismiss branch.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        Bundle arguments = this.getArguments();

        if (arguments != null) {
            this.film = Parcels.unwrap(arguments.getParcelable("film"));
            this.title = arguments.getString("title");
            this.thumbnailUrl = arguments.getString("thumbnailUrl");
            this.certificationCode = arguments.getString("certificationCode");
            this.runningTime = arguments.getString("runningTime");
            this.releaseDate = arguments.getString("releaseDate");
            this.synopsis = arguments.getString("synopsis");
            this.cast = arguments.getString("cast");
            this.director = arguments.getString("director");
            this.shouldShowTrailerButton = arguments.getBoolean("shouldShowTrailerButton");
            this.shouldShowAttributes = arguments.getBoolean("shouldShowAttributes");
            this.availableAttributes = arguments.getStringArrayList("availableAttributes");

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View customView = inflater.inflate(R.layout.film_information_dialog, null);

            // Only the "he" locale switches the inflated layout to right-to-left.
            if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
                customView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            this.showingInTextView = customView.findViewById(R.id.available_attributes_label);
            this.attributesHolder = customView.findViewById(R.id.attr_recycler);

            this.firstRow = customView.findViewById(R.id.attribute_first_row);
            this.secondRow = customView.findViewById(R.id.attribute_second_row);

            // The attribute holder and its label are shown or hidden together by one flag.
            this.attributesHolder.setVisibility(this.shouldShowAttributes ? View.VISIBLE : View.GONE);
            this.showingInTextView.setVisibility(this.shouldShowAttributes ? View.VISIBLE : View.GONE);

            // The placeholder shows while loading. fit() scales the image to the ImageView's
            // measured size.
            Picasso.with(customView.getContext())
                    .load(this.thumbnailUrl)
                    .placeholder(R.drawable.loading_poster_thumbnail)
                    .fit()
                    .into(((ImageView) customView.findViewById(R.id.movie_thumbnail)));

            // Looks up a drawable whose name equals the certification code, for example "abc"
            // resolves R.drawable.abc. An unknown name gives 0, which leaves the icon empty.
            @DrawableRes int drawableRes = customView.getResources().getIdentifier(this.certificationCode, "drawable", customView.getContext().getPackageName());

            ((ImageView) customView.findViewById(R.id.certification_icon)).setImageResource(drawableRes);

            ((TextView) customView.findViewById(R.id.film_title)).setText(this.title);
            ((TextView) customView.findViewById(R.id.full_synopsis)).setText(this.synopsis);
            ((TextView) customView.findViewById(R.id.running_text)).setText(this.runningTime);
            ((TextView) customView.findViewById(R.id.release_text)).setText(this.releaseDate);
            ((TextView) customView.findViewById(R.id.cast_text)).setText(this.cast);
            ((TextView) customView.findViewById(R.id.director_text)).setText(this.director);

            ImageView movieTrailerButton = customView.findViewById(R.id.movie_trailer_button);
            movieTrailerButton.setVisibility(this.shouldShowTrailerButton ? View.VISIBLE : View.GONE);
            movieTrailerButton.setOnClickListener(this);

            customView.findViewById(R.id.close_button).setOnClickListener(this);

            // Registered here and removed on the first layout pass, so onGlobalLayout runs once.
            this.firstRow.getViewTreeObserver().addOnGlobalLayoutListener(this);

            builder.setView(customView);
        } else {
            // Without arguments, the dialog is dismissed, yet an empty dialog is still created and
            // returned.
            this.dismiss();
        }

        return builder.create();
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters itself so the callback does not fire on later layout passes.
        this.firstRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.movie_trailer_button:
                // The cast throws ClassCastException if the parent fragment does not implement
                // Listener. With no parent, the dialog just dismisses. After a successful
                // callback, the dialog stays open.
                Listener listener = (Listener) this.getParentFragment();

                if (listener != null) {
                    listener.trailerButtonTapped(this.film);
                } else {
                    this.dismiss();
                }
                break;
            case R.id.close_button:
                this.dismiss();
                break;
            default:
                // do nothing
                break;
        }
    }
}
