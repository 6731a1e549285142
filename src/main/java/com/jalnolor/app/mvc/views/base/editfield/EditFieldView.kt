/*
 * Shows a text value with an edit button, falling back to a default string when the text is null,
 * and passes taps to a weakly held listener. Tap handling only works while the view is attached to
 * a window.
 */
package com.jalnolor.app.mvc.views.base.editfield

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalnolor.app.R

import java.lang.ref.WeakReference

class EditFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr:Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Held weakly so this view does not keep its listener alive. Taps are dropped before
     * setListener is called or after the listener is collected.
     */
    private var listener: WeakReference<EditFieldViewListener> = WeakReference(null)

    private var defaultText:String

    init {
        defaultText = context.getString(R.string.local_details_blank_input_text)
        // The layout is not attached during inflation and is then added as the only child.
        val editFieldView = LayoutInflater.from(context).inflate(R.layout.view_edit_field,this,false)
        addView(editFieldView)
    }


    /**
     * A null value shows the blank-input string loaded at construction.
     */
    fun setText(text: String?) {
        text?.let {
            findViewById<TextView>(R.id.textview_editfield_input).text = it
        } ?: run {
            findViewById<TextView>(R.id.textview_editfield_input).text = defaultText
        }
    }

    fun setListener(listener: EditFieldViewListener){
        this.listener = WeakReference(listener)
    }

    override fun onClick(v: View?) {
        listener.get()?.let {
            // Passes this view's own id, not the button's, so one listener can tell several fields
            // apart.
            it.onEditFieldButtonTap(id)
        }
    }

    override fun onDetachedFromWindow() {
        // Clearing here and setting again on attach keeps the button from calling back while
        // detached.
        findViewById<ImageView>(R.id.imageview_editfield_editbutton).setOnClickListener(null)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        findViewById<ImageView>(R.id.imageview_editfield_editbutton).setOnClickListener(this)
        super.onAttachedToWindow()
    }

}
