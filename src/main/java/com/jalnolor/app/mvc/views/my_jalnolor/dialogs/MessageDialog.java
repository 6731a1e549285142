/*
 * Shows a titled message in an AlertDialog with one close button, reading title and message from
 * its arguments so they survive re-creation. Pressing the button tells a parent fragment that
 * implements MessageDialogListener.
 */
package com.jalnolor.app.mvc.views.my_jalnolor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;

public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private String title;
    private String message;

    /**
     * Title and message go into the arguments bundle rather than fields, since the framework
     * restores arguments when it re-creates the fragment.
     */
    public static MessageDialog newInstance(String title, String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    private void createInitialData(Bundle args) {
        title = args.getString("title");
        message = args.getString("message");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        Bundle args = this.getArguments();
        // Without arguments the dialog is built with no title, message or button.
        if (null != args) {
            createInitialData(args);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.my_jalnolor_error_close_button), this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only a parent fragment is told; when shown from an activity's fragment manager the
        // parent is null and no one hears of it. Dismissing by back press or an outside tap does
        // not reach this method.
        Fragment parent = getParentFragment();
        if (parent instanceof MessageDialogListener) {
            ((MessageDialogListener) parent).messageDialogDismissed();
        }
    }
}
