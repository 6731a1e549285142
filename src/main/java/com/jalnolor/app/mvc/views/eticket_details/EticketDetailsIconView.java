package com.jalnolor.app.mvc.views.eticket_details;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconViewMethods;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * View layer for one e-ticket: it inflates the layout, fills it through the bind methods and
 * reports clicks to a weakly held listener.
 */
@SuppressWarnings("ALL")
public class EticketDetailsIconView implements EticketDetailsIconViewMethods, View.OnClickListener {

    // bound ui views
    private View frag;
    private ImageView thumbnailImageView, certificationImageView, qrCodeImageView, wazeButton;
    private TextView dateTextView, timeTextView, ticketsTypeTextView, quantityTextView;
    private TextView cinemaNameTextView, cinemaAddressTextView, screenNumTextView, seatsTypeTextView;
    private TextView bookingReferenceTextView, deliveryMethodWarningTextView;

    private WeakReference<EticketDetailsIconViewListener> weakListener;
    // loading dialog
    private SpotsDialog loadingDialog;

    /**
     * binds ticket details ui elements and registers click handlers
     *
     * @param inflater
     * @param container
     * @param listener
     */
    public EticketDetailsIconView(LayoutInflater inflater, ViewGroup container, EticketDetailsIconViewListener listener) {

        // inflate view
        frag = inflater.inflate(R.layout.eticket_details_icon, container, false);

        thumbnailImageView = frag.findViewById(R.id.movie_thumbnail);
        certificationImageView = frag.findViewById(R.id.certification_icon);
        dateTextView = frag.findViewById(R.id.email_text);
        timeTextView = frag.findViewById(R.id.time_text);
        ticketsTypeTextView = frag.findViewById(R.id.tickets_type_text);
        quantityTextView = frag.findViewById(R.id.quantity_text);
        cinemaNameTextView = frag.findViewById(R.id.cinema_name_text);
        cinemaAddressTextView = frag.findViewById(R.id.cinema_address_text);
        screenNumTextView = frag.findViewById(R.id.screen_num_text);
        seatsTypeTextView = frag.findViewById(R.id.seats_type_text);
        bookingReferenceTextView = frag.findViewById(R.id.booking_reference_text);
        deliveryMethodWarningTextView = frag.findViewById(R.id.delivery_method_warning);
        qrCodeImageView = frag.findViewById(R.id.qr_code);

        wazeButton = frag.findViewById(R.id.waze_button);

        // The QR image stays hidden until bindQRCode supplies a bitmap.
        qrCodeImageView.setVisibility(View.GONE);

        weakListener = new WeakReference<>(listener);

        // Every id here must exist in the layout, because setOnClickListener is called on the
        // lookup result unchecked. Each id also needs a matching case in onClick.
        int[] buttons = {R.id.add_calendar_button, R.id.remove_ticket_button, R.id.cinema_address_text,
                R.id.waze_button};
        for (int buttonId : buttons) {
            View v = frag.findViewById(buttonId);
            v.setOnClickListener(this);
        }

    }

    @Override
    public View getRootView() {
        return frag;
    }

