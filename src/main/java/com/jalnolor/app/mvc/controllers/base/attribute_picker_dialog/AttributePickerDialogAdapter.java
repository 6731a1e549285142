/*
 * Feeds a list of attribute strings into the shared list picker dialog view, one row per string. A
 * string equal to "---" becomes a separator row with nothing bound to it. Every other string is
 * shown either as the value of its matching shared attribute type or, when none matches, as the
 * raw string. The row equal to the current filter is flagged as selected. The dialog callback is
 * handed to each cell, so a tap can reach the owning dialog without passing through the adapter.
 */
package com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.mvc.views.base.dialogs.ListPickerDialogView;
import com.common.AttrsType;

import java.util.List;

public class AttributePickerDialogAdapter extends RecyclerView.Adapter<ListPickerDialogView.ListDialogCellView> {
    /**
     * Given to each cell built in onCreateViewHolder; the adapter itself never calls it.
     */
    private final DialogAdapterCallbackForDialog callbackForDialog;

    //report current selection
    private final String selectedFilter;
    private final List<String> availableAttributesToChooseFrom;

    AttributePickerDialogAdapter(List<String> availableAttributesToChooseFrom, String selectedFilter, DialogAdapterCallbackForDialog callbackForDialog){
        this.callbackForDialog = callbackForDialog;
        this.availableAttributesToChooseFrom = availableAttributesToChooseFrom;
        this.selectedFilter = selectedFilter;
    }

    public interface DialogAdapterCallbackForDialog {
        void DialogAdapterAttributeSelected(int position, String key);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact string "---" maps to separator type 0; e.g. ["Size", "---", "Color"]
        // gives types 1, 0, 1.
        int type = 1;//regular attribute
        switch (availableAttributesToChooseFrom.get(position)) {
            case "---":
                type = 0;//separator
                break;
        }
        return type;
    }

    @NonNull
    @Override
    public ListPickerDialogView.ListDialogCellView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ListPickerDialogView.ListDialogCellView(parent, viewType, callbackForDialog);
    }

    @Override
    public void onBindViewHolder(@NonNull ListPickerDialogView.ListDialogCellView holder, int position) {
        switch (holder.viewType) {
            case 0:
                //separator
                break;
            case 1:
                //regular attribute cell
                //proper displaying of attributes:
                //verify whether the supplied item key is a known shared string key and display the value accordingly
                //otherwise, display the uncut string value
                String sourceValue = availableAttributesToChooseFrom.get(position);
                AttrsType attrType = AttrsType.BuildFromShared(sourceValue);
                String attrValueToShow = (attrType != null) ? attrType.value : sourceValue;

                // The display text and the original string are bound together, so a pick can
                // report the raw key rather than the shown value. Selection is an exact equals
                // against selectedFilter, so a null filter marks no row.
                holder.BindAttributeCell(attrValueToShow, position, sourceValue, availableAttributesToChooseFrom.get(position).equals(selectedFilter));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return availableAttributesToChooseFrom.size();
    }
}
