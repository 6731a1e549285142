/*
 * Shows a modal list of attribute strings so the user can pick one filter value. newInstance packs
 * the list and the current filter into the fragment arguments. onCreateDialog unpacks them, builds
 * a list picker view and attaches an AttributePickerDialogAdapter with this fragment as the tap
 * callback. A pick is forwarded to the parent fragment through AttributeSelectionInterface, and
 * the dialog then closes itself. The only button is a close button with no listener.
 */
package com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.base.dialogs.ListPickerDialogView;

import java.util.ArrayList;
import java.util.List;

public class AttributePickerDialogFragment extends DialogFragment implements AttributePickerDialogAdapter.DialogAdapterCallbackForDialog {
    private List<String> availableAttributesForSelection;
    private String selectedFilter;

    public interface AttributeSelectionInterface {
        void receiveAttributeSelectionFromDialog(int position, String subCategoryKey);
    }

    //call me to generate a new instance of dialog
    public static AttributePickerDialogFragment newInstance(List<String> availableValues, String selectedFilter){
        AttributePickerDialogFragment fragment = new AttributePickerDialogFragment();
        Bundle args = new Bundle();
        // The cast requires callers to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        args.putStringArrayList("availableAttrs", (ArrayList<String>) availableValues);
        args.putString("selectedFilter", selectedFilter);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments both fields stay null, no adapter is attached and the dialog opens
        // with an empty list.
        if(arguments != null) {
            availableAttributesForSelection = arguments.getStringArrayList("availableAttrs");
            selectedFilter = arguments.getString("selectedFilter");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ListPickerDialogViewReceiveActions dialogView = new ListPickerDialogView(inflater);

        //if there are subCategories to display
        if ((availableAttributesForSelection != null) && (availableAttributesForSelection.size()>0)) {
            dialogView.ConnectAdapterToRecycler(new AttributePickerDialogAdapter(availableAttributesForSelection, selectedFilter, this));
        }
        builder.setView(dialogView.getRootView())
                .setTitle(getString(R.string.presenter_filter_dialog_title));

        // For the "he" locale the close button sits in the neutral slot instead of the positive
        // one; with a null listener, either button only dismisses the dialog.
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
            builder.setNeutralButton(R.string.dialog_close_button, null);
        } else {
            builder.setPositiveButton(R.string.dialog_close_button, null);
        }

        return builder.create();
    }

    @Override
    public void DialogAdapterAttributeSelected(int position, String subCategoryKey) {
        // The parent is cast without a type check, so it must implement
        // AttributeSelectionInterface; with no parent the pick is dropped, but the dialog still
        // dismisses.
        Fragment callingFragment =  getParentFragment();

        if (callingFragment != null) {
            ((AttributeSelectionInterface) callingFragment).receiveAttributeSelectionFromDialog(position, subCategoryKey);
        }

        dismiss();
    }
}
