/*
 * Shows the screening times of one attribute group as a list of cells and reports a tapped
 * screening to a listener. The owning section calls updateList with the group's screens.
 * onBindViewHolder then formats each screen's time as hours and minutes, appends an asterisk for
 * cutoff screenings, and marks whether the screening is still upcoming against the server time
 * fixed at construction. Each cell gets this adapter as its click listener, so onClick maps the
 * tapped view back to a list position through its tag.
 */
package com.jalnolor.app.mvc.controllers.screens.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.screens.ScreensTypeAdapterEventsListener;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.book_by_date.cells.ScreenCellView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookByDateNestedScreeningsAdapter extends RecyclerView.Adapter<ScreenCellView> implements View.OnClickListener {

    //region Constructor
    public BookByDateNestedScreeningsAdapter(long currentServerTimestamp,
                                             String filmTitle,
                                             WeakReference<ScreensTypeAdapterEventsListener> weakListener) {
        this.currentServerTimestamp = currentServerTimestamp;
        this.filmTitle = filmTitle;
        this.weakListener = weakListener;
    }
    //endregion

    //region Fields
    private List<Screen> listOfScreenings;

    /**
     * The pattern gives 24-hour times, so a screening at 21:05 shows as "21:05" and not "9:05".
     */
    private final SimpleDateFormat screeningHourFormat = new SimpleDateFormat("HH:mm", new Locale(ValuesAppendix.LAN_LOCALE_CODE));

    /**
     * Fixed for the adapter's life, so the upcoming or past state reflects the moment the section
     * built this adapter, not the moment of binding.
     */
    private final long currentServerTimestamp;
    private final String filmTitle;
    private final WeakReference<ScreensTypeAdapterEventsListener> weakListener;
    //endregion

    @NonNull
    @Override
    public ScreenCellView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.daily_screening_cell, parent, false);

        return new ScreenCellView(cellView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ScreenCellView holder, int position) {
        Screen item = listOfScreenings.get(position);

        // dt is compared with currentServerTimestamp directly, so both must use the same unit; a
        // screening starting exactly at server time still counts as upcoming.
        long currentScreeningTimestamp = item.dt;
        // Date takes milliseconds, so dt is multiplied by 1000; dt 1,700,000 becomes 1,700,000,000
        // ms.
        Date date = new Date(currentScreeningTimestamp * 1000);
        String specialTitleAppendix = "";
        if (item.isCutoff()) {
            specialTitleAppendix = "*";
        }

        //Checking if screening is yet to come
        boolean isUpcomingScreening = currentScreeningTimestamp >= currentServerTimestamp;

        //showing these values in holder
        holder.bind(screeningHourFormat.format(date) + specialTitleAppendix, isUpcomingScreening, position);
    }

    @Override
    public int getItemCount() {
        // Before the first updateList the list is null and the adapter shows no cells.
        return (listOfScreenings != null) ? listOfScreenings.size() : 0;
    }

    public void updateList(List<Screen> listOfScreenings) {
        this.listOfScreenings = listOfScreenings;
        // Stores the given reference instead of copying it, then redraws every cell.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The cell view carries its position as an Integer tag; a view with no tag is ignored, as
        // is any click after the listener has been garbage collected.
        Integer position = (Integer) v.getTag();
        ScreensTypeAdapterEventsListener listener = weakListener.get();
        if (position != null && listener != null) {
            //Retrieving this particular screen
            Screen item = listOfScreenings.get(position);
            listener.screenSelected(item, filmTitle);
        }
    }
}
