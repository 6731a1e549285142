/*
 * Display contract for the ticket-details screen: the fragment pushes each label and value, the QR
 * bitmap and state toggles through it, and reads the root view from the base delegate.
 */
package com.jalnolor.app.mvc.controllers.eticket_details;

import android.graphics.Bitmap;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public interface EticketDetailsIconViewMethods extends MVCViewBaseDelegate {

    /**
     * The fragment passes 0 as the width.
     */
    void bindThumbnail(String filmCode, int width);
    void bindCertificationIcon(String iconCode);
    void bindDate(String label, String date);
    void bindTime(String label, String time);
    void bindTicketType(String label, String ticketsType);
    void bindQuantity(String label, String quantity);
    void bindSeatsType(String label, String seatsType);
    void bindCinemaName(String label, String cinemaName);
    void bindCinemaAddress(String label, String cinemaAddress);
    void bindScreenNum(String label, String screenNum);
    void bindBookingReference(String label, String bookingRef);
    void bindLoadingMessageText(String message);
    void bindQRCode(Bitmap bitmap);
    /**
     * Told whether Waze is installed, as found through the package manager.
     */
    void setNavigationButtons(boolean hasWazeInstalled);
    void disableEticketRemovalButton();
    /**
     * Shown while authenticating and cancelling, and hidden on each outcome.
     */
    void toggleLoadingMessageVisibility(boolean isVisible);
    void showSnackBarWithMessage(String message);
    void presentDeliveryMethodWarningMessage(String message);
}
