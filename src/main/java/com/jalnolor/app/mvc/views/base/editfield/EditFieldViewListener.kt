/*
 * Callback for an edit field's button tap, receiving that field view's id.
 */
package com.jalnolor.app.mvc.views.base.editfield

interface EditFieldViewListener {
    fun onEditFieldButtonTap(id: Int)
}