    /**
     * presents the thumbnail of the given film, falling back to alternative posters on load errors.
     *
     * @param filmCode
     * @param posterVersion
     */
    @Override
    public void bindThumbnail(final String filmCode, final int posterVersion) {

        final String imageUrl = NetworkAppendix.getImageUrl(filmCode);
        // If the main poster fails to load, the error callback falls back to alternative posters
        // from the movie table.
        Picasso.with(frag.getContext()).load(imageUrl).placeholder(R.drawable.loading_poster_thumbnail).into(thumbnailImageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                // Alternatives are picked by posterVersion, so each retry asks for the next
                // version of the same film.
                String altFilmCode = SQLCaller.getInstance().movieHandler.findPosterFilmCode(filmCode, posterVersion);
                Callback callback = new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // A failed alternative restarts the whole chain with the next version. It
                        // stops only when a load succeeds or the lookup returns an empty string,
                        // because that branch loads without a callback.
                        bindThumbnail(filmCode, posterVersion + 1);
                    }
                };
                if (!altFilmCode.isEmpty()) {
                    Picasso.with(frag.getContext()).load(NetworkAppendix.getImageUrl(altFilmCode)).placeholder(R.drawable.loading_poster_thumbnail).fit().into(thumbnailImageView, callback);
                } else {
                    Picasso.with(frag.getContext()).load(NetworkAppendix.getImageUrl(altFilmCode)).placeholder(R.drawable.loading_poster_thumbnail).fit().into(thumbnailImageView);
                }
            }
        });
    }

    /**
     * uses the given filter name to find it's drawable icon in resources and show it in the certification image view
     *
     * @param logoID
     */
    @Override
    public void bindCertificationIcon(String logoID) {
        // getIdentifier returns 0 when logoID names no drawable in this package.
        int resId = frag.getResources().getIdentifier(logoID, "drawable", frag.getContext().getPackageName());
        certificationImageView.setImageResource(resId);
    }

    /**
     * sets given string to the date text view
     *
     * @param labelID
     * @param date
     */
    @Override
    public void bindDate(String labelID, String date) {
        setTextWithSpan(dateTextView, labelID, date, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * sets given string to the time text view
     *
     * @param labelID
     * @param time
     */
    @Override
    public void bindTime(String labelID, String time) {
        setTextWithSpan(timeTextView, labelID, time, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * sets given string to the type text view
     *
     * @param labelID
     * @param ticketType
     */
    @Override
    public void bindTicketType(String labelID, String ticketType) {
        setTextWithSpan(ticketsTypeTextView, labelID, ticketType, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * sets given string to the quantity text view
     *
     * @param labelID
     * @param quantity
     */
    @Override
    public void bindQuantity(String labelID, String quantity) {
        setTextWithSpan(quantityTextView, labelID, quantity, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * sets given string to the cinema name view
     *
     * @param labelID
     * @param cinemaName
     */
    @Override
    public void bindCinemaName(String labelID, String cinemaName) {
        setTextWithSpan(cinemaNameTextView, labelID, cinemaName, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * sets given string to the cinema address view
     *
     * @param labelID
     * @param cinemaAddress
     */
    @Override
    public void bindCinemaAddress(String labelID, String cinemaAddress) {
        // Only the address title is underlined, since the address text is one of the clickable
        // views registered in the constructor.
        setTextWithSpan(cinemaAddressTextView, labelID, cinemaAddress, new StyleSpan(Typeface.BOLD), new UnderlineSpan());
    }

    /**
     * sets given string to the screen num text view
     *
     * @param labelID
     * @param screenNum
     */
    @Override
    public void bindScreenNum(String labelID, String screenNum) {
        setTextWithSpan(screenNumTextView, labelID, screenNum, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * sets given string to the seats type view
     *
     * @param labelID
     * @param seatsType
     */
    @Override
    public void bindSeatsType(String labelID, String seatsType) {
        setTextWithSpan(seatsTypeTextView, labelID, seatsType, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * sets given string to the booking reference view
     *
     * @param labelID
     * @param reference
     */
    @Override
    public void bindBookingReference(String labelID, String reference) {
        setTextWithSpan(bookingReferenceTextView, labelID, reference, new StyleSpan(Typeface.BOLD), null);
    }

    /**
     * shows the given delivery method warning message, if any.
     *
     * @param message
     */
    @Override
    public void presentDeliveryMethodWarningMessage(String message) {
        // A null message leaves the warning at its layout visibility; nothing here ever hides it
        // again.
        if (message != null) {
            deliveryMethodWarningTextView.setText(message);
            deliveryMethodWarningTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * binds the given bitmap as QR image
     *
     * @param encodedImage
     */
    @Override
    public void bindQRCode(Bitmap encodedImage) {
        qrCodeImageView.setVisibility(View.VISIBLE);
        qrCodeImageView.setImageBitmap(encodedImage);
    }

    /**
     * shows the navigation icons if given argument is true.
     * all icons is hidden if show argument is set to false
     *
     * @param show
     */
    @Override
    public void setNavigationButtons(boolean show) {
        // GONE, not INVISIBLE, so the hidden button takes no space.
        wazeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * initialize loading dialog
     *
     * @param messageID
     */
    @Override
    public void bindLoadingMessageText(String messageID) {

        // toggleLoadingMessageVisibility does nothing until this has created the dialog.
        loadingDialog = new SpotsDialog(frag.getContext(), messageID, R.style.userLoadingDialogTheme);

        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return true;//consume key events so the back button does not dismiss the dialog
            }

        });

    }

    /**
     * show or hide loading message dialog
     *
     * @param show
     */
    @Override
    public void toggleLoadingMessageVisibility(boolean show) {
        if (loadingDialog != null) {
            if (show) {
                loadingDialog.show();
            } else {
                // dismiss() releases the dialog's window; a later show() adds it again.
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * shows a snack bar at the bottom of this fragments layout
     *
     * @param message
     */
    @Override
    public void showSnackBarWithMessage(String message) {

        // setDuration(6000) replaces LENGTH_LONG, so the bar stays for 6 seconds unless its action
        // is tapped.
        Snackbar snack=Snackbar.make(frag, message, Snackbar.LENGTH_LONG).setDuration(6000);
        snack.setAction(R.string.presenter_filter_snack_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snack.dismiss();
            }
        });
        snack.show();

    }

    /**
     * hides the eticket removal button
     */
    @Override
    public void disableEticketRemovalButton() {
        ((FancyButton)frag.findViewById(R.id.remove_ticket_button)).setVisibility(View.GONE);
    }

    /**
     * binds label and title to the given text view, applying the first span to the label
     * and a smaller size plus the optional second span to the title
     *
     * @param textView
     * @param labelID
     * @param title
     * @param labelSpan
     * @param titleSpan
     */
    private void setTextWithSpan(TextView textView, String labelID, String title, StyleSpan labelSpan, CharacterStyle titleSpan) {
        // The text is label, a space, then title. For example, "Screen" and "5" give "Screen 5",
        // with the label span on 0..6 and the title spans on 7..8.
        String fullText = labelID + " " + title;
        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
        int start = 0;
        // The text starts with labelID, so this index is always 0.
        int markerIndex = fullText.indexOf(labelID, start);
        builder.setSpan(labelSpan, markerIndex, markerIndex + labelID.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start2 = labelID.length() + 1;
        int markerIndex2 = fullText.indexOf(title, start2);
        // The title is drawn at 90% of the label size, below the bold label.
        builder.setSpan(new RelativeSizeSpan(0.9f), markerIndex2, markerIndex2 + title.length(), 0);
        builder.setSpan(titleSpan, markerIndex2, markerIndex2 + title.length(), 0);
        textView.setText(builder);
    }

    /**
     * dispatches clicks in this view to the matching listener method based on the clicked view ID
     *
     * @param view
     */
    @Override
    public void onClick(View view) {

        // Clicks that arrive after the listener has been collected are dropped.
        EticketDetailsIconViewListener listener = weakListener.get();
        if (listener != null) {

            switch (view.getId()) {
                case R.id.waze_button:
                    listener.wazeButtonClick();
                    break;
                case R.id.add_calendar_button:
                    listener.addToCalendarClick();
                    break;
                case R.id.remove_ticket_button:
                    listener.cancelEticketClick();
                    break;
                case R.id.cinema_address_text:
                    listener.cinemaAddressClick();
                    break;
            }

        }

    }

}
