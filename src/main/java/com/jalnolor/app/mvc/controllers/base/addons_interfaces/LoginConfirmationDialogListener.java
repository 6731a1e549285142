/*
 * Callback pair a login confirmation dialog reports its approve or deny outcome through.
 */
package com.jalnolor.app.mvc.controllers.base.addons_interfaces;

public interface LoginConfirmationDialogListener {
    void loginConfirmationDialogApproved();
    void loginConfirmationDialogDenied();
}
