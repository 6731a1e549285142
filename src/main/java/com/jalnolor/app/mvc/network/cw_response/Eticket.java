/*
 * Gson target of one entry of the bookings answer, which BookingApiController returns as a list.
 * The primitive fields keep 0 or false when the answer lacks them.
 */
package com.jalnolor.app.mvc.network.cw_response;

/**
 * A booking of the user as the bookings API lists it. eventDate is "yyyy-MM-dd'T'H:m:s",
 * eventPoster is "<film code>.jpg" and venueName is "Screen <number>".
 */
public class Eticket {

    public String transactionId;
    public String referenceNumber;
    public String eventName;
    public int relatedSiteId;
    public boolean refunded;
    public String eventDate;
    public int eventId;
    public String eventPoster;
    public String eventRating;
    public String venueName;
    public String customerId;
}
