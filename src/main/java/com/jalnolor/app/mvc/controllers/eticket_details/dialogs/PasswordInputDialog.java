/*
 * Shows an alert with a password field and hands the typed text to the parent fragment when the
 * positive button is pressed. onCreateDialog inflates the layout and keeps the EditText in a field
 * so that onClick can read it later. Both buttons use this class as their listener. The parent
 * fragment must implement PasswordInputDialogListener to receive anything.
 */
package com.jalnolor.app.mvc.controllers.eticket_details.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jalnolor.app.R;

public class PasswordInputDialog extends DialogFragment implements DialogInterface.OnClickListener{
    EditText passwordEditTextView;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.password_input_dialog, null);
        passwordEditTextView = view.findViewById(R.id.password_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        builder.setTitle(getString(R.string.eticket_cancel_password_dialog_title))
                .setView(view)
                .setNegativeButton(getString(R.string.purchase_webpage_roadblock_cancel), this)
                .setPositiveButton(getString(R.string.eticket_cancel_confirm_dialog_approve_button), this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clicks are ignored unless the parent fragment implements the listener and onCreateDialog
        // has already set the field.
        if (getParentFragment() instanceof PasswordInputDialogListener && passwordEditTextView != null) {
            PasswordInputDialogListener listener = (PasswordInputDialogListener) getParentFragment();
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    listener.receivedPasswordFromDialog(passwordEditTextView.getText().toString());
                    break;
                // The negative button only lets the dialog close and sends nothing back.
                default:
                    break;
            }
        }
    }
}
