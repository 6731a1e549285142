/*
 * Operations the list picker dialog view offers the picker fragments: besides the base view
 * delegate, it accepts the adapter that fills its list.
 */
package com.jalnolor.app.mvc.controllers.base.attribute_picker_dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public interface ListPickerDialogViewReceiveActions extends MVCViewBaseDelegate {
    void ConnectAdapterToRecycler(RecyclerView.Adapter adapterObjectToSet);

}
