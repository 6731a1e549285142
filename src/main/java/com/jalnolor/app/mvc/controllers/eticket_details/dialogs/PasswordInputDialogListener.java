/*
 * Callback that receives the text a user typed into the password dialog.
 */
package com.jalnolor.app.mvc.controllers.eticket_details.dialogs;

public interface PasswordInputDialogListener {
    void receivedPasswordFromDialog(String password);
}
