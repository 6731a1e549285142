/*
 * Shows a two-button confirmation alert whose title, message and button labels come from the
 * fragment's argument bundle, and reports the answer to the parent fragment. newInstance packs the
 * four strings under fixed keys. onCreateDialog reads them back through createInitialData and
 * builds the alert. onClick turns the pressed button into confirmationGranted or
 * confirmationDenied, passing the dialog's tag. When the locale code is "he" the grant and deny
 * labels trade buttons, and onClick reverses its mapping the same way, so the callback always
 * matches the label the user pressed.
 */
package com.jalnolor.app.mvc.views.booking_icon.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

public class ConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    //region Static factory method
    public static ConfirmationDialog newInstance(String title,
                                                 String body,
                                                 String grantButtonTxt,
                                                 String denyButtonTxt) {
        ConfirmationDialog fragment = new ConfirmationDialog();
        // The strings live in the arguments rather than in fields so they survive the fragment
        // being recreated, because the framework restores arguments but not fields. These keys
        // must match the ones read in createInitialData.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", body);
        args.putString("grantButton", grantButtonTxt);
        args.putString("denyButton", denyButtonTxt);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Instance fields
    private String title;
    private String message;
    private String grantButton;
    private String denyButton;
    //endregion

    //region Initial data
    private void createInitialData(Bundle args) {
        this.title = args.getString("title");
        this.message = args.getString("message");
        this.grantButton = args.getString("grantButton");
        this.denyButton = args.getString("denyButton");
    }
    //endregion

    //region Instance fields pre-show style
    public void setCustomTitle(TextView title) {
    }
    //endregion

    //region Dialog callbacks
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        Bundle args = getArguments();
        // Without arguments the alert is built with no title, message or buttons.
        if (args != null) {
            createInitialData(args);
            alertDialogBuilder.setTitle(title).setMessage(this.message);
            // Hebrew layout swaps the grant and deny buttons
            if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
                alertDialogBuilder.setPositiveButton(this.denyButton, this)
                        .setNegativeButton(this.grantButton, this);
            } else {
                alertDialogBuilder.setPositiveButton(this.grantButton, this)
                        .setNegativeButton(this.denyButton, this);
            }
        }
        return alertDialogBuilder.create();
    }
    //endregion

    //region Input event callbacks
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clicks do nothing unless the parent fragment implements ConfirmationDialogListener. The
        // fragment's tag is forwarded so one parent can tell several confirmations apart.
        if (getParentFragment() instanceof ConfirmationDialogListener) {
            ConfirmationDialogListener parent = (ConfirmationDialogListener) getParentFragment();
            if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
                // In the Hebrew layout the grant label sits on the negative button, so a negative
                // click means granted and a positive click means denied.
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        parent.confirmationGranted(this.getTag());
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        parent.confirmationDenied(this.getTag());
                        break;
                }
            } else {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        parent.confirmationDenied(this.getTag());
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        parent.confirmationGranted(this.getTag());
                        break;
                }
            }
        }
    }
    //endregion
}
