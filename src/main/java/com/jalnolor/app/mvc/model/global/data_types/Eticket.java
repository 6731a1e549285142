/*
 * Ticket model built either through the full constructor or from an order through
 * FormatEticketDetails and FormatEticketDetailsFromInputJSON, which both go through fromBooking.
 * The event date stays a raw string and is parsed again on each call to the date, time, sort and
 * cancel helpers, each with its own fallback when parsing fails. Price and quantity are summed
 * over detailItems, and the cinema and film are set afterwards through their setters.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.google.gson.Gson;

import org.parceler.Parcel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A booked ticket as the Etickets table keeps it, with its detail items (kept in their own table)
 * and, once looked up, its cinema and film. eventDate is "yyyy-MM-dd'T'H:m:s"; a null userId marks
 * a guest's ticket.
 */
@Parcel
public class Eticket {

    /**
     * Hours, minutes and seconds use single-letter patterns, which on parsing accept both "9:5:0"
     * and "09:05:00".
     */
    private static final String EVENT_DATE_FORMAT = "yyyy-MM-dd'T'H:m:s";

    String transactionId;
    String referenceNumber;
    String eventName;
    int siteId;
    boolean isRefunded;
    String eventDate;
    int eventId;
    String filmCode;
    String certificationCode;
    String screenNum;
    String userId;
    String deliveryMethodId;
    /**
     * Non-null after the full constructor; the no-argument constructor leaves it null until
     * setDetailItems.
     */
    List<EticketDetailItem> detailItems;

    /**
     * Both stay null until set through their setters.
     */
    Cinema associatedCinema;
    Movie associatedFilm;

    /**
     * Parceler builds instances through a no-argument constructor.
     */
    public Eticket() {
    }

    /**
     * A null detailItems starts an empty list; the items are attached later.
     */
    public Eticket(String transactionId, String referenceNumber, String eventName, int siteId, boolean isRefunded, String eventDate, int eventId, String filmCode, String certificationCode, String screenNum, String userId, String deliveryMethodId, List<EticketDetailItem> detailItems) {
        this.transactionId = transactionId;
        this.referenceNumber = referenceNumber;
        this.eventName = eventName;
        this.siteId = siteId;
        this.isRefunded = isRefunded;
        this.eventDate = eventDate;
        this.eventId = eventId;
        this.filmCode = filmCode;
        this.certificationCode = certificationCode;
        this.screenNum = screenNum;
        this.userId = userId;
        this.deliveryMethodId = deliveryMethodId;
        this.detailItems = detailItems != null ? detailItems : new ArrayList<EticketDetailItem>();
    }

    /**
     * The ticket of an order (the order API's answer). The order names no customer, so the ticket
     * has no userId.
     */
    public static Eticket FormatEticketDetails(Order order) {
        // getBooking() is called twice because the order wraps a booking object that holds the
        // booking itself. A non-numeric site id throws NumberFormatException.
        BookingRegalResponse booking = order.getBooking().getBooking();
        return fromBooking(booking, booking.getBookingNumber(), Integer.parseInt(booking.getSiteId()), null);
    }

    /**
     * The ticket of an order the booking page handed over as JSON. Returns null when the JSON
     * holds no booking.
     */
    public static Eticket FormatEticketDetailsFromInputJSON(String json, String bookingReference, int siteId, String userId) {
        // A missing order, booking wrapper or booking yields null instead of a ticket.
        Order order = new Gson().fromJson(json, Order.class);
        if (order == null || order.getBooking() == null || order.getBooking().getBooking() == null)
            return null;
        // Uses the caller's reference, site and user rather than the booking's own number and site
        // id, as FormatEticketDetails does.
        return fromBooking(order.getBooking().getBooking(), bookingReference, siteId, userId);
    }

