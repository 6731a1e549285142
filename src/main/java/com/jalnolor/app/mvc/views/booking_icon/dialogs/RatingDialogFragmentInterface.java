/*
 * Callbacks a parent fragment implements to receive the rating prompt's outcome.
 */
package com.jalnolor.app.mvc.views.booking_icon.dialogs;

public interface RatingDialogFragmentInterface {
    void ratingDialogApproved();
    void ratingDialogPostponed();
    void ratingDialogDenied();
}
