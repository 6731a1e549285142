/*
 * Model contract the ticket-details fragment relies on, covering fetching a ticket's details and
 * cancelling a ticket, each reporting asynchronously through a listener rather than a return
 * value.
 */
package com.jalnolor.app.mvc.controllers.eticket_details;

import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModelActionsListener;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModelFetchListener;

public interface EticketDetailsIconModelMethods {

    /**
     * The fragment calls this with isCache false and expects successfullyFetchedEticketDetails or
     * failedToFetchEticketDetails on the listener.
     */
    void requestEticketDetails(int siteId,
                               String userId,
                               String transactionId,
                               boolean isCache,
                               EticketDetailsIconModelFetchListener listener);

    void convertEticketDetailsFromInputJSON(String jsonString,
                                            String userId,
                                            int siteId,
                                            EticketDetailsIconModelFetchListener listener);

    void getEticketAndContinue(Eticket eticket,
                               EticketDetailsIconModelFetchListener listener);

    /**
     * The outcome arrives on the actions listener: success with a price, or a failure with a
     * message.
     */
    void cancelEticket(int siteId,
                       String transactionId,
                       EticketDetailsIconModelActionsListener actionsListener);
}
