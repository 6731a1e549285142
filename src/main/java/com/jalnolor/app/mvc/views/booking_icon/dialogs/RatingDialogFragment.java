/*
 * Shows a fixed rating prompt with approve, postpone and deny choices, all text taken from string
 * resources, and reports the choice to a parent fragment implementing
 * RatingDialogFragmentInterface. Button slots depend on the locale code. Normally approve is
 * positive, postpone neutral and deny negative. For "he", deny is positive, approve neutral and
 * postpone negative. onClick mirrors whichever mapping onCreateDialog used, so each callback
 * matches the label pressed.
 */
package com.jalnolor.app.mvc.views.booking_icon.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

public class RatingDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    //region Dialog callbacks
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // Title and message come from resources, so the dialog needs no arguments and is rebuilt
        // the same way after recreation.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        alertDialogBuilder.setTitle(getString(R.string.rating_dialog_title));
        alertDialogBuilder.setMessage(getString(R.string.rating_dialog_message));
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
            alertDialogBuilder.setPositiveButton(getString(R.string.rating_dialog_deny), this);
            alertDialogBuilder.setNeutralButton(getString(R.string.rating_dialog_approve), this);
            alertDialogBuilder.setNegativeButton(getString(R.string.rating_dialog_postpone), this);
        } else {
            alertDialogBuilder.setPositiveButton(getString(R.string.rating_dialog_approve), this);
            alertDialogBuilder.setNeutralButton(getString(R.string.rating_dialog_postpone), this);
            alertDialogBuilder.setNegativeButton(getString(R.string.rating_dialog_deny), this);
        }
        return alertDialogBuilder.create();
    }
    //endregion

    //region Input event callbacks
    @Override
    public void onClick(final DialogInterface dialogInterface, int whichButton) {
        // Without a parent fragment implementing the interface, a click does nothing beyond the
        // alert's own dismissal.
        if (getParentFragment() instanceof RatingDialogFragmentInterface) {
            RatingDialogFragmentInterface parent = (RatingDialogFragmentInterface)getParentFragment();
            // The locale is read again here rather than remembered, so it must stay the same
            // between building the dialog and the click for the callback to match the label.
            if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
                switch (whichButton) {
                    case Dialog.BUTTON_NEGATIVE:
                        parent.ratingDialogPostponed();
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                        parent.ratingDialogApproved();
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        parent.ratingDialogDenied();
                        break;
                }
            } else {
                switch (whichButton) {
                    case Dialog.BUTTON_NEGATIVE:
                        parent.ratingDialogDenied();
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                        parent.ratingDialogPostponed();
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        parent.ratingDialogApproved();
                        break;
                }
            }

        }
    }
    //endregion
}