    /**
     * One detail item per seat: the ticket's type as code and name, quantity 1, the seat (row and
     * number, e.g. "C7") and the price, which the order gives in cents.
     */
    private static Eticket fromBooking(BookingRegalResponse booking, String referenceNumber, int siteId, String userId) {
        // Missing tickets count as none, giving a null eventName, eventId 0 and no detail items.
        List<TicketRegalResponse> tickets = booking.getTickets() != null ? booking.getTickets() : new ArrayList<TicketRegalResponse>();
        String eventName = tickets.size() > 0 ? tickets.get(0).getMovieName() : null;
        // The first ticket's session id becomes the event id and must be numeric.
        int eventId = tickets.size() > 0 ? Integer.parseInt(tickets.get(0).getSessionId()) : 0;

        // isRefunded starts false, and the null items argument makes the constructor create the
        // empty list filled below.
        Eticket eticket = new Eticket(booking.getTransactionId(), referenceNumber, eventName, siteId, false,
                booking.getEventDate(), eventId, booking.getFilmCode(), booking.getRating(), booking.getScreenNum(), userId, booking.getDeliveryType(), null);

        for (TicketRegalResponse ticket : tickets) {
            // Each item repeats the transaction id and user id, and uses the ticket's code both as
            // the type code and as its name.
            eticket.detailItems.add(new EticketDetailItem(Integer.parseInt(ticket.getId()), booking.getTransactionId(), userId,
                    ticket.getCode(), ticket.getCode(), 1, ticket.getSeatRow() + ticket.getSeatNum(), ticket.getPrice() / 100));
        }
        return eticket;
    }

    private Date parseEventDate() {
        try {
            // Parsed with the app language's locale; a parse failure returns null, which each
            // caller maps to its own fallback.
            return new SimpleDateFormat(EVENT_DATE_FORMAT, new Locale(ValuesAppendix.LAN_LOCALE_CODE)).parse(eventDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The event's start in milliseconds; 0 when eventDate does not parse.
     */
    public long getEventDataSortedNum() {
        Date date = parseEventDate();
        // 0 sorts unparseable tickets first in ascending order and makes isCancelable false.
        return date != null ? date.getTime() : 0;
    }

    /**
     * eventDate in ValuesAppendix.ETICKET_ITEM_DATE_FORMAT; as it is when it does not parse.
     */
    public String getEventDateInFormat() {
        Date date = parseEventDate();
        return date != null ? new SimpleDateFormat(ValuesAppendix.ETICKET_ITEM_DATE_FORMAT, new Locale(ValuesAppendix.LAN_LOCALE_CODE)).format(date) : eventDate;
    }

    /**
     * The event's time in ValuesAppendix.ETICKET_ITEM_TIME_FORMAT; "" when eventDate does not parse.
     */
    public String getEventTimeInFormat() {
        Date date = parseEventDate();
        return date != null ? new SimpleDateFormat(ValuesAppendix.ETICKET_ITEM_TIME_FORMAT, new Locale(ValuesAppendix.LAN_LOCALE_CODE)).format(date) : "";
    }

    /**
     * The sum of the items' prices.
     */
    public double getPrice() {
        // An empty item list gives 0.
        double price = 0;
        for (EticketDetailItem item : detailItems) {
            price += item.getPrice();
        }
        return price;
    }

    /**
     * The number of tickets over all items.
     */
    public int getTicketQuantity() {
        // Counts the tickets across every item, so a single item with quantity 3 gives 3.
        int quantity = 0;
        for (EticketDetailItem item : detailItems) {
            quantity += item.getQuantity();
        }
        return quantity;
    }

    /**
     * A ticket can be cancelled while it is not refunded and its event has not started.
     */
    public boolean isCancelable() {
        // Example: an event an hour ahead that is not refunded is cancelable; an unparseable date
        // gives 0, which is always in the past, so such a ticket is never cancelable.
        return !isRefunded && getEventDataSortedNum() > System.currentTimeMillis();
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getEventName() {
        return eventName;
    }

    public int getSiteId() {
        return siteId;
    }

    public boolean getIsRefunded() {
        return isRefunded;
    }

    public String getEventDate() {
        return eventDate;
    }

    public int getEventId() {
        return eventId;
    }

    public String getFilmCode() {
        return filmCode;
    }

    public String getCertificationCode() {
        return certificationCode;
    }

    public String getScreenNum() {
        return screenNum;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeliveryMethodId() {
        return deliveryMethodId;
    }

    public List<EticketDetailItem> getDetailItems() {
        return detailItems;
    }

    public void setDetailItems(List<EticketDetailItem> detailItems) {
        this.detailItems = detailItems;
    }

    public Cinema getAssociatedCinema() {
        return associatedCinema;
    }

    public void setAssociatedCinema(Cinema associatedCinema) {
        this.associatedCinema = associatedCinema;
    }

    public Movie getAssociatedFilm() {
        return associatedFilm;
    }

    public void setAssociatedFilm(Movie associatedFilm) {
        this.associatedFilm = associatedFilm;
    }
}
