/*
 * Builds the content of a list picker dialog: a title and a vertical RecyclerView that a
 * controller fills by passing its adapter to ConnectAdapterToRecycler. The nested
 * ListDialogCellView is the row holder for that list. Each row is either a divider or a selectable
 * item, and each item serves a date picker or an attribute picker, depending on which constructor
 * built it. A click on an item row reports its position and its stored timestamp or attribute to
 * the matching adapter callback. When the app language code is "he", the list, the title and the
 * row text switch to right-to-left.
 */
package com.jalnolor.app.mvc.views.base.dialogs;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.AttributePickerDialogAdapter;
import com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog.ListPickerDialogViewReceiveActions;
import com.jalnolor.app.mvc.controllers.base.date_picker_dialog.DatePickerDialogAdapter;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

public class ListPickerDialogView implements ListPickerDialogViewReceiveActions {

    private final View frag;
    private final RecyclerView listRecycler;
    private final TextView title;


    public ListPickerDialogView(LayoutInflater inflater){
        // Inflated without a parent, so the root layout params from the XML are not applied. The
        // caller gets the view through getRootView and places it.
        this.frag = inflater.inflate(R.layout.attr_filter_dialog,null);
        this.title = frag.findViewById(R.id.attr_title);
        this.listRecycler = frag.findViewById(R.id.attr_recycler);

        // The language code is read only once, here. Changing it after construction does not flip
        // an existing view's direction.
        if(ValuesAppendix.LAN_LOCALE_CODE.equals("he")){
            listRecycler.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            title.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // false means the list is not reversed, so the first item sits at the top.
        listRecycler.setLayoutManager(new LinearLayoutManager(this.frag.getContext(),LinearLayoutManager.VERTICAL,false));

    }

    @Override
    public View getRootView() {
        return this.frag;
    }

    @Override
    public void ConnectAdapterToRecycler(RecyclerView.Adapter dialogRecyclerAdapter) {
        this.listRecycler.setAdapter(dialogRecyclerAdapter);
    }

    /**
     * The viewType given to either constructor chooses the row kind: 0 is a divider and 1 is a
     * selectable item.
     */
    public static class ListDialogCellView extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleTextView;
        ImageView selectedIconImageView;

        public int viewType;
        /**
         * Position and value are the ones from the last Bind call, and they are what onClick
         * reports for this row.
         */
        int positionOfCell;
        long currentTimestamp;
        String currentAttribute;
        /**
         * Only the listener that matches dialogDataType is set. The other one stays null.
         */
        AttributePickerDialogAdapter.DialogAdapterCallbackForDialog attributesInputEventsListener;
        DatePickerDialogAdapter.DialogAdapterCallbackForDialog datesInputEventsListener;
        final DialogDataType dialogDataType;

        public ListDialogCellView(ViewGroup parent, int viewType,
                                  DatePickerDialogAdapter.DialogAdapterCallbackForDialog datesInputEventsListener) {
            // The row view has to exist before super() runs, so it comes from a static helper that
            // needs no instance fields.
            super(InflateViewBasedOnType(parent, viewType));

            // Fixes this row as a date row for its whole life, even after it is recycled.
            this.dialogDataType = DialogDataType.DATES;

            this.datesInputEventsListener = datesInputEventsListener;

            PopulateProperties(viewType);
        }

        public ListDialogCellView(ViewGroup parent, int viewType,
                                  AttributePickerDialogAdapter.DialogAdapterCallbackForDialog attributesInputEventsListener) {
            super(InflateViewBasedOnType(parent, viewType));

            this.dialogDataType = DialogDataType.ATTRIBUTES;

            this.attributesInputEventsListener = attributesInputEventsListener;

            PopulateProperties(viewType);
        }

        /**
         * Maps viewType 0 to the divider layout and 1 to the item layout.
         */
        public static View InflateViewBasedOnType(ViewGroup parent, int viewType) {

            int layoutRes = 0;
            switch (viewType) {
                case 0:
                    layoutRes = R.layout.attr_filter_divider;
                    break;
                case 1:
                    layoutRes = R.layout.attr_filter_item;
                    break;
            }

            // attachToRoot is false because RecyclerView attaches the row itself. Passing parent
            // still lets the row take its layout params.
            return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        }

        /**
         * Only item rows (type 1) have title and icon views and take clicks. Divider rows leave them
         * null, so the Bind methods may only be called on type 1 rows.
         */
        private void PopulateProperties(int viewType) {
            this.viewType = viewType;

            if (viewType == 1) {
                this.titleTextView = itemView.findViewById(R.id.attr_item);
                this.selectedIconImageView = itemView.findViewById(R.id.selected_icon);
                itemView.setOnClickListener(this);
            }
        }

        /**
         * Stores the position and timestamp that a later click on this row sends to the date
         * callback.
         */
        public void BindDateCell(String bindingText, int positionOfCell, long currentTimestamp, boolean isSelected) {
            BindSharedBetweenCells(bindingText, isSelected);
            this.positionOfCell = positionOfCell;
            this.currentTimestamp = currentTimestamp;
        }

        /**
         * Stores the position and attribute that a later click on this row sends to the attribute
         * callback.
         */
        public void BindAttributeCell(String bindingText, int positionOfCell, String currentAttribute, boolean isSelected) {
            BindSharedBetweenCells(bindingText, isSelected);
            this.positionOfCell = positionOfCell;
            this.currentAttribute = currentAttribute;
        }

        private void BindSharedBetweenCells(String bindingText, boolean isSelected) {
            this.titleTextView.setText(bindingText);
            // Right-aligns the row text when the app language code is "he".
            if(ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
                this.titleTextView.setGravity(Gravity.RIGHT);
            }
            // INVISIBLE keeps the icon's space, so titles stay lined up whether or not a row is
            // selected.
            this.selectedIconImageView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View itemView) {
            // The callback is chosen by the type set in the constructor. For example, a row built
            // with the date listener calls DialogAdapterTimestampSelected(positionOfCell,
            // currentTimestamp).
            switch (dialogDataType) {
                case DATES:
                    datesInputEventsListener.DialogAdapterTimestampSelected(positionOfCell, currentTimestamp);
                    break;
                case ATTRIBUTES:
                    attributesInputEventsListener.DialogAdapterAttributeSelected(positionOfCell, currentAttribute);
                    break;
            }
        }

        enum DialogDataType {
            DATES,
            ATTRIBUTES
        }
    }
}
