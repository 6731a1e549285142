/*
 * Callbacks for taps on the ticket details screen's buttons and address text.
 */
package com.jalnolor.app.mvc.views.eticket_details;

public interface EticketDetailsIconViewListener {

    void wazeButtonClick();

    void addToCalendarClick();

    void shareEticketClick();

    void cancelEticketClick();

    void cinemaAddressClick();
}
