/*
 * Shared base of both e-ticket listeners, carrying only the network-failure message.
 */
package com.jalnolor.app.mvc.model.pages.eticket_details;

interface EticketDetailsIconModelListener {
    void failedDueToNetworkError(String message);
}
