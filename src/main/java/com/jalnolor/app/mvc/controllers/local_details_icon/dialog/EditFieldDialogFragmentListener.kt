/*
 * Callback that a parent fragment implements to receive an edited field's new value.
 */
package com.jalnolor.app.mvc.controllers.local_details_icon.dialog

import androidx.fragment.app.DialogFragment

interface EditFieldDialogFragmentListener {
    fun onSubmitField(dialog: DialogFragment, fieldId: Int, newValue: String?)
}
