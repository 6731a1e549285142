/*
 * Callbacks a parent fragment implements to learn which way a tagged confirmation was answered.
 */
package com.jalnolor.app.mvc.views.booking_icon.dialogs;

public interface ConfirmationDialogListener {
    void confirmationGranted(String tag);
    void confirmationDenied(String tag);
}
