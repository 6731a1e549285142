/*
 * Shows an alert dialog for editing one value and reports the entered text to the parent fragment.
 * newInstance stores the field id, title, initial text and input type in the arguments.
 * onCreateDialog reads them back, inflates the layout, fills in the title and editor, and wires up
 * the submit button. onClick then passes the field id and the current text to the listener.
 */
package com.jalnolor.app.mvc.controllers.local_details_icon.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.jalnolor.app.R

import mehdi.sakout.fancybuttons.FancyButton

class EditFieldDialogFragment : DialogFragment(), View.OnClickListener {
    companion object {
        /**
         * Each value is stored under a string key that the properties and onCreateDialog read
         * back, so the keys must match on both sides. inputType defaults to plain text.
         */
        fun newInstance(fieldId: Int, titleText: String, inputText: String?, inputType: Int = InputType.TYPE_CLASS_TEXT) : EditFieldDialogFragment {
            val args = Bundle().apply {
                this.putInt("fieldId", fieldId)
                this.putString("titleText", titleText)
                this.putString("inputText", inputText)
                this.putInt("inputType", inputType)
            }

            val editFieldDialogFragment = EditFieldDialogFragment()
            editFieldDialogFragment.arguments = args

            return editFieldDialogFragment
        }
    }


    /**
     * Read on first access, which happens in onCreateDialog; the !! throws if the fragment was
     * created without newInstance.
     */
    private val titleText: String? by lazy { arguments!!.getString("titleText") }
    private val inputType by lazy { arguments!!.getInt("inputType") }

    private var fieldId: Int = 0
    private var inputText: String? = null

    private var titleTextView: TextView? = null
    private var inputEditText: EditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogCustom)

        fieldId = arguments!!.getInt("fieldId")
        inputText = arguments!!.getString("inputText")

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        // If the service is not a LayoutInflater, the dialog is created with no custom view and no
        // submit button.
        if (inflater is LayoutInflater) {
            val dialogView = inflater.inflate(R.layout.field_edit_dialog_fragment, null)
            titleTextView = dialogView.findViewById(R.id.textview_localdetaildialog_title)
            titleTextView?.text = titleText
            inputEditText = dialogView.findViewById(R.id.edittext_localdetaildialog_input)
            inputEditText?.setText(inputText)
            inputEditText?.inputType = inputType

            val submitFancyButton: FancyButton = dialogView.findViewById(R.id.button_localdetaildialog_submit)
            submitFancyButton.setOnClickListener(this)
            builder.setView(dialogView)
        }

        return builder.create()
    }

    override fun onClick(v: View?) {
        val parentFragment = parentFragment

        // Only a parent fragment that implements the listener hears the submit; when the dialog is
        // shown from an activity, the click does nothing.
        if (parentFragment is EditFieldDialogFragmentListener) {
            parentFragment.onSubmitField(this, fieldId, inputEditText?.text.toString())
        }
    }
}
