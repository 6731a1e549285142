/*
 * Receives cancellation results: the summed price of the cancelled ticket's detail items, or an
 * error message.
 */
package com.jalnolor.app.mvc.model.pages.eticket_details;

public interface EticketDetailsIconModelActionsListener extends EticketDetailsIconModelListener {
    void successfullyCanceledEticket(Double sum);
    void failedToCancelEticket(String message);
}
