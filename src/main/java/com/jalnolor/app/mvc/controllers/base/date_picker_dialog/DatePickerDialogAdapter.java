/*
 * Feeds a list of selectable days into the shared list picker dialog view, one date row each. Each
 * row is captioned today, tomorrow or a formatted full date, judged against the server time passed
 * in rather than the device clock. A row is marked selected when it falls on the same day as the
 * current selection. The selection time, the server time and each DayHolder dt are held in seconds
 * and scaled to milliseconds wherever a Calendar or formatter needs them. Taps reach the dialog
 * through the callback given to each cell.
 */
package com.jalnolor.app.mvc.controllers.base.date_picker_dialog;

import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;
import com.jalnolor.app.mvc.views.base.dialogs.ListPickerDialogView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatePickerDialogAdapter extends RecyclerView.Adapter<ListPickerDialogView.ListDialogCellView> {
    private final DialogAdapterCallbackForDialog dialogReceiver;

    /**
     * Compared by calendar day only, so any time within the selected day marks that row.
     */
    private final long currentTimestampSelection;
    private final long currentServerTimestamp;
    private final List<DayHolder> availableDaysToChooseFrom;

    public DatePickerDialogAdapter(List<DayHolder> availableDaysToChooseFrom, long currentTimestampSelection, long currentServerTimestamp, DialogAdapterCallbackForDialog dialogReceiver){
        this.dialogReceiver = dialogReceiver;
        this.availableDaysToChooseFrom = availableDaysToChooseFrom;
        this.currentTimestampSelection = currentTimestampSelection;
        this.currentServerTimestamp = currentServerTimestamp;
    }

    public interface DialogAdapterCallbackForDialog {
        void DialogAdapterTimestampSelected(int position, long timestamp);
    }

    @Override
    public ListPickerDialogView.ListDialogCellView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ListPickerDialogView.ListDialogCellView(parent, viewType, this.dialogReceiver);
    }

    @Override
    public void onBindViewHolder(@NonNull ListPickerDialogView.ListDialogCellView holder, int position) {
        Resources resources = holder.itemView.getResources();

        switch (holder.viewType) {
            case 0:
                //separator
                break;
            case 1:
                //regular date cell
                String dayCaption = "";
                int closeDay = this.IsCloseDay(this.availableDaysToChooseFrom.get(position).dt);
                switch (closeDay) {
                    case 0:
                        //Today
                        dayCaption = resources.getString(R.string.date_format_today);
                        break;
                    case 1:
                        //Tomorrow
                        dayCaption = resources.getString(R.string.date_format_tomorrow);
                        break;
                    case 2:
                        //any other date
                        dayCaption = DateSharedMethods.formatWorkDayForGivenTimestamp(this.availableDaysToChooseFrom.get(position).dt * 1000L, "EE, dd MMMM yyyy");
                        break;
                }

                // A fresh Calendar is built on every bind from the selection time; SameDay then
                // compares it with the row's dt.
                Calendar currentTimestampSelectionCalendar = Calendar.getInstance();
                currentTimestampSelectionCalendar.setTime(new Date(this.currentTimestampSelection * 1000));

                holder.BindDateCell(dayCaption, position, this.availableDaysToChooseFrom.get(position).dt, DateSharedMethods.SameDay(currentTimestampSelectionCalendar, this.availableDaysToChooseFrom.get(position).dt));
                break;
        }
    }

    /**
     * Returns 0 when timestamp falls on the server's current day, 1 on the following day and 2
     * otherwise. E.g. with server time on day D, a row on day D+1 fails the first same-day test,
     * then matches once the calendar has moved one day forward, giving 1.
     */
    private int IsCloseDay(long timestamp) {
        int modeOfCloseDay = 2;//0 - today, 1 - tomorrow, 2 - regular date
        Calendar serverTimeCalendar = Calendar.getInstance();
        serverTimeCalendar.setTimeInMillis(this.currentServerTimestamp * 1000);

        if (DateSharedMethods.SameDay(serverTimeCalendar, timestamp)) {return 0;}

        // Calendar.add rolls the month and year over, so on the last day of a month the first of
        // the next month is still found as tomorrow.
        serverTimeCalendar.add(Calendar.DATE,1);
        if (DateSharedMethods.SameDay(serverTimeCalendar, timestamp)) {
            return 1;
        }

        return modeOfCloseDay;
    }
    @Override
    public int getItemCount() {
        return this.availableDaysToChooseFrom.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 1, so this adapter produces no separator rows.
        int type = 1;//regular date
        return type;
    }
}
