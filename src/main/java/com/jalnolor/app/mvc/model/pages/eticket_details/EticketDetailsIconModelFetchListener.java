/*
 * Receives fetch results: the ticket with its cinema and film attached where found, or a message
 * that may be empty.
 */
package com.jalnolor.app.mvc.model.pages.eticket_details;

import com.jalnolor.app.mvc.model.global.data_types.Eticket;

public interface EticketDetailsIconModelFetchListener extends EticketDetailsIconModelListener {
    void successfullyFetchedEticketDetails(Eticket eticket);
    void failedToFetchEticketDetails(String errorMessage);
}
