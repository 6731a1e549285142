/*
 * Shows a modal list of upcoming days so the user can pick one. newInstance stores the selected
 * time, the server time and the day list, wrapped with Parceler, in the arguments. onCreateDialog
 * reads them back and drops the leading days that start before the server's working-day range. It
 * then hands the remaining days to a DatePickerDialogAdapter, with this fragment as the tap
 * callback. A pick goes to the parent fragment when the parent implements DatesSelectionInterface,
 * and the dialog then dismisses itself.
 */
package com.jalnolor.app.mvc.controllers.base.date_picker_dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.ListPickerDialogViewReceiveActions;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;
import com.jalnolor.app.mvc.views.base.dialogs.ListPickerDialogView;

import java.util.List;

import org.parceler.Parcels;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialogAdapter.DialogAdapterCallbackForDialog {
    /**
     * Held in seconds, like currentServerTimestamp; both are multiplied by 1000 wherever
     * milliseconds are needed.
     */
    private long selectedTimestamp; //to set current selection in the calendar
    private long currentServerTimestamp; //to determine working day/cutoff of past dates
    private List<DayHolder> availableDates;

    public interface DatesSelectionInterface {
        void receiveDateSelectionFromDialog(int position, long timestampId);
    }

    //call me to generate a new instance of dialog
    public static DatePickerDialogFragment newInstance(long selectedTimestamp, long currentServerTimestamp, List<DayHolder> availableDates){
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();

        // E.g. a selection of 0 becomes the server time, so the row for the server's current day
        // shows as selected.
        if (selectedTimestamp<=0) {
            //As necessary time defines whether a day is ongoing, we assure there will always be actual timestamp to work with
            selectedTimestamp = currentServerTimestamp;
        }

        args.putLong("selectedTimestamp", selectedTimestamp);
        args.putLong("currentServerTimestamp", currentServerTimestamp);
        // Wrapped as a plain List; onCreateDialog gets it back with Parcels.unwrap.
        args.putParcelable("availableDates", Parcels.wrap(List.class, availableDates));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if(arguments != null) {
            this.selectedTimestamp = arguments.getLong("selectedTimestamp");
            this.currentServerTimestamp = arguments.getLong("currentServerTimestamp");
            this.availableDates = Parcels.unwrap(arguments.getParcelable("availableDates"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ListPickerDialogViewReceiveActions dialogView = new ListPickerDialogView(inflater);

        // Only element 0 of the returned range is used: it is the lower bound that a day's dt must
        // reach to be shown.
        long[] workingDayRangeTimestamps = DateSharedMethods.calculateWorkingDayForTimestamp(this.currentServerTimestamp * 1000);
        //if there are available dates to display
        if ((this.availableDates != null) && (this.availableDates.size()>0)) {
            int startIndexForDisplaying = -1;
            // The loop stops at the first day whose dt reaches the bound, so the list is expected
            // in ascending order; e.g. dt values [a, b, c] with only a below the bound give index
            // 1 and show b and c.
            for (int i=0; (startIndexForDisplaying == -1) && i<this.availableDates.size(); i++) {
                if (this.availableDates.get(i).dt >= workingDayRangeTimestamps[0]) {
                    startIndexForDisplaying = i;
                }
            }

            // When no day reaches the bound, the index stays -1 and the full list is shown uncut.
            if (startIndexForDisplaying > -1) {
                //cut dates that had already passed
                this.availableDates = this.availableDates.subList(startIndexForDisplaying, this.availableDates.size());
            }

            dialogView.ConnectAdapterToRecycler(new DatePickerDialogAdapter(this.availableDates, this.selectedTimestamp, this.currentServerTimestamp, this));
        }

        builder.setView(dialogView.getRootView())
                .setTitle(getString(R.string.daily_date_picker));

        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
            builder.setNeutralButton(R.string.dialog_close_button, null);
        } else {
            builder.setPositiveButton(R.string.dialog_close_button, null);
        }

        return builder.create();
    }

    @Override
    public void DialogAdapterTimestampSelected(int position, long timestamp) {
        Fragment callingFragment =  getParentFragment();

        // Because of the instanceof check, a missing or non-implementing parent just loses the
        // pick, and the dialog closes either way.
        if (callingFragment instanceof DatePickerDialogFragment.DatesSelectionInterface) {
            ((DatePickerDialogFragment.DatesSelectionInterface) callingFragment).receiveDateSelectionFromDialog(position, timestamp);
        }

        dismiss();
    }
}
