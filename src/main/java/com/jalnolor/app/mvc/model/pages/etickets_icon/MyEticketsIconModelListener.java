/*
 * Callbacks through which the e-ticket model returns a ticket list or a failure message.
 */
package com.jalnolor.app.mvc.model.pages.etickets_icon;

import com.jalnolor.app.mvc.model.global.data_types.Eticket;

import java.util.List;

public interface MyEticketsIconModelListener {
    //returns received etickets or error
    public void receiveListOfEtickets(List<Eticket> eticketList, boolean cachedResponse);
    /**
     * Receives the localized message text, not the numeric code.
     */
    public void failedToFetchListOfEtickets(String message);
}
