/*
 * Callback a parent fragment implements to hear MessageDialog's close button.
 */
package com.jalnolor.app.mvc.views.my_jalnolor.dialogs;

public interface MessageDialogListener {
    void messageDialogDismissed();
}
